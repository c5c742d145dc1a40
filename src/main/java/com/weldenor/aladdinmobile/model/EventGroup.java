/*
 * Holds a group name and the list of its events. Both are set once by the constructor and only
 * read afterwards; the list is stored as passed, not copied.
 */
package com.weldenor.aladdinmobile.model;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of driver events, as listed under driver:<class>:events.
 */
public class EventGroup implements Serializable {

	private static final long serialVersionUID = -5586160742310962875L;

	private String group;
	private List<RedisEvent> events;

	public EventGroup(String group, List<RedisEvent> events) {
		this.group = group;
		this.events = events;
	}

	public String getGroup() {
		return group;
	}

	public List<RedisEvent> getEvents() {
		return events;
	}

}
