package com.weldenor.aladdinmobile.http;

import android.os.AsyncTask;

import com.weldenor.commoninterface.models.Session;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Class which creates asynchronous task. Allows to call server method in a separate thread and return callback.
 */
public class RequestAsyncTask extends AsyncTask<String, Integer, JSONObject> {

	private String url;
	private JSONObject json;
	private HttpResponseCallback responseCallback;
	private DefaultHttpClient client;
	private RequestType type;
	private Session session;
	private CallbackFactory callbackFactory;

	/**
	 * An AsyncTask runs only once, so a new task is needed for every request. Each task gets its
	 * own client from HttpFactory.
	 */
	public RequestAsyncTask(String url, JSONObject json, RequestType type, HttpResponseCallback responseCallback, Session session, CallbackFactory callbackFactory) {
		this.url = url;
		this.type = type;
		this.client = HttpFactory.getHttpClient();
		this.responseCallback = responseCallback;
		this.callbackFactory = callbackFactory;
		this.json = json;
		this.session = session;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// Runs off the main thread. The execute() params are ignored, and everything comes from
		// the constructor. A null return leads to onFailure.
		JSONObject obj = callbackFactory.handleResponse(json, url, type.toString(), client, session);
		return obj;
	}

	/** A request that got no JSON object back (failed, refused, status >= 300) goes to onFailure. */
	@Override
	protected void onPostExecute(JSONObject result) {
		if (result == null) {
			responseCallback.onFailure(new java.io.IOException("no reply from " + url));
		} else {
			responseCallback.onSuccess(result);
		}
	}

}
