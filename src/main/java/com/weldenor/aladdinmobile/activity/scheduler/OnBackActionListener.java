/*
 * Callback interface with one method that runs on a back action.
 */
package com.weldenor.aladdinmobile.activity.scheduler;

public interface OnBackActionListener {
	public void onBackAction();
}
