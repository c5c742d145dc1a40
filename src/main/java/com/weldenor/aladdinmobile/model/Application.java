package com.weldenor.aladdinmobile.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application a device can run, as listed under device:&lt;id&gt;:app:&lt;appId&gt;:*. The attributes
 * are the definitions of its rule form, the values the saved form values.
 */
public class Application {

	private String id;
	private String label;
	private String desc;
	private String attributes;
	private String events;
	private String values;
	private boolean active;

	public Application(String id) {
		this.id = id;
	}

	/**
	 * The entry that stops every application; its id is empty.
	 */
	public static Application createNoneItem() {
		// The empty id is what marks this entry, so a real application id must not be empty.
		return new Application("");
	}

	/**
	 * Reads the label and description; a missing label falls back to the id.
	 */
	public void parseDescJson(String json) {
		// Set first, so a null or unparsable json still leaves the id as label.
		label = id;
		if (json == null) {
			return;
		}
		try {
			JSONObject object = new JSONObject(json);
			label = object.optString("label", id);
			// desc stays null when absent; on a null or unparsable json it keeps its previous
			// value.
			desc = object.optString("desc", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
