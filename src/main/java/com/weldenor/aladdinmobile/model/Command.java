package com.weldenor.aladdinmobile.model;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdinmobile.application.AladdinApplication;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An action run on a target: a device command, a scene activation or a global action (e-mail,
 * push notification, delay). Params hold the JSON array of form element definitions and args the
 * JSON object of their values; both are kept as JSON text.
 */
public class Command implements Serializable {

	private static final long serialVersionUID = -3602441692836614293L;

	public static final String TARGET_DEVICE = "device";
	public static final String TARGET_SCENE = "scene";
	public static final String TARGET_GLOBAL_ACTION = "globalaction";

	private String label;
	private String name;
	private String params;
	private String args;
	private String target;
	private String targetId;
	private Device device;
	private Scene scene;

	/**
	 * An empty action on the given target type, e.g. a new scheduler starts as a scene action
	 * without a label.
	 */
	public Command(String target) {
		this.target = target;
	}

	/**
	 * A device command from the driver's command list: params are the driver's "args", i.e. the
	 * definitions of the form elements.
	 */
	public Command(String label, String name, String params) {
		this.label = label;
		this.name = name;
		this.params = params;
		this.target = TARGET_DEVICE;
	}

	/**
	 * Reads an action as written by {@link #toJSONObject()} and links it to its device or scene.
	 * Missing keys are left null.
	 */
	public Command(JSONObject json, AladdinApplication app) {
		label = json.optString("label", null);
		name = json.optString("name", null);
		// params and args may arrive as a JSON array or object, or as plain text. Either way they
		// are kept as text, and JSON null is kept as null.
		params = toText(json.opt("params"));
		args = toText(json.opt("args"));
		target = json.optString("target", TARGET_DEVICE);
		// A missing target_id is read as an empty id, not as null, so the lookups below always get
		// a string.
		targetId = json.optString("target_id", "");

		if (TARGET_SCENE.equals(target)) {
			scene = app.findSceneByID(targetId);
			// Only a scene action gets a fallback label. It takes the scene's name, or an empty
			// label when no scene has that id.
			if (label == null) {
				label = scene != null ? scene.getName() : "";
			}
		} else if (TARGET_GLOBAL_ACTION.equals(target)) {
			// A global action is not looked up in the app but built again from its id. An unknown
			// id gives a null device.
			device = createGlobalAction(targetId);
		} else {
			// Any other target, including a missing one read as TARGET_DEVICE, is looked up as a
			// device.
			device = app.findDeviceByID(targetId);
		}
	}

	/**
	 * The global action whose id is its command name ("email", "push-android" or "delay"), or null.
	 */
	public static GlobalAction createGlobalAction(String id) {
		if ("email".equals(id)) {
			return new GlobalActionEmail(id);
		} else if ("push-android".equals(id)) {
			return new GlobalActionPushNotification(id);
		} else if ("delay".equals(id)) {
			return new GlobalActionDelay(id);
		}
		return null;
	}

	private static String toText(Object value) {
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	/**
	 * JSON text is stored as JSON (array or object); other text is stored as a string.
	 */
	private static Object toJsonValue(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Text that parses as JSON is written as nested JSON, so the reader's toText gets JSON
			// text back instead of a quoted string.
			return new JSONTokener(text).nextValue();
		} catch (JSONException e) {
			return text;
		}
	}

	/**
	 * Writes the form the JSON constructor reads. The linked Device and Scene are not written;
	 * only target and target_id let the reader find them again.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("target", target);
		json.put("target_id", targetId);
		json.put("name", name);
		json.put("label", label);
		json.put("params", toJsonValue(params));
		json.put("args", toJsonValue(args));
		return json;
	}

	/**
	 * The copy shares the same Device and Scene objects with the original. Only the references are
	 * copied.
	 */
	public Command copy() {
		Command command = new Command(target);
		command.label = label;
		command.name = name;
		command.params = params;
		command.args = args;
		command.targetId = targetId;
		command.device = device;
		command.scene = scene;
		return command;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Command)) {
			return false;
		}
		Command c = (Command) o;
		return Objects.equals(label, c.label) && Objects.equals(name, c.name)
				&& Objects.equals(params, c.params) && Objects.equals(args, c.args)
				&& Objects.equals(target, c.target) && Objects.equals(targetId, c.targetId);
	}

	@Override
	public int hashCode() {
		// Must hash exactly the fields equals compares, or equal commands could land in different
		// hash buckets.
		return Objects.hash(label, name, params, args, target, targetId);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Scene getScene() {
		return scene;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}
}
