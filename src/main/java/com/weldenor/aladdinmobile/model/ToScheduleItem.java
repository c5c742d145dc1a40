package com.weldenor.aladdinmobile.model;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.Scene;

/**
 * Item of list with a scene or device to schedule.
 */
public class ToScheduleItem extends AddActionItem {

	/**
	 * Device related with the action
	 */
	private Device device;
	
	/**
	 * Scene related with the action
	 */
	private Scene scene;
	
	/**
	 * Constructor
	 * @param device {@link Device} to associate
	 */
	public ToScheduleItem(Device device) {
		// Only one of device or scene is set, and isScene depends on that.
		super(device.getName());
		this.device = device;
	}	

	/**
	 * Constructor
	 * @param scene {@link Scene} to associate
	 */
	public ToScheduleItem(Scene scene) {
		super(scene.getName());
		this.scene = scene;
	}

	/**
	 * Item is related to a scene?
	 * @return
	 */
	public boolean isScene() {
		return scene != null;
	}

	/**
	 * Get {@link Device} associated
	 * @return
	 */
	public Device getDevice() {
		return device;
	}
	
	/**
	 * Get {@link Scene} associated
	 * @return
	 */
	public Scene getScene() {
		return scene;
	}

	/**
	 * Set {@link Scene} associated
	 * @param scene
	 */
	public void setScene(Scene scene) {
		this.scene = scene;
	}
	
}
