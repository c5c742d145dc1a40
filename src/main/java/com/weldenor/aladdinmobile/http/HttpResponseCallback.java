package com.weldenor.aladdinmobile.http;

import org.json.JSONObject;

/**
 * Defines callbacks for control response handling.
 */
public interface HttpResponseCallback {

	/**
	 * RequestAsyncTask calls this on the main thread with a non-null reply.
	 */
	public abstract void onSuccess(JSONObject obj);

	public abstract void onFailure(Exception exception);

}
