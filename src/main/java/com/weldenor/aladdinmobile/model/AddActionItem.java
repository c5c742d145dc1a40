package com.weldenor.aladdinmobile.model;

/**
 * Row of an add-action list: a device, a scene or a global action to choose, or a section title.
 */
public class AddActionItem {

	private String name;

	public AddActionItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Section titles are shown as headers and cannot be chosen.
	 */
	public boolean isSectionTitle() {
		// Plain items can always be chosen; a header type must override this.
		return false;
	}
}
