/*
 * Logging facade that passes every message to log at its Android priority through handleLog. While
 * the shared static flag is set, messages also go to logToFile and logException forwards
 * throwables to Crashlytics; while it is clear, throwables are dropped. The flag starts false and
 * changes only through enable and disable.
 */
package com.weldenor.commoninterface.utils;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsLog extends Log {
    private final static String TAG = "CrashlyticsLog";

    private static boolean CRASHLYTICS_LOGS_ENABLED;

    public static void enable() {
        CRASHLYTICS_LOGS_ENABLED = true;
    }
    
    public static void disable() {
        CRASHLYTICS_LOGS_ENABLED = false;
    }

    protected static void handleLog(int priority, String tag, String msg) {
        if (CRASHLYTICS_LOGS_ENABLED) {
            log(priority, tag, msg);
            logToFile(priority, tag, msg);
        } else {
            log(priority, tag, msg);
        }
    }

    /**
     * Static, so these hide rather than override Log's methods; only calls made through
     * CrashlyticsLog reach handleLog.
     */
    public static void v(String tag, String msg) {
        handleLog(android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        handleLog(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        handleLog(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        handleLog(android.util.Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        handleLog(android.util.Log.ERROR, tag, msg);
    }
    
    public static void logException(Throwable throwable) {
        if(CRASHLYTICS_LOGS_ENABLED) {
            Crashlytics.logException(throwable);
        }
    }
}
