/*
 * Base class for clients of an HTTP service that build requests in subclasses and send each one on
 * an InternetBoxAsyncTask. Subclasses implement prepareRequest from the task's String parameters
 * and may override the unauthorized-response hooks, which by default never start a retry. The send
 * methods pick an HttpClient whose timeout depends on requireLocalNetwork, and they attach either
 * no session or an authorized one. Only tasks with a session can take the retry path.
 */
package com.weldenor.commoninterface.http;

import com.weldenor.commoninterface.application.BaseApplication;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InternetBoxClient {

    private static final String TAG = "InternetBoxClient";

    public static final String LOCALHOST_URL = "127.0.0.1";

    /**
     * Timeouts passed to BaseUtils.getHttpClient: 10 s for local network requests and 30 s
     * otherwise.
     */
    protected static final int DEF_TIMEOUT_LOCAL = 10000; // in millis
    protected static final int DEF_TIMEOUT_REMOTE = 30000; // in millis

    protected static final long TIMEOUT = 30000;

    /**
     * Makes every client created by the send methods use the local timeout.
     */
    private boolean requireLocalNetwork;
    protected BaseApplication app;
    /**
     * clearLoginAttempts resets this to zero after a successful re-authentication in
     * InternetBoxAsyncTask.
     */
    protected int loginAttempts;

    public InternetBoxClient(BaseApplication app, boolean requireLocalNetwork) {
        this.app = app;
        this.requireLocalNetwork = requireLocalNetwork;
    }

    public static HttpClient getDefaultClient(int timeout) {
        return BaseUtils.getHttpClient(timeout, false);
    }

    public static HttpClient getDefaultClient(boolean local) {
        return getDefaultClient(local, false);
    }

    public static HttpClient getDefaultClient(boolean local, boolean zip) {
        return BaseUtils.getHttpClient(local ? DEF_TIMEOUT_LOCAL : DEF_TIMEOUT_REMOTE, zip);
    }

    /**
     * The default keeps the JSON parsed by InternetBoxResponse only for status 200 and returns
     * null otherwise; subclasses can override it and use requestType.
     */
    protected JSONObject getJSONFromResponse(InternetBoxResponse result, HttpRequestType requestType) throws JSONException {
        JSONObject json = null;

        if (result != null && result.isOk()) {
            json = result.getJson();
        }

        return json;
    }

    /**
     * Executing through InternetBoxResponseHandler builds the response while the body is still
     * readable; a null request returns null without any network access.
     */
    public InternetBoxResponse handleRequest(HttpUriRequest request, HttpClient httpClient) throws IOException {
        InternetBoxResponse response = null;

        if (request != null) {
            Log.d(TAG, request.getURI().toString());
            ResponseHandler<InternetBoxResponse> responseHandler = new InternetBoxResponseHandler();
            response = httpClient.execute(request, responseHandler);
            Log.d(TAG, response.toString());
        } else {
            Log.w(TAG, "Request is null");
        }

        return response;
    }

    /**
     * Returning null tells InternetBoxAsyncTask not to send anything; params[0] holds the
     * HttpRequestType name.
     */
    protected abstract HttpUriRequest prepareRequest(Session session, String... paramArgs) throws UnsupportedEncodingException, NumberFormatException, URISyntaxException, JSONException;

    /**
     * Checked alongside a 401 status; by default no body counts as unauthorized.
     */
    protected boolean responseUnauthorized(JSONObject jsonResult) {
        return false;
    }

    /**
     * Should start re-authentication and later call the listener; true hands the outcome to that
     * listener, and false delivers the original error.
     */
    protected boolean repeatUnauthorizedRequest(InternetBoxResponseListener callback) {
        return false;
    }

    /**
     * Asked in doInBackground whether an unauthorized response deserves a retry; false keeps the
     * normal path and closes the HttpClient.
     */
    protected boolean checkIfTryRepeatUnauthorizedRequest() {
        return false;
    }

    public void clearLoginAttempts() {
        loginAttempts = 0;
    }

    /**
     * These tasks carry no session, so their unauthorized responses are never retried.
     */
    protected InternetBoxAsyncTask sendRequest(InternetBoxResponseCallback callback, HttpClient httpClient, String... params) {
        InternetBoxAsyncTask internetBoxAsyncTask = new InternetBoxAsyncTask(this, callback, httpClient);
        internetBoxAsyncTask.executeTask(params);
        return internetBoxAsyncTask;
    }

    /**
     * Despite the name, the request method is whatever params[0] names; this variant uses the
     * application's current authorized session.
     */
    protected InternetBoxAsyncTask sendAuthorizedPostRequest(InternetBoxResponseCallback callback, String... params) {
        InternetBoxAsyncTask internetBoxAsyncTask = new InternetBoxAsyncTask(this, callback, app.getAuthorizedSession(), getDefaultClient(requireLocalNetwork));
        internetBoxAsyncTask.executeTask(params);
        return internetBoxAsyncTask;
    }

    protected InternetBoxAsyncTask sendAuthorizedPostRequest(InternetBoxResponseCallback callback, Session session, String... params) {
        InternetBoxAsyncTask internetBoxAsyncTask = new InternetBoxAsyncTask(this, callback, session, getDefaultClient(requireLocalNetwork));
        internetBoxAsyncTask.executeTask(params);
        return internetBoxAsyncTask;
    }

    /**
     * Sends without a session, using the default client; the method again comes from params[0].
     */
    protected InternetBoxAsyncTask sendGetRequest(InternetBoxResponseCallback callback, String... params) {
        return sendRequest(callback, getDefaultClient(requireLocalNetwork), params);
    }

    public BaseApplication getApp() {
        return app;
    }
}
