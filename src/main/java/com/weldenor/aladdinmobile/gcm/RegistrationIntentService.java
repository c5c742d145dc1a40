// Stands in for the push-notification registration (Google Cloud Messaging is not served here):
// no push service issues a token, so nothing is stored and the app keeps running without push.
package com.weldenor.aladdinmobile.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.commoninterface.utils.Log;

/**
 * Gets a push token and stores it as the device token that global actions send to the server.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        // The name given to IntentService names its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = requestToken();
        // Nothing is stored, so a token stored earlier stays as it was.
        if (token == null) {
            Log.i(TAG, "no push token source, nothing registered");
            return;
        }
        ((AladdinApplication) getApplication()).getAppDataManager().setPushNotificationsDeviceToken(token);
    }

    /** The token of the push service; null, as no push service is available. */
    private String requestToken() {
        return null;
    }
}
