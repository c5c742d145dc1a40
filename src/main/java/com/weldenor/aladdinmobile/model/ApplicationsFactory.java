/*
 * Builds a map of applications keyed by id from a flat list of LUA responses, where each response
 * carries one part of one application. The third namespace segment names the application and the
 * fourth names the part, which is routed to the matching parser or setter on that application.
 */
package com.weldenor.aladdinmobile.model;

import com.weldenor.aladdincore.redis.LUAResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationsFactory {

	
	public static Map<String, Application> getApplicationsFromLUA(List<LUAResponse> responses) {

		Map<String, Application> applications = new HashMap<String, Application>();
		// The empty-string key is seeded with the "none" item first, so a response whose id is
		// empty adds its parts to that item instead of creating a new one.
		applications.put("", Application.createNoneItem());
		for(LUAResponse response: responses){
			
			// Namespace must have at least four segments, or this or the type lookup throws; part
			// types other than the four below are ignored.
			String id = response.namespace[2];
			if(!applications.containsKey(id)){
				applications.put(id, new Application(id));
			}
			String type = response.namespace[3];
			
			String value = response.value;
			if(type.equals("desc")){
				applications.get(id).parseDescJson(value);
			}
			if(type.equals("attributes")){
			
				applications.get(id).setAttributes(value);
			}
			if(type.equals("events")){
				applications.get(id).setEvents(value);
			}
			if(type.equals("values")){
				applications.get(id).setValues(value);
			}
		}
		
		return applications;
	}
	
}
