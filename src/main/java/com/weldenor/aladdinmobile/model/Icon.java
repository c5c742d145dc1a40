package com.weldenor.aladdinmobile.model;

/**
 * A selectable icon: its drawable and the string resource naming it.
 */
public class Icon {

	private int resId;
	private int nameResId;

	/**
	 * Both ids are stored as given; nothing here checks that they name real resources.
	 */
	public Icon(int resId, int nameResId) {
		this.resId = resId;
		this.nameResId = nameResId;
	}

	public int getResId() {
		return resId;
	}

	public int getNameResId() {
		return nameResId;
	}

}
