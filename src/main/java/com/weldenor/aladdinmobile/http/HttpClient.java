/*
 * Sends the app's requests to the hub server and reports each result to the calling screen. One
 * shared instance holds a CallbackFactory and a UdpConnectionManager. Each send method follows the
 * same steps: it gets the URL from HttpFactory, turns a field map into a JSON body (which empties
 * the map), picks the HTTP method and, where needed, the authorized session, and gets a callback
 * bound to the calling activity. It then starts a RequestAsyncTask, which does the exchange
 * through CallbackFactory.handleResponse and passes the result to onSuccess or onFailure. Events
 * go through EventsAsyncTask, the UDP methods delegate to the manager, and a reachability probe
 * stores its result on the application.
 */
package com.weldenor.aladdinmobile.http;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.weldenor.aladdinmobile.activity.AccountActivity;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.BaseLoginActivity;
import com.weldenor.aladdinmobile.activity.ChangeEmailActivity;
import com.weldenor.aladdinmobile.activity.ChangePasswordActivity;
import com.weldenor.aladdinmobile.activity.FullscreenCameraActivity;
import com.weldenor.aladdinmobile.activity.ResetPasswordActivity;
import com.weldenor.aladdinmobile.activity.SignupActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.events.EventsActivity;
import com.weldenor.aladdinmobile.events.EventsAsyncTask;
import com.weldenor.aladdinmobile.form.BaseDynamicForm;
import com.weldenor.commoninterface.receivers.NetworkChangeReceiver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for communication with hub
 */
public class HttpClient {

	/**
	 * Shared instance, created by the first getInstance call and reused after that.
	 */
	private static HttpClient instance = null;
	/**
	 * Constructed with this client so the callbacks it creates can reach back to it. The same
	 * factory is passed to each RequestAsyncTask, which calls its handleResponse to perform the
	 * HTTP exchange.
	 */
	private CallbackFactory callBackFactory;
	/**
	 * Handles the UDP side; the three UDP methods below only delegate to it.
	 */
	private UdpConnectionManager udpManager;
	private String TAG = "HttpClient";

	private HttpClient(AladdinApplication app) {
		callBackFactory = new CallbackFactory(this);
		udpManager = new UdpConnectionManager(app);
	}

	/**
	 * Lazy singleton: only the first call uses the app argument to build the client, and later
	 * calls return that same object whatever app they pass.
	 */
	public static HttpClient getInstance(AladdinApplication app) {
		if (instance == null) {
			instance = new HttpClient(app);
		}
		return instance;
	}

