/*
 * Parses a JSON array string of event groups into EventGroup objects, each holding RedisEvent
 * entries built from an event's label, desc, name and attr. Null input, or the text "null", gives
 * an empty list.
 */
package com.weldenor.aladdinmobile.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventsFactory {

	
	public static  List<EventGroup> getEventsFromLUA(String eventsString) {
		JSONArray jsonArray;
		List<EventGroup> eventsGroup = new ArrayList<EventGroup>();
		JSONObject eventObject;
		if(eventsString != null && !eventsString.equals("null")){
			JSONTokener tokener = new JSONTokener(eventsString);
			try {
				jsonArray = new JSONArray(tokener);
				int size = jsonArray.length();
				for(int i = 0 ; i < size ; i++){
					eventObject = jsonArray.getJSONObject(i);
					eventsGroup.add(parseEventsGroupJson(eventObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return eventsGroup;
	}
	
	/**
	 * On any failure it returns null, and the caller adds that null to the list as it is.
	 */
	private static EventGroup parseEventsGroupJson(JSONObject jsonObject)  {
		
		EventGroup eventGroup = null;
		try {
			String group = jsonObject.getString("group");
			JSONArray jsonArray = jsonObject.getJSONArray("events");
			List<RedisEvent> events = parseEventJson(jsonArray);
			eventGroup = new EventGroup(group, events);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventGroup;
	}

	
	private static  List<RedisEvent> parseEventJson(JSONArray eventsObject){
		List<RedisEvent> events = null;
		if(eventsObject != null){
			events = new ArrayList<RedisEvent>();
			for(int i = 0; i < eventsObject.length(); i++){
				// A bad single event is skipped while the rest of the group is still parsed.
				try {

					JSONObject eventJson = eventsObject.getJSONObject(i);
					String label = eventJson.getString("label");
					String desc = eventJson.getString("desc");
					String name = eventJson.getString("name");
					JSONArray subEventsJsonArray = eventJson.getJSONArray("attr");
					RedisEvent redisEvent = new RedisEvent(name, label, desc, subEventsJsonArray) ;
					events.add(redisEvent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		return events;
	}
}
