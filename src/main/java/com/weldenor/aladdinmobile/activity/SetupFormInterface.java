/*
 * Callback through which a form hands back its JSON for one device application.
 */
package com.weldenor.aladdinmobile.activity;

public interface SetupFormInterface {
    void save(String deviceId, String applicationId, String json);
}