	/**
	 * The token and remember-me flag travel in the query string of a GET with no body and no
	 * session. It uses the same getAuthorizationCallback as sendAuthorizationRequest.
	 */
	public void sendFacebookLoginRequest(String facebookToken, boolean rememberMe, BaseLoginActivity context) {
		RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getFacebookLoginUrl(facebookToken, rememberMe), null, RequestType.GET,
				callBackFactory.getAuthorizationCallback(context), null, callBackFactory);
		task.execute();
	}

	public void sendAuthorizationRequest(Map<String, String> map, BaseLoginActivity context) {
		JSONObject requestJSON;
		try {
			// createRequestJSON removes entries from map as it copies them, so the caller's map is
			// empty after this call.
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getAuthorizationUrl(), requestJSON, RequestType.POST,
					callBackFactory.getAuthorizationCallback(context), null, callBackFactory);
			task.execute();
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
	}

	public void sendRegistrationRequest(Map<String, String> map, SignupActivity context) {
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getRegistrationUrl(), requestJSON, RequestType.POST,
					callBackFactory.getRegistrationCallback(context), null, callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendChangePasswordRequest(Map<String, String> map, ChangePasswordActivity context) {
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getChangePasswordUrl(), requestJSON, RequestType.POST,
					callBackFactory.getChangePasswordCallback(context), null, callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendChangeEmailRequest(Map<String, String> map, ChangeEmailActivity context) {
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			// PUT to the /hm/user path, which delete-account and user-details also use with other
			// methods. It carries the authorized session from the activity's app.
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getChangeEmailUrl(), requestJSON, RequestType.PUT,
					callBackFactory.getChangeEmailCallback(context), context.getApp().getAuthorizedSession(), callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendResetPasswordRequest(String email, ResetPasswordActivity context, boolean async) {
		JSONObject requestObject = null;
		// The email is appended right after the trailing ? of the reset path; "abc" gives
		// .../hm/user/forgotPassword?abc. The request has no body.
		RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getResetPasswordUrl() + email, requestObject, RequestType.GET,
				callBackFactory.getResetPasswordCallback(context), context.getApp().getAuthorizedSession(), callBackFactory);
		task.execute();
	}

	public void sendGetDevicesRequest(Map<String, String> map, BaseLoginActivity context) {
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getDevicesUrl(), requestJSON, RequestType.GET,
					callBackFactory.getDevicesCallback(context), context.getApp().getAuthorizedSession(), callBackFactory);
			task.execute();
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
	}

	public void sendRecordingRequest(Map<String, String> map, Activity context, int id, String mRecordStatus) {
		// Only the exact string "start" yields isRecording=true, any other status yields false,
		// and a null status throws. For id 7 and "start" the URL ends
		// /hm/ld/7/recording?isRecording=true.
		String requestParams = String.format(HttpFactory.getRecordingUrl(), id, mRecordStatus.equals("start") ? "true" : "false");
		JSONObject requestJSON = null;
		RequestAsyncTask task = new RequestAsyncTask(requestParams, requestJSON, RequestType.GET,
				callBackFactory.getRecordingCallback(context), null, callBackFactory);
		task.execute();
	}

	public void sendRemeberMeRequest(Map<String, String> map, BaseLoginActivity context) {
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getRememberMeUrl(), requestJSON, RequestType.POST,
					callBackFactory.getRememberMeCallback(context), null, callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs out with the application's own session, not one taken from an activity.
	 */
	public void sendLogoutRequest(AladdinApplication context) {
		JSONObject requestJSON = null;
		RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getLogoutUrl(), requestJSON, RequestType.GET,
				callBackFactory.getLogoutCallback(context), context.getAuthorizedSession(), callBackFactory);
		task.execute();
	}

	public void stopVideoRecordingAction(Map<String, String> map, FullscreenCameraActivity context, String id) {
		// id fills the token placeholder; id "c1" gives .../hm/event/stop?token=c1, sent as a PUT
		// with the map as body.
		String requestParams = String.format(HttpFactory.stopRecordingUrl(), id);
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(requestParams, requestJSON, RequestType.PUT,
					callBackFactory.getVideoRecordingCallback(context), null, callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void startVideoRecordingAction(Map<String, String> map, FullscreenCameraActivity context, String id) {
		// Uses the same token substitution as stop, but sends a POST to the event URL, which fixes
		// videoLength at 30.
		String requestParams = String.format(HttpFactory.startVideoRecordingUrl(), id);
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(requestParams, requestJSON, RequestType.POST,
					callBackFactory.getVideoRecordingCallback(context), null, callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void performSnapshotAction(Map<String, String> map, FullscreenCameraActivity context, String token) {
		// token fills the event URL with type=snapshot, and the result goes to the snapshot
		// callback rather than the video one.
		String requestParams = String.format(HttpFactory.getSnaphotUrl(), token);
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(requestParams, requestJSON, RequestType.POST,
					callBackFactory.getSnapshotActionCallback(context), null, callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as sendGetDevicesRequest except the query asks for class=gateway instead of
	 * class=camera.
	 */
	public void sendGetGatewayRequest(Map<String, String> map, BaseLoginActivity context) {
		JSONObject requestJSON;
		try {
			requestJSON = createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getGatewayUrl(), requestJSON, RequestType.GET,
					callBackFactory.getGatewayCallback(context), context.getApp().getAuthorizedSession(), callBackFactory);
			task.execute();
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
	}

	public void sendUdpPacketRemote() {
		udpManager.runUdpRemoteThread();
	}

	public void sendUdpPacket() {
		udpManager.runUdpThread();
	}

	public void getEventsRequest(Map<String, String> map, EventsActivity context) {
		JSONObject requestJSON = null;
		// Events use EventsAsyncTask, with the same argument order as RequestAsyncTask: URL, null
		// body, GET, callback, session, factory.
		EventsAsyncTask task = new EventsAsyncTask(HttpFactory.getEventsUrl(), requestJSON, RequestType.GET,
				callBackFactory.getEventsCallback(context), context.getApp().getAuthorizedSession(), callBackFactory);
		task.execute();
	}

	/**
	 * Runs the probe off the main thread. The result reaches app through setHasInternetConnection,
	 * not through a callback.
	 */
	public void checkInternetAccess(AladdinApplication app) {
		CheckInternetAccessTask task = new CheckInternetAccessTask(app);
		task.execute();
	}

	public CallbackFactory getCallBackFactory() {
		return callBackFactory;
	}

	public void sendDeleteAccountRequest(Map<String, String> map, AccountActivity context) {
		JSONObject requestJSON = null;
		RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getDeleteAccountUrl(), requestJSON, RequestType.DELETE,
				callBackFactory.getDeleteAccountCallback(context), context.getApp().getAuthorizedSession(), callBackFactory);
		task.execute();
	}

	public void sendGenerateGCMTokenRequest(AladdinActivity context, String token, BaseDynamicForm dialog) {
		JSONObject tokenObject;
		try {
			tokenObject = new JSONObject();
			// Body is {"notificationType":"GCM","recipient":token}; the email variant below
			// differs only in "EMAIL" and its callback.
			tokenObject.put("notificationType", "GCM");
			tokenObject.put("recipient", token);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getGenerateTokenUrl(), tokenObject, RequestType.POST,
					callBackFactory.getGenerateTokenCallback(context, dialog), context.getApp().getAuthorizedSession(), callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendGenerateEmailTokenRequest(AladdinActivity context, String token, BaseDynamicForm dialog) {
		JSONObject tokenObject;
		try {
			tokenObject = new JSONObject();
			tokenObject.put("notificationType", "EMAIL");
			tokenObject.put("recipient", token);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getGenerateTokenUrl(), tokenObject, RequestType.POST,
					callBackFactory.getGenerateEmailTokenCallback(context, dialog), context.getApp().getAuthorizedSession(), callBackFactory);
			task.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each entry into a new JSONObject and removes it from map through the iterator. The
	 * map is therefore empty on return and must support removal: an unmodifiable map throws
	 * UnsupportedOperationException at the first entry. An empty map yields {}, and because
	 * org.json's put removes a key given a null value, null entries are left out.
	 */
	private JSONObject createRequestJSON(Map<String, String> map) throws JSONException {
		JSONObject requestObject = new JSONObject();
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			String value = map.get(key);
			requestObject.put(key, value);
			it.remove();
		}
		return requestObject;
	}

	public void stopUdpConnection() {
		udpManager.stopTryInitUdpConnection();
	}

	public void sendUserDetailsRequest(Map<String, String> map, AccountActivity context) {
		try {
			// The JSON built here is not sent, but the call still empties map; the GET carries no
			// body.
			createRequestJSON(map);
			RequestAsyncTask task = new RequestAsyncTask(HttpFactory.getUserDetailsUrl(), null, RequestType.GET,
					callBackFactory.getUserEmailCallback(context), context.getApp().getAuthorizedSession(), callBackFactory);
			task.execute();
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
	}

	/**
	 * Checks in the background whether the server answers, and writes the outcome into the
	 * application.
	 */
	private class CheckInternetAccessTask extends AsyncTask<String, Void, Void> {

		/**
		 * Shadows the outer TAG, so this task's log lines use their own tag.
		 */
		private static final String TAG = "CheckInternetAccessTask";
		private AladdinApplication app;

		public CheckInternetAccessTask(AladdinApplication app) {
			this.app = app;
		}

		@Override
		protected Void doInBackground(String... params) {
			boolean isAvailable = false;
			// When NetworkChangeReceiver reports no connection, the HTTP probe is skipped and
			// isAvailable stays false.
			if (NetworkChangeReceiver.isConnected()) {
				try {
					// Probes the base /app URL from HttpFactory, not a specific endpoint.
					URL url = new URL(HttpFactory.getServerUrl());
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					urlc.setRequestProperty("User-Agent", "Android");
					urlc.setRequestProperty("Connection", "close");
					// Bounds only the connect step, at 1500 ms.
					urlc.setConnectTimeout(1500);
					urlc.connect();
					// Only status 200 counts as reachable; a redirect or 204, for example, gives
					// false.
					isAvailable = (urlc.getResponseCode() == 200);
				} catch (Exception e) {
					Log.e(TAG, "Gateway has no internet connection");
					isAvailable = false;
				}
			} else {
				Log.d(TAG, "No internet connection available!");
			}
			Log.d(TAG, "Check internet connection " + isAvailable);
			// Reached on every path, so the flag is always written, with false as the default.
			app.setHasInternetConnection(isAvailable);
			return null;
		}

	}
}
