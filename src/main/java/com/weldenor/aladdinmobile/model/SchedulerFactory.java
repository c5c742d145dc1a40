package com.weldenor.aladdinmobile.model;

import com.weldenor.aladdinmobile.application.AladdinApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converter between schedulers and JSON responses
 */
public class SchedulerFactory {

	/**
	 * From JSONString to {@link Scheduler} list
	 * @param jsonString Schedulers in JSON format
	 * @param app App instance
	 * @return
	 */
	public static List<Scheduler> getSchedulersFromLUA(String jsonString, AladdinApplication app) {
		List<Scheduler> schedulers = null;

		// Returns null for null input or the literal "null" text, and a partial list if parsing
		// fails partway.
		if (jsonString != null && !jsonString.equals("null")) {
			schedulers = new ArrayList<Scheduler>();
			JSONTokener tokener = new JSONTokener(jsonString);
			JSONArray array;
			try {
				array = new JSONArray(tokener);

				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonScheduler = array.getJSONObject(i);
					schedulers.add(parseSchedulerJson(jsonScheduler, app));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return schedulers;
	}

	/**
	 * From {@link JSONObject} to {@link Scheduler}
	 * @param jsonScheduler Scheduler in {@link JSONObject} format
	 * @param app App instance
	 * @return
	 */
	private static Scheduler parseSchedulerJson(JSONObject jsonScheduler, AladdinApplication app) {
		Scheduler schedulerItem = new Scheduler();

		try {
			// This reinterprets the name's Latin-1 bytes as UTF-8 to repair names that arrive
			// double-decoded.
			schedulerItem.setName(new String(jsonScheduler.optString(
					"name").getBytes("ISO-8859-1"), "UTF-8"));
			schedulerItem.setActive(jsonScheduler.optBoolean("active"));
			schedulerItem.setWhen(jsonScheduler.optString("time"));

			// The server numbers days 0 for Sunday to 6 for Saturday; (d+6)%7 maps them to 0 for
			// Monday, e.g. Sunday 0 becomes 6 and Monday 1 becomes 0.
			JSONArray jRepeatDays = jsonScheduler.getJSONArray("days");

			boolean[] repeatDays = new boolean[7];

			for (int i = 0; i < jRepeatDays.length(); i++) {
				int day = (jRepeatDays.getInt(i) + 6) % 7;
				repeatDays[day] = true;
			}

			schedulerItem.setRepeatDays(repeatDays);

			// Only the first action is read; any others are ignored.
			Command command = new Command(jsonScheduler.getJSONArray("actions").getJSONObject(0), app);
			
			schedulerItem.setCommand(command);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return schedulerItem;
	}

	/**
	 * Scheduler to {@link JSONObject}
	 * @param schedulerItem Scheduler to convert
	 * @return
	 */
	private static JSONObject schedulerToJson(Scheduler schedulerItem) {
		JSONObject jsonScheduler = new JSONObject();

		try {
			// The name is URL-encoded because it travels in the command path; the gateway's HTTP
			// front decodes it, so it is stored and read back as typed.
			jsonScheduler.put("name",
					URLEncoder.encode(schedulerItem.getName(), "UTF-8"));
			jsonScheduler.put("active", schedulerItem.isActive());
			jsonScheduler.put("time", schedulerItem.getWhen());

			JSONArray days = new JSONArray();
			boolean[] repeatDays = schedulerItem.getRepeatDays();
			for (int i = 0; i < repeatDays.length; i++) {
				if (repeatDays[i]) {
					// This is the inverse of the parsing map: index 6 for Sunday becomes 0 and
					// index 0 for Monday becomes 1.
					days.put(((i + 1) % 7));
				}
			}
			jsonScheduler.put("days", days);

			JSONArray actions = new JSONArray();
			actions.put(schedulerItem.getCommand().toJSONObject());
			jsonScheduler.put("actions", actions);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return jsonScheduler;
	}

	/**
	 * Schedulers to string in JSON format representation
	 * @param schedulers Schedulers to convert
	 * @return
	 */
	public static String schedulersToString(List<Scheduler> schedulers) {
		JSONArray array = new JSONArray();

		for (Scheduler scheduler : schedulers) {
			array.put(schedulerToJson(scheduler));
		}

		return array.toString();
	}

	/**
	 * Group schedulers by target (same scene or device)
	 * @param schedulers Schedulers to group
	 * @return
	 */
	public static List<SchedulerGroup> groupSchedulers(List<Scheduler> schedulers) {
		// Map to group by target id
		Map<String, SchedulerGroup> schedulerGroupsMap = new HashMap<String, SchedulerGroup>();

		for (Scheduler scheduler : schedulers) {
			String targetId = scheduler.getCommand().getTargetId();
			if (schedulerGroupsMap.containsKey(targetId)) {
				schedulerGroupsMap.get(targetId).getSchedulers()
						.add(scheduler);
			} else {
				schedulerGroupsMap.put(targetId, new SchedulerGroup(
						scheduler));
			}
		}

		return new ArrayList<SchedulerGroup>(schedulerGroupsMap.values());
	}
}
