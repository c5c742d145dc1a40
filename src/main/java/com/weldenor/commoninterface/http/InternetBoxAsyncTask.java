/*
 * Sends one request built by an InternetBoxClient in doInBackground and hands the outcome to an
 * InternetBoxResponseCallback in onPostExecute. The background step builds and executes the
 * request, checks it with the callback and prepares the result; onPostExecute then calls
 * sendResult, handleError or onFailure. When a request carrying a session comes back unauthorized,
 * the session is cleared and the client may re-authenticate. RepeatRequestCallback then reruns the
 * same parameters in a copy of this task that shares the HttpClient, which is why the client is
 * shut down only when no repeat is pending.
 */
package com.weldenor.commoninterface.http;

import com.weldenor.commoninterface.models.MyAsyncTask;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.Log;

import java.net.SocketTimeoutException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class InternetBoxAsyncTask extends MyAsyncTask<String, Integer, InternetBoxResponse> {

    private static final String TAG = "InternetBoxAsyncTask";

    private InternetBoxClient internetBox;
    private InternetBoxResponseCallback callback;
    private HttpClient httpClient;
    private Session session;
    /**
     * Kept so that RepeatRequestCallback can rerun the identical request.
     */
    private String[] params;
    /**
     * Set in doInBackground and read in onPostExecute to choose between sendResult and
     * handleError.
     */
    private boolean ok;
    /**
     * True while a retry after an unauthorized response is pending; it keeps the shared HttpClient
     * open.
     */
    private boolean repeatUnauthorizedRequest;

    public InternetBoxAsyncTask(InternetBoxClient internetBox, InternetBoxResponseCallback callback, HttpClient httpClient) {
        this(internetBox, callback, null, httpClient);
    }

    public InternetBoxAsyncTask(InternetBoxClient internetBox, InternetBoxResponseCallback callback, Session session, HttpClient httpClient) {
        this.internetBox = internetBox;
        this.session = session;
        this.httpClient = httpClient;
        this.callback = callback;
        // Clears errors left from an earlier use of the same callback, since isResponseOk treats
        // any non-null errors as failure.
        this.callback.clearErrors();
        this.callback.setAsyncTask(this);
    }

    /**
     * Copy used for a retry: same client, callback, HttpClient and session, with ok and the repeat
     * flag starting false.
     */
    public InternetBoxAsyncTask(InternetBoxAsyncTask asyncTask) {
        this.internetBox = asyncTask.internetBox;
        this.callback = asyncTask.callback;
        this.callback.clearErrors();
        this.httpClient = asyncTask.httpClient;
        this.session = asyncTask.session;
    }

    @Override
    protected InternetBoxResponse doInBackground(String... paramArgs) {
        params = paramArgs;
        InternetBoxResponse result = null;
        try {
            // params[0] must name an HttpRequestType constant; anything else throws, is caught
            // below and leaves result null, so onPostExecute calls onFailure.
            HttpRequestType requestType = HttpRequestType.valueOf(params[0]);
            // A null request means the client declined to send, and result stays null.
            HttpUriRequest request = internetBox.prepareRequest(session, params);

            if (request != null) {
                result = internetBox.handleRequest(request, httpClient);
                // Replaces the parsed body with whatever the client's getJSONFromResponse returns,
                // which by default is the same object for status 200 and null otherwise.
                result.setJson(internetBox.getJSONFromResponse(result, requestType));
                ok = callback.isResponseOk(result);
                if (ok) {
                    callback.prepareResult(result);
                } else if (result != null && session != null && (result.isUnauthorized() || internetBox.responseUnauthorized(result.getJson()))) {
                    Log.w(TAG, "Session invalidated");
                    session.clearSession();
                    repeatUnauthorizedRequest = internetBox.checkIfTryRepeatUnauthorizedRequest();
                }
            } else {
                Log.w(TAG, "Request outside SG wifi - not sended");
            }
        } catch (SocketTimeoutException ste) {
            Log.w(TAG, "SocketTimeoutException");
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "Exception: " + e.getMessage());
        } finally {
            // The retry task reuses this HttpClient, so shutting it down here would break the
            // repeated request.
            if (!repeatUnauthorizedRequest) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(InternetBoxResponse result) {
        super.onPostExecute(result);
        if (result != null) {
            if (repeatUnauthorizedRequest) {
                RepeatRequestCallback callback = new RepeatRequestCallback();
                // The client returns whether it started re-authentication; false clears the flag
                // so the original error is delivered below.
                repeatUnauthorizedRequest = internetBox.repeatUnauthorizedRequest(callback);
            }

            // if repeatUnauthorizedRequest is set then response is handled in RepeatRequestCallback object
            if (!repeatUnauthorizedRequest && !callback.isFinishing()) {
                if (ok) {
                    try {
                        callback.sendResult();
                    } catch (Throwable e) {
                        Log.w(TAG, "Exception: " + e.getMessage());
                        callback.onFailure();
                    }
                } else {
                    callback.handleError();
                }
            }

        } else if (!callback.isFinishing()) {
            // A null result covers requests that were never sent and any exception in
            // doInBackground.
            callback.onFailure();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Releases connections on cancellation, whether or not doInBackground already shut them
        // down.
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Listener given to the client's re-authentication; it either reruns the request or ends with
     * an error.
     */
    class RepeatRequestCallback implements InternetBoxResponseListener {
        public void handleSuccess() {
            if (!isCancelled()) {
                internetBox.clearLoginAttempts();
                callback.clearErrors();

                // The session is refreshed before the copy is made, because the copy constructor
                // reads this task's session field.
                if (!session.isAuthorized()) {
                    session = internetBox.getApp().getAuthorizedSession();
                }

                InternetBoxAsyncTask newAsyncTask = new InternetBoxAsyncTask(InternetBoxAsyncTask.this);
                // The same params, so the rerun repeats the exact request type and arguments.
                newAsyncTask.executeTask(params);
            } else {
                httpClient.getConnectionManager().shutdown();
            }
        }

        public void handleFailed(boolean closeApp) {
            // The client may retry a failed login with this same listener; only when it declines,
            // or the task was cancelled, is the HttpClient closed and, if not cancelled, the error
            // reported.
            if (isCancelled() || !internetBox.repeatUnauthorizedRequest(this)) {
                httpClient.getConnectionManager().shutdown();
                if (!isCancelled()) {
                    callback.handleError();
                }
            }
        }
    }
}
