package com.weldenor.commoninterface.http;

/**
 * Result of a login attempt that was started to retry an unauthorized request.
 */
public interface InternetBoxResponseListener {

	/**
	 * Called when success
	 */
	public void handleSuccess();

	/**
	 * Called when failed
	 */
	public void handleFailed(boolean moveToLogin);
}
