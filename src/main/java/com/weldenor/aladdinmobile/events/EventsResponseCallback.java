package com.weldenor.aladdinmobile.events;

import org.json.JSONArray;

/**
 * Callback interface for success and failure communication
 */
public interface EventsResponseCallback {

    /**
     * Receives null when the request failed or the body was not a JSON array.
     */
    void onSuccess(JSONArray events);
    void onFailure(Exception e);
}
