/*
 * Base for per-request handlers that validate a response, turn it into a result in the background,
 * and then deliver it or report an error. The errors string is the shared state: null means
 * success. isResponseOk, onFailure and displayErrors fill it before handleError logs it and asks
 * the current activity to show a communication problem. InternetBoxAsyncTask clears errors when it
 * takes the callback and skips delivery once the activity captured at construction is finishing.
 */
package com.weldenor.commoninterface.http;

import android.app.Activity;

import com.weldenor.commoninterface.DialogActivityInterface;
import com.weldenor.commoninterface.application.BaseApplication;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InternetBoxResponseCallback {

    protected InternetBoxAsyncTask asyncTask;
    protected String errors;

    private BaseApplication app;
    protected Activity activity;
    protected String classsName;

    public InternetBoxResponseCallback(BaseApplication app) {
        this.app = app;
        // Captured once; isFinishing checks this activity, while handleError looks up the current
        // context again when it runs.
        this.activity = app.getCurrentContext();
        this.classsName = BaseTextUtils.prepareClassName(getClass().toString());
    }

    /**
     * Check response and errors
     *
     * @param result InternetBoxResponse instance
     * @return true if response without errors
     */
    public boolean isResponseOk(InternetBoxResponse result) {
        // A 404 sets "Response with status 404"; a 200 with no JSON, or with an "errors" key, also
        // leaves errors non-null.
        if (!result.isOk()) {
            errors = "Response with status " + result.getStatusCode();
        } else {
            JSONObject jsonResult = result.getJson();
            if (jsonResult == null) {
                errors = "result json null";
            } else if (responseHasErrors(jsonResult)) {
                displayErrors(jsonResult);
            }
        }

        // Depends on errors having been cleared beforehand, since a leftover message makes even a
        // good response fail.
        return errors == null;
    }

    /**
     * Prepare json result for sending
     *
     * @param result InternetBoxResponse instance
     */
    protected abstract void prepareResult(InternetBoxResponse result) throws Exception;


    /**
     * Send json result
     */
    protected abstract void sendResult() throws Exception;

    public void onFailure() {
        errors = "onFailure";
        handleError();
    }

    public void clearErrors() {
        errors = null;
    }

    protected void handleError() {
        handleError(errors);
    }

    /**
     * The current context must implement DialogActivityInterface, or the cast throws
     * ClassCastException.
     */
    protected void handleError(String error) {
        Log.e(classsName, "Error: " + error);
        ((DialogActivityInterface) app.getCurrentContext()).handleCommunicationProblem();
    }

    public void setAsyncTask(InternetBoxAsyncTask asyncTask) {
        this.asyncTask = asyncTask;
    }

    protected boolean responseHasErrors(JSONObject jsonResult) {
        // Overridable; by default any top-level "errors" key marks the body as failed, whatever it
        // contains.
        return jsonResult != null && jsonResult.has("errors");
    }

    private void displayErrors(JSONObject json) {
        // [{"description":"Bad id"}] becomes "Errors occured\nBad id\n"; if the array is malformed
        // the heading is kept, so the response still counts as failed.
        errors = "Errors occured\n";
        try {
            JSONArray errorArray = json.getJSONArray("errors");
            for (int i = 0; i < errorArray.length(); i++) {
                String desc = errorArray.getJSONObject(i).getString("description");
                errors = errors + desc + "\n";
            }
        } catch (JSONException e) {
            Log.d(classsName, "Exception in displayErrors msg: " + e.getMessage());
        }
    }

    protected boolean isFinishing() {
        // A null activity counts as finishing, so the result is dropped instead of delivered.
        return activity == null || activity.isFinishing();
    }
}
