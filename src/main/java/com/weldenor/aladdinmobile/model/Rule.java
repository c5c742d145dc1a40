/*
 * Holds one automation rule: an enabled flag, an "if" condition string and a list of Command
 * actions. A rule is built from JSON or set directly, and toJSONString writes it back.
 */
package com.weldenor.aladdinmobile.model;

import com.weldenor.aladdinmobile.application.AladdinApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rule {

	private AladdinApplication app;
	
	private boolean isEnabled;
	
	private String condition;
	
	private List<Command> commands;
	
	/**
	 * Reads "enabled", "if" and "then". "then" is fetched as a string and parsed again as an
	 * array, and each element becomes a Command. On a JSONException the stack trace is printed and
	 * the fields parsed so far stay set, so the rule keeps only the earlier commands.
	 */
	public Rule(JSONObject jsonObject, AladdinApplication app) {
		this.app = app;
		this.commands = new ArrayList<Command>();
		
		try {
			isEnabled = jsonObject.getBoolean("enabled");
			condition = jsonObject.getString("if");
			
			JSONArray thenArray = new JSONArray(jsonObject.getString("then"));
			for (int i=0; i < thenArray.length(); i++) {
				JSONObject json = thenArray.getJSONObject(i);
				Command command = new Command(json, app);
				commands.add(command);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The given list is stored by reference, and app stays null here.
	 */
	public Rule(boolean isEnabled, String condition, List<Command> commands) {
		this.isEnabled = isEnabled;
		this.condition = condition;
		this.commands = commands;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public List<Command> getActions() {
		return commands;
	}

	public void setActions(List<Command> commands) {
		this.commands = commands;
	}
	
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("enabled", isEnabled);
			jsonObject.put("if", condition);
			
			JSONArray actionsArray = new JSONArray();
			// "then" is written as a nested array of each command's JSON object. Any exception
			// leaves only the keys put so far.
			for(Command command : commands) {
				actionsArray.put(command.toJSONObject());
			}
			
			jsonObject.put("then", actionsArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	
}
