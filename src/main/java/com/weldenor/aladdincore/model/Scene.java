/*
 * Represents a scene that registers itself on AladdinEventBus when built and reacts through
 * onEvent. Subscribe messages for its id update the name or icon and are forwarded to
 * DASHBOARD_SCENE as a bundle holding the id. A delete message for its id unregisters it. The
 * commands string is only set and read, never changed by events.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import java.io.Serializable;

public class Scene implements Serializable, EventListener{
	
	private String id;
	private String iconName;
	private String name;
	private String commands;
	
	private int registeredID;
	
	public Scene(String id){

		this.id = id;
		// The handle returned by register is kept for unregister; setID does not re-register,
		// though messages are matched against the current id.
		registeredID = AladdinEventBus.register(id, this);
	}
	
	public String getIconName() {
		return iconName;
	}
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getID() {
		return this.id;
	}
	public void setID(String id) {
		this.id = id;
	}
	
	public void setCommands(String value){
		commands = value;
	}
	
	public String getCommands(){
		return commands;
	}
	
	/**
	 * Copies only name and icon; id and commands stay as they are.
	 */
	public void copyData(Scene scene){
		this.name = scene.name;
		this.iconName = scene.iconName;
	}
	
	public void unregister() {
		AladdinEventBus.unregister(registeredID);
		// -1 marks the scene as no longer registered.
		registeredID = -1;
	}
	
	protected void gotDeleteMessage(Bundle messageBundle){
		RedisDeleteMessage delMsg = (RedisDeleteMessage) messageBundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
		
		if(delMsg.getID().equals(id)){
			unregister();
		}
	}
	
	protected void gotSubscribeMessage(Bundle messageBundle) {
		RedisSubscribeMessage subMsg = (RedisSubscribeMessage) messageBundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
		if ((subMsg != null) && (subMsg.getValue() != null)
				&& (subMsg.getID().equals(id))) {

			// A fresh bundle carrying only EXTRA_BUNDLED_ID replaces the incoming one, so a name
			// or icon update leaves it non-empty and it is sent.
			messageBundle = new Bundle();

			messageBundle.putString("EXTRA_BUNDLED_ID", id);

			if (subMsg.getKey().equals(Fields.FIELD_META_NAME)) {
				name = subMsg.getValue();
			} else if (subMsg.getKey().equals(Fields.FIELD_META_ICON)) {
				iconName = subMsg.getValue();
			}
			else {
				// Other keys swap in an empty bundle, so the isEmpty check below skips sending.
				messageBundle = new Bundle();
			}

			if (!messageBundle.isEmpty()) {
				AladdinEventBus.send(EventConstants.DASHBOARD_SCENE, messageBundle);
			}
		}

	}

	@Override
	public void onEvent(int eventID, Bundle messageBundle, boolean isCallerMessage) {
		switch (eventID) {
			case EventConstants.MESSAGE_SUBSCRIBE:
				gotSubscribeMessage(messageBundle);
				break;

			case EventConstants.MESSAGE_DEL_MESSAGE:
				gotDeleteMessage(messageBundle);
				break;
			default:
				break;
		}		
	}
}
