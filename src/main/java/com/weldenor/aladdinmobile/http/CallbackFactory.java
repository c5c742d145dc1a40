/*
 * Creates per-request callback objects and runs blocking JSON-over-HTTP requests for the app's
 * account, device, recording and event screens. Each factory method wraps its activity, form or
 * application in a small inner callback. On success the callback passes the reply to the matching
 * parse method of one ResponseFactory, which all callbacks of this factory share. On failure most
 * callbacks show the generic error dialog, while login-related ones report a login error or reuse
 * the parser with a null reply. handleResponse picks a POST, GET, DELETE or PUT helper from a
 * request-type string; each helper sends the optional JSON body and session cookie, turns the
 * reply text into a JSONObject, returns null on any caught failure, and always shuts down the
 * given client's connection manager. Event images are saved as numbered JPEG files in a folder,
 * and the listener is told which position finished.
 */
package com.weldenor.aladdinmobile.http;

import android.app.Activity;
import android.graphics.Bitmap;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AccountActivity;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.BaseLoginActivity;
import com.weldenor.aladdinmobile.activity.ChangeEmailActivity;
import com.weldenor.aladdinmobile.activity.ChangePasswordActivity;
import com.weldenor.aladdinmobile.activity.ResetPasswordActivity;
import com.weldenor.aladdinmobile.activity.SignupActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.events.EventsActivity;
import com.weldenor.aladdinmobile.events.EventsResponseCallback;
import com.weldenor.aladdinmobile.events.ImageCallback;
import com.weldenor.aladdinmobile.events.ImageDownloadResultListener;
import com.weldenor.aladdinmobile.form.BaseDynamicForm;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackFactory {

	/**
	 * Built once from the client passed to the constructor. Every callback below is a non-static
	 * inner class and reaches this same parser through its enclosing factory, so each callback
	 * held elsewhere also keeps the factory reachable.
	 */
	private ResponseFactory responseFactory;
	/**
	 * Log tag for the CrashlyticsLog calls in the logout callback and the request helpers.
	 */
	private String TAG = "CallBackFactory";

	/**
	 * The client given here goes only to the ResponseFactory; handleResponse below instead uses
	 * the DefaultHttpClient passed with each call.
	 */
	public CallbackFactory(HttpClient client) {
		this.responseFactory = new ResponseFactory(client);
	}

	public AuthorizationCallback getAuthorizationCallback(BaseLoginActivity activity) {
		return new AuthorizationCallback(activity);
	}

	/**
	 * Login reply handler: both outcomes end in parseAuthorizationResponse, so that parser alone
	 * decides what the login screen does next.
	 */
	class AuthorizationCallback implements HttpResponseCallback {

		BaseLoginActivity activity;

		public AuthorizationCallback(BaseLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseAuthorizationResponse(response, activity);
		}

		/** No reply: offers local access when a gateway is known, as the parser does for null. */
		@Override
		public void onFailure(Exception e) {
			responseFactory.parseAuthorizationResponse(null, activity);
		}

	}

	public RegistrationCallback getRegistrationCallback(SignupActivity activity) {
		return new RegistrationCallback(activity);
	}

	class RegistrationCallback implements HttpResponseCallback {

		SignupActivity activity;
		String activationStatus;

		public RegistrationCallback(SignupActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseRegistrationResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			// Any transport or parse failure ends in the generic Error / ErrorOccurred dialog, and
			// the exception itself is neither shown nor logged. Most callbacks below fail the same
			// way.
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public ChangePasswordCallback getChangePasswordCallback(
			ChangePasswordActivity activity) {
		return new ChangePasswordCallback(activity);
	}

	class ChangePasswordCallback implements HttpResponseCallback {

		ChangePasswordActivity activity;

		public ChangePasswordCallback(ChangePasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseChangePasswordResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public ResetPasswordCallback getResetPasswordCallback(
			ResetPasswordActivity activity) {
		return new ResetPasswordCallback(activity);
	}

	class ResetPasswordCallback implements HttpResponseCallback {

		ResetPasswordActivity activity;

		public ResetPasswordCallback(ResetPasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseResetPasswordResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public GetDevicesCallback getDevicesCallback(BaseLoginActivity activity) {
		return new GetDevicesCallback(activity);
	}

	class GetDevicesCallback implements HttpResponseCallback {

		BaseLoginActivity activity;

		public GetDevicesCallback(BaseLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseGetDevicesResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			// Device list failures skip the dialog and go to the login screen's own error path, as
			// gateway lookup failures do below.
			activity.onLoginError();
		}

	}

	public GetSnapShotCallback getSnapshotCallback(Activity activity) {
		return new GetSnapShotCallback(activity);
	}

	class GetSnapShotCallback implements HttpResponseCallback {

		Activity activity;

		public GetSnapShotCallback(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseSnapShotResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public RecordingCallback getRecordingCallback(Activity activity) {
		return new RecordingCallback(activity);
	}

	class RecordingCallback implements HttpResponseCallback {

		Activity activity;

		public RecordingCallback(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseRecordingResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public RememberMeCallback getRememberMeCallback(BaseLoginActivity activity) {
		return new RememberMeCallback(activity);
	}

	class RememberMeCallback implements HttpResponseCallback {

		BaseLoginActivity activity;

		public RememberMeCallback(BaseLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseRememberMeResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			// A failed remember-me request goes to the same parser as a null reply, so success and
			// failure share one code path and the parser must accept null.
			responseFactory.parseRememberMeResponse(null, activity);
		}

	}

	public LogoutCallback getLogoutCallback(AladdinApplication app) {
		return new LogoutCallback(app);
	}

	class LogoutCallback implements HttpResponseCallback {

		AladdinApplication app;

		public LogoutCallback(AladdinApplication app) {
			this.app = app;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseLogoutResponse(response, app);
		}

		@Override
		public void onFailure(Exception e) {
			// Failure is only logged, and logoutSuccess is still called on the application, so no
			// error dialog appears for a failed logout.
			CrashlyticsLog.d(TAG, "LogoutCallback Exception occurs: "
					+ e.getMessage());
			app.logoutSuccess();
		}

	}

	public GenerateTokenCallback getGenerateTokenCallback(
			AladdinActivity activity, BaseDynamicForm form) {
		return new GenerateTokenCallback(activity, form);
	}

	/**
	 * Keeps the dynamic form next to the activity so both can be handed to the token parser on
	 * success.
	 */
	class GenerateTokenCallback implements HttpResponseCallback {

		AladdinActivity activity;
		BaseDynamicForm form;

		public GenerateTokenCallback(AladdinActivity activity,
				BaseDynamicForm form) {
			this.activity = activity;
			this.form = form;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseGenerateTokenResponse(response, activity,
					form);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public GenerateEmailTokenCallback getGenerateEmailTokenCallback(
			AladdinActivity activity, BaseDynamicForm form) {
		return new GenerateEmailTokenCallback(activity, form);
	}

	class GenerateEmailTokenCallback implements HttpResponseCallback {

		AladdinActivity activity;
		BaseDynamicForm form;

		public GenerateEmailTokenCallback(AladdinActivity activity,
				BaseDynamicForm form) {
			this.activity = activity;
			this.form = form;
		}

		@Override
		public void onSuccess(JSONObject response) {
			// Email token replies go through the same parseGenerateTokenResponse as
			// GenerateTokenCallback, so a change to that parser affects both flows.
			responseFactory.parseGenerateTokenResponse(response, activity,
					form);

		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public VideoRecordingCallback getVideoRecordingCallback(
			AladdinActivity activity) {
		return new VideoRecordingCallback(activity);
	}

	class VideoRecordingCallback implements HttpResponseCallback {

		AladdinActivity activity;

		public VideoRecordingCallback(AladdinActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseVideoRecordingResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public GetGatewayCallback getGatewayCallback(BaseLoginActivity activity) {
		return new GetGatewayCallback(activity);
	}

	class GetGatewayCallback implements HttpResponseCallback {

		BaseLoginActivity activity;

		public GetGatewayCallback(BaseLoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseGetGatewayResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			activity.onLoginError();
		}

	}

	public SnapshotActionCallback getSnapshotActionCallback(
			AladdinActivity activity) {
		return new SnapshotActionCallback(activity);
	}

	class SnapshotActionCallback implements HttpResponseCallback {

		AladdinActivity activity;

		public SnapshotActionCallback(AladdinActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseSnapshotActionResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public GetEventsCallback getEventsCallback(EventsActivity activity) {
		return new GetEventsCallback(activity);
	}

	/**
	 * This callback receives a JSONArray rather than a JSONObject, so it implements
	 * EventsResponseCallback instead of HttpResponseCallback.
	 */
	class GetEventsCallback implements EventsResponseCallback {

		EventsActivity activity;

		public GetEventsCallback(EventsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONArray response) {
			responseFactory.parseGetEventsResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			activity.setEvents(null); // stops the progress bar
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public GetEventImageCallback getEventImageCallback(String path, int pos,
			EventsActivity activity) {
		// The arguments are reordered for the constructor as position, listener, folder; the
		// EventsActivity is passed as the ImageDownloadResultListener that receives the result.
		return new GetEventImageCallback(pos, activity, path);
	}

	/**
	 * Public, unlike the other callbacks, and holds only the listener interface, the list position
	 * and the target folder rather than a concrete activity.
	 */
	public class GetEventImageCallback implements ImageCallback {

		private int position;

		private ImageDownloadResultListener listener;
		private String folderPath;

		GetEventImageCallback(int pos,
				ImageDownloadResultListener actEventsActivity, String path) {
			position = pos;
			listener = actEventsActivity;
			folderPath = path;
		}

		@Override
		public void onSuccess(Bitmap lastImage) {
			saveBitmap(lastImage, position, listener, folderPath);

		}

		@Override
		public void onFailure(Exception e) {
			// A failed download makes the same completion call as a saved image, with the same
			// position and folder, so the listener learns the slot is finished even though
			// saveBitmap never ran and no file was written.
			listener.onTaskCompletedSuccess(position, folderPath);

		}
	}

	public GetDeleteAccountCallback getDeleteAccountCallback(
			AccountActivity activity) {
		return new GetDeleteAccountCallback(activity);
	}

	class GetDeleteAccountCallback implements HttpResponseCallback {

		AccountActivity activity;

		public GetDeleteAccountCallback(AccountActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseDeleteAccountResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public ChangeEmailCallback getChangeEmailCallback(ChangeEmailActivity activity) {
		return new ChangeEmailCallback(activity);
	}

	class ChangeEmailCallback implements HttpResponseCallback {

		ChangeEmailActivity activity;

		public ChangeEmailCallback(ChangeEmailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseChangeEmailResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	public GetEmailCallback getUserEmailCallback(AccountActivity activity) {
		return new GetEmailCallback(activity);
	}

	class GetEmailCallback implements HttpResponseCallback {

		AccountActivity activity;

		public GetEmailCallback(AccountActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(JSONObject response) {
			responseFactory.parseGetEmailResponse(response, activity);
		}

		@Override
		public void onFailure(Exception e) {
			DialogManager.showDialog(activity, R.string.Error,
					R.string.ErrorOccurred);
		}

	}

	/**
	 * Runs the request on the calling thread and returns the parsed reply or null. reqType is
	 * matched ignoring case, so "post" and "POST" both pick the POST helper, while a null reqType
	 * throws NullPointerException from the first comparison. json is only read for POST and PUT.
	 */
	public JSONObject handleResponse(JSONObject json, String url,
			String reqType, DefaultHttpClient httpClient, Session session) {

		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		JSONObject response = null;

		if (reqType.equalsIgnoreCase("Post")) {
			response = createHttpPostRequest(url, responseHandler, httpClient,
					json, session);

		} else if (reqType.equalsIgnoreCase("Get")) {
			response = createHttpGetRequest(url, responseHandler, httpClient,
					session);

		} else if (reqType.equalsIgnoreCase("Delete")) {
			response = createHttpDeleteRequest(url, responseHandler,
					httpClient, session);

		} else if (reqType.equalsIgnoreCase("Put")) {
			response = createHttpPutRequest(url, responseHandler, httpClient,
					json, session);

		} else {
			// An unknown type sends nothing and returns null, and unlike the helpers it leaves the
			// client's connection manager running.
			CrashlyticsLog.e(TAG, "Invalid requestType: " + reqType);
		}

		return response;

	}

	private JSONObject createHttpPostRequest(String url,
			ResponseHandler<String> responseHandler, DefaultHttpClient client,
			JSONObject requestParameter, Session session) {

		HttpPost request = new HttpPost(url);
		JSONObject response = null;
		String resp = null;

		try {

			// The body is the JSON text encoded as UTF-8. A null requestParameter throws here and
			// is caught below, so the request is never sent and null is returned.
			ByteArrayEntity byteArrayEntity = new ByteArrayEntity(
					requestParameter.toString().getBytes("UTF8"));
			request.setEntity(byteArrayEntity);
			request.addHeader("Content-Type", "application/json");

			// The session id goes out as a JSESSIONID cookie only when both the session and its id
			// are non-null; otherwise the request carries no cookie. The other helpers follow the
			// same rule.
			if (session != null && session.getSessionID() != null) {
				request.addHeader("Cookie", "JSESSIONID=" + session.getSessionID());
			}

			// BasicResponseHandler returns the body text for 2xx statuses and throws
			// HttpResponseException for a status of 300 or more, which lands in the generic catch
			// and yields null.
			resp = client.execute(request, responseHandler);

			if (resp != null) {
				// The body must be a JSON object. An array such as [] or an empty string makes the
				// constructor throw JSONException, which is caught below, so the method returns
				// null.
				response = new JSONObject(resp);
			}
			// Returning here still runs the finally block first, so the connection manager is shut
			// down before the caller receives the reply.
			return response;

		} catch (ConnectTimeoutException connException) {
			CrashlyticsLog.e(TAG, "Request timeout url: " + url);

		} catch (Exception e) {
			CrashlyticsLog.e(TAG, "Exception in execute url " + url);

			e.printStackTrace();

		} finally {
			// After this shutdown the client can no longer execute requests, so each call to
			// handleResponse needs a client that is not used again afterwards.
			client.getConnectionManager().shutdown();
		}

		return response;
	}

	private JSONObject createHttpGetRequest(String url,
			ResponseHandler<String> responseHandler, DefaultHttpClient client,
			Session session) {

		HttpGet request = new HttpGet(url);

		if (session != null && session.getSessionID() != null) {
			request.addHeader("Cookie", "JSESSIONID=" + session.getSessionID());
		}

		JSONObject response = null;

		String resp = null;

		try {

			resp = client.execute(request, responseHandler);

			if (resp != null) {
				response = new JSONObject(resp);
			}
			return response;

		} catch (ConnectTimeoutException connException) {
			CrashlyticsLog.e(TAG, "Request timeout url: " + url);

		} catch (Exception e) {
			CrashlyticsLog.e(TAG, "Exception in execute url " + url);
			e.printStackTrace();

		} finally {
			client.getConnectionManager().shutdown();
		}

		return response;
	}

	private JSONObject createHttpPutRequest(String url,
			ResponseHandler<String> responseHandler, DefaultHttpClient client,
			JSONObject requestParameter, Session session) {

		HttpPut request = new HttpPut(url);

		// Unlike the POST helper, the header and cookie are set before the try block and timeouts
		// are not logged on their own. Every exception just prints its stack trace, and the method
		// returns null.
		request.addHeader("Content-Type", "application/json");

		if (session != null && session.getSessionID() != null) {
			request.addHeader("Cookie", "JSESSIONID=" + session.getSessionID());
		}

		JSONObject response = null;

		String resp = null;

		try {

			// A null requestParameter throws here before anything is sent, and the finally block
			// still shuts the client down.
			ByteArrayEntity byteArrayEntity = new ByteArrayEntity(
					requestParameter.toString().getBytes("UTF8"));
			request.setEntity(byteArrayEntity);

			resp = client.execute(request, responseHandler);

			if (resp != null) {
				response = new JSONObject(resp);
			}
			return response;

		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			client.getConnectionManager().shutdown();
		}

		return response;
	}

	private JSONObject createHttpDeleteRequest(String url,
			ResponseHandler<String> responseHandler, DefaultHttpClient client,
			Session session) {

		// DELETE sends no body and no Content-Type, only the optional session cookie, and its
		// reply is parsed like the others.
		HttpDelete request = new HttpDelete(url);

		JSONObject response = null;

		if (session != null && session.getSessionID() != null) {
			request.addHeader("Cookie", "JSESSIONID=" + session.getSessionID());
		}

		String resp = null;

		try {

			resp = client.execute(request, responseHandler);

			if (resp != null) {
				response = new JSONObject(resp);
			}
			return response;

		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			client.getConnectionManager().shutdown();
		}

		return response;
	}

	/**
	 * Writes the bitmap under folderPath and notifies the listener only after the file is written.
	 * Any exception here prints its stack trace, and the listener gets no call for this position.
	 */
	private void saveBitmap(Bitmap lastImage, int pos,
			ImageDownloadResultListener listener, String folderPath) {

		File myDir = new File(folderPath);
		// Creates missing parent folders. Its boolean result is ignored, so a folder that cannot
		// be made shows up as an exception from the output stream below.
		myDir.mkdirs();
		// One file per list position: position 3 becomes Image-3.jpg, so a later download for the
		// same position replaces the earlier file.
		String fname = "Image-" + pos + ".jpg";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 90 out of 100, matching the .jpg name built above.
			lastImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

			// Reached only after the stream is flushed and closed, so the listener can read the
			// complete file for this position.
			listener.onTaskCompletedSuccess(pos, folderPath);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
