package com.weldenor.aladdinmobile.model;

import com.weldenor.aladdincore.model.Device;

/**
 * Item for making an action in a view
 */
public class SceneActionItem extends AddActionItem {

	/**
	 * Device related with the action
	 */
	private Device device;
	
	/**
	 * Constructor
	 * @param device {@link Device} to associate
	 */
	public SceneActionItem(Device device) {
		// The device must not be null, because its name becomes the item label.
		super(device.getName());
		this.device = device;
	}

	/**
	 * Get {@link Device} associated
	 * @return
	 */
	public Device getDevice() {
		return device;
	}
	
}
