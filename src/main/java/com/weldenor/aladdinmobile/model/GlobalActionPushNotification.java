/*
 * Global action that sends a push notification, with a single message parameter in its command.
 */
package com.weldenor.aladdinmobile.model;

/**
 * {@link GlobalAction} to send a push notification
 */
public class GlobalActionPushNotification extends GlobalAction {

	public GlobalActionPushNotification(String id) {
		super(id);
		
		this.command = "{\"params\":[{\"min\":\"\",\"type\":\"textarea\",\"name\":\"message\",\"label\":\"Message\",\"suffix\":\"\",\"default\":\"\"}],\"name\":\"push-android\",\"label\":\"Send push notification\"}";
		this.name = "Send push notification";
	}

	@Override
	public String getGlobalActionType() {
		// The type key is "GCM", which differs from the "push-android" name inside the command.
		return "GCM";
	}
}
