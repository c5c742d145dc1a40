package com.weldenor.aladdinmobile.model;

import org.json.JSONArray;

import java.io.Serializable;

/**
 * A driver event a rule can react to; its params are the JSON array of form fields ("attr").
 */
public class RedisEvent implements Serializable {

	private static final long serialVersionUID = 4127559871730254518L;

	private String name;
	private String label;
	private String desc;
	private String params;

	public RedisEvent(String name, String label, String desc, JSONArray attr) {
		this.name = name;
		this.label = label;
		this.desc = desc;
		// A null attr becomes an empty array, so getParams never returns null and always holds
		// JSON array text.
		this.params = attr == null ? "[]" : attr.toString();
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getDesc() {
		return desc;
	}

	public String getParams() {
		return params;
	}

}
