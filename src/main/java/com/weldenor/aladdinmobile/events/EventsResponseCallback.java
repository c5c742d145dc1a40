package com.weldenor.aladdinmobile.events;

import org.json.JSONArray;

/**
 * Callback interface for success and failure communication
 */
public interface EventsResponseCallback {

    void onSuccess(JSONArray events);
    /**
     * Called with null when the request failed or the body was not a JSON array.
     */
    void onFailure(Exception e);
}
