package com.weldenor.aladdinmobile.events;

import android.os.AsyncTask;

import com.weldenor.aladdinmobile.http.CallbackFactory;
import com.weldenor.aladdinmobile.http.HttpFactory;
import com.weldenor.aladdinmobile.http.RequestType;
import com.weldenor.commoninterface.models.Session;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that requests the events from the URL that is passed by the construtor.
 * @see EventsResponseCallback
 *
 */
public class EventsAsyncTask extends AsyncTask<String, Integer, JSONArray>{
    private DefaultHttpClient client;
    private String url;
    private RequestType type;
    private EventsResponseCallback responseCallback;
    private CallbackFactory callbackFactory;
    private JSONObject json;
    private Session session;
    private boolean isVideo;

    /**
     * EventsAsyncTask constructor
     * @param url String to retrieve the events
     * @param json if post is needed
     * @param type HTTP request type
     * @param responseCallback callback to receive events
     * @param session if session is needed
     * @param callbackFactory {@link CallbackFactory}
     * @see RequestType
     * @see com.weldenor.commoninterface.models.Session
     */
    public EventsAsyncTask(String url, JSONObject json, RequestType type, EventsResponseCallback responseCallback,
                           Session session, CallbackFactory callbackFactory){
        this.url = url;
        this.type = type;
        this.client = HttpFactory.getHttpClient();
        this.responseCallback = responseCallback;
        this.callbackFactory = callbackFactory;
        this.json = json;
        this.session = session;
    }
    @Override
    protected JSONArray doInBackground(String... params) {
        // Runs on the worker thread; the varargs passed to execute() are ignored, so the URL
        // always comes from the constructor.
        JSONArray result = handleResponse(json, url, type.toString(), client, session);
        return result;
    }
    @Override
    protected void onPostExecute(JSONArray result){
        // Called on the UI thread even when the request failed: a null result goes to onFailure.
        if (result == null) responseCallback.onFailure(null); else responseCallback.onSuccess(result);
    }

    /**
     * specify to handle the response acording to request type
     * @param jsonObject
     * @param url String to retrieve the events
     * @param requestType HTTP request type
     * @param httpClient Http client
     * @param session {@link Session}
     * @return {@link JSONArray} of events
     */
    public JSONArray handleResponse(JSONObject jsonObject, String url, String requestType, DefaultHttpClient httpClient, Session session) {
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        JSONArray result = null;

        // Any type other than GET falls through and yields null, so the JSON body passed in is
        // never sent.
        if (requestType.equalsIgnoreCase("Get")) {
            result = createHttpGetRequest(url, responseHandler, httpClient, jsonObject, session);
        }
        return result;
    }

    /**
     * Create Get request and execute
     * @param url String to retrieve the events
     * @param responseHandler response to handle
     * @param httpClient Http client
     * @param jsonObject
     * @param session {@link Session}
     * @return {@link JSONArray} of events
     */
    private JSONArray createHttpGetRequest(String url,ResponseHandler<String> responseHandler,
                                           DefaultHttpClient httpClient, JSONObject jsonObject, Session session){
        HttpGet httpGet = new HttpGet(url);
        // The session cookie is added only when both the session and its ID are present; otherwise
        // the request goes out without a cookie.
        if(session != null && session.getSessionID() != null) {
            httpGet.addHeader("Cookie", "JSESSIONID=" + session.getSessionID());
        }
        JSONArray result = null;
        try {
            // BasicResponseHandler throws on a non-2xx status, so error responses end up in the
            // catch block and return null.
            String response = httpClient.execute(httpGet, responseHandler);
            if (response != null) {
                result = new JSONArray(response);
            }
        }catch(Exception e) {
        	e.printStackTrace();
        }finally {
                // The client's connection manager is shut down after the single request, so a task
                // can run only once.
                httpClient.getConnectionManager().shutdown();
            }
        return result;
    }

}
