/*
 * Base application that tracks the foreground activity and two lifecycle flags set from outside,
 * holds a static build mode with three query methods, and checks Google Play services. Subclasses
 * provide the session, user, network, media and device hooks declared as abstract at the end.
 */
package com.weldenor.commoninterface.application;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.BaseAppDataManager;
import com.weldenor.commoninterface.utils.Log;

public abstract class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    /**
     * Must be set before checkPlayServices runs, which uses it for the availability check, the
     * error dialog and finish.
     */
    protected Activity currentContext;
    protected boolean movedToBackground;
    protected boolean movedToPreview;

    /** Build mode of the application */
    protected static Mode mode = Mode.DEBUG;

    public BaseApplication() {
    }

    enum Mode {
        DEBUG, SECURE, COMMERCIAL;
    }

    public Activity getCurrentContext() {
        return currentContext;
    }

    public void setCurrentContext(Activity currentContext) {
        this.currentContext = currentContext;
    }

    public boolean isMovedToBackground() {
        return movedToBackground;
    }

    public void setMovedToBackground(boolean movedToBackground) {
        this.movedToBackground = movedToBackground;
    }

    public boolean isMovedToPreview() {
        return movedToPreview;
    }

    public void setMovedToPreview(boolean movedToPreview) {
        this.movedToPreview = movedToPreview;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(currentContext);
        // Returns false on any failure: a user-recoverable error shows Google's resolution dialog
        // over the current activity, and any other error logs the problem and finishes that
        // activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, currentContext, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                currentContext.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Enum constants are singletons, so equals here gives the same answer as comparing with ==.
     */
    public static boolean isDebug() {
        return Mode.DEBUG.equals(mode);
    }

    public static boolean isCommercial() {
        return Mode.COMMERCIAL.equals(mode);
    }

    public static boolean isSecure() {
        return Mode.SECURE.equals(mode);
    }

    public abstract Session getAuthorizedSession();
    public abstract String getUsername();
    public abstract boolean isRedisActive();
    public abstract void changeNetwork(boolean fromWifiToMobile);
    public abstract String getThumbnailPath(String cameraId);
    public abstract String getDLNAReourcePath(String username, String salt, String cameraId);
    public abstract BaseAppDataManager getAppDataManager();
    public abstract boolean isDeviceActive();
    public abstract void sendBroadcast(String mimeType);
    public abstract void sendDeviceStatusBroadcast(String status);
    public abstract void tryStartNAS();
    public abstract Class<?> getHomeActivity();
    public abstract Class<?> getMediaPlayerServiceClass();
}
