/*
 * Broadcast receiver that classifies connectivity as Wi-Fi, mobile or disconnected, checking Wi-Fi
 * first. It notifies the application only when that class or the Wi-Fi SSID changes. State lives
 * in static fields shared by every receiver instance, so the static queries reflect the last
 * broadcast handled. Each change records the last connected type seen before it, which
 * restartIfNeeded compares with the current status.
 */
package com.weldenor.commoninterface.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.weldenor.commoninterface.application.BaseApplication;
import com.weldenor.commoninterface.utils.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeReceiver";

    public enum Status {
        WIFI, MOBILE, DISCONNECTED;
    }

    /**
     * Null until the first broadcast, so isConnected returns true before any broadcast has
     * arrived.
     */
    private static Status status;
    /**
     * The last connected type, Wi-Fi or mobile, before the current one. Periods of disconnection
     * are skipped over.
     */
    private static Status previousConnection;
    private static boolean fromDisconnected;
    private static String wifiName; // may be null, may be quoted

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        BaseApplication app = (BaseApplication) context.getApplicationContext();

        if (wifi != null && wifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String name = wifiInfo.getSSID(); // may be quoted

            // Same type and same SSID means nothing changed. A switch between two Wi-Fi networks
            // still goes through changeNetwork.
            if (Status.WIFI.equals(status) && name.equals(wifiName)) {
                // nothing changed, wifi to wifi
            } else {
                changeNetwork(Status.WIFI, name, app);
            }
        } else if (mobile != null && mobile.isConnected()) {
            if (Status.MOBILE.equals(status)) {
                // nothing changed, mobile to mobile
            } else {
                changeNetwork(Status.MOBILE, null, app);
            }
        } else {
            if (Status.DISCONNECTED.equals(status)) {
                // nothing changed, disconnected to disconnected
            } else {
                changeNetwork(Status.DISCONNECTED, null, app);
            }
        }
    }

    private void changeNetwork(Status newStatus, String name, BaseApplication app) {
        // Must run before status is overwritten, because it reads the old status.
        setPreviousConnection();
        status = newStatus;
        wifiName = name;
        // Tells the application whether any network is up now.
        app.changeNetwork(!Status.DISCONNECTED.equals(status));
        Log.d(TAG, "Network connectivity change, status=" + status +
                ", previous=" + previousConnection + ", wifiName=" + wifiName);
    }

    private void setPreviousConnection() {
        // Example: going Wi-Fi to disconnected stores WIFI as previous. Going from disconnected to
        // mobile then keeps WIFI, so restartIfNeeded sees WIFI differ from MOBILE.
        fromDisconnected = Status.DISCONNECTED.equals(status);
        // if previous state is null or from disconnected state, current previous state remains the same
        if (status != null && !fromDisconnected) {
            previousConnection = status;
        }
    }

    /**
     * Only logs, and only when the current type differs from the previous connected type and the
     * app is not in the background. That includes the case where the current status is
     * disconnected.
     */
    public void restartIfNeeded(BaseApplication app) {
        if (previousConnection != null && !previousConnection.equals(status)) {
            if (!app.isMovedToBackground()) {
                Log.d(TAG, "connection type change - restart needed");
            }
        }
    }

    public static String getWifiName() {
        return wifiName;
    }

    /**
     * Matches the stored name either bare or wrapped in double quotes. A null stored name never
     * matches.
     */
    public static boolean isCurrentWifi(String name) {
        // it maybe quoted!
        return wifiName != null && (wifiName.equals(name) || wifiName.equals("\"" + name + "\""));
    }

    public static boolean isConnected() {
        return !Status.DISCONNECTED.equals(status);
    }
}
