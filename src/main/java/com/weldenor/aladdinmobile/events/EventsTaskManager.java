/*
 * Empty class with no members, state or behavior.
 */
package com.weldenor.aladdinmobile.events;

public class EventsTaskManager {
}
