/*
 * Wraps Android system services and settings in static helpers for device identity, storage paths,
 * the keyboard, the screen, vibration, connectivity, version checks and recursive deletion. Most
 * calls are stateless lookups on a passed Context. The only shared state is three static caches:
 * screen width, screen height and action-bar size. Each is filled lazily on first read, and 0
 * means it has not been read yet.
 */
package com.weldenor.commoninterface.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BaseMobileUtils {

    private static final String TAG = "MobileUtils";
    /**
     * Filled in pixels by getScreenDimensions and never refreshed once non-zero, so a later
     * rotation or display change is not reflected.
     */
    private static int SCREEN_WIDTH = 0;
    private static int SCREEN_HEIGHT = 0;
    private static int ACTION_BAR_SIZE = 0;

    public static String getHostName() {
        String hostName = null;
        try {
            // Build's non-public getString reads a system property through reflection. Any
            // failure, including a null property value reaching toString, is logged and gives
            // null.
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            hostName = getString.invoke(null, "net.hostname").toString();
        } catch (Exception ex) {
            Log.d(TAG, "getHostName exception msg: " + ex.getMessage());
        }
        Log.d(TAG, "getHostName hostName=" + hostName);
        return hostName;
    }

    /**
     * With a non-blank manufacturer and model the result is "MANUFACTURER MODEL (host)", and a
     * null host shows as "(null)". Otherwise the result is the host name alone, which can be null.
     */
    public static String getMobileName() {
        String phoneModel = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        String phoneName = BaseMobileUtils.getHostName();

        if (!BaseTextUtils.isBlank(phoneModel)) {
            phoneName = phoneModel + " (" + phoneName + ")";
        }
        Log.d(TAG, "getMobileName phoneName=" + phoneName);
        return phoneName;
    }

    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        return language;
    }


    /**
     * Returns the path of the first entry, in the given order, that exists in public external
     * storage. Gives null if none exists or the array is empty.
     */
    public static String getPath(String[] directories) {
        String path = null;

        for (String dir : directories) {
            File f = Environment.getExternalStoragePublicDirectory(dir);
            if (f.exists()) {
                path = f.getPath();
                break;
            }
        }
        return path;
    }

    public static String getPicturesDownloadPath() {
        String[] directories = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS};

        return getPath(directories);
    }
    public static String getMoviesDownloadPath() {
        String[] directories = {Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS};

        return getPath(directories);
    }
    /**
     * Builds a path string without creating anything: the base, then "/download" or "/upload",
     * then epoch milliseconds and a random UUID with no separator between them, and a trailing
     * slash. A null base gives an empty string.
     */
    public static String generateTempDirectory(String baseDirectory, boolean forDownload) {
        String upLoadDownLoadDir = "";
        if (baseDirectory != null) {
            upLoadDownLoadDir = baseDirectory + "/" + (forDownload?"download":"upload") + new Date().getTime() + UUID.randomUUID() + "/";
        }
        return upLoadDownLoadDir;
    }

    public static String getDownloadsPath() {
        String[] directories = {Environment.DIRECTORY_DOWNLOADS};

        return getPath(directories);
    }


    /**
     * Sets the window's soft-input mode for later focus changes, then acts at once on the focused
     * view if there is one; with no focus only the mode changes.
     */
    public static void setKeyboardVisible(boolean visible, Activity activity) {
        activity.getWindow().setSoftInputMode(visible ?
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE :
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v != null) {
            if (visible) {
                inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            } else {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void showKeyboard(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public static void keepScrenOn(Activity activity, boolean keepScreenOn) {
        Window window = activity.getWindow();
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (keepScreenOn) {
            window.addFlags(flag);
        } else {
            window.clearFlags(flag);
        }
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        vibrator.vibrate(500);
    }

    /**
     * Pattern {500, 500} with repeat index 0: wait 500 ms, vibrate 500 ms, and repeat from the
     * start until stopVibrateLoop cancels it. Nothing starts when isVibrationEnabled is false.
     */
    public static void startVibrateLoop(Context context) {
        final int pauseDuration = 500;
        if (isVibrationEnabled(context)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(new long[]{pauseDuration, pauseDuration}, 0);
        }
    }

    public static void stopVibrateLoop(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();
    }

    /**
     * True for the vibrate and normal ringer modes; silent or any other mode gives false.
     */
    private static boolean isVibrationEnabled(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            case AudioManager.RINGER_MODE_NORMAL:
                return true;
        }
        return false;
    }

    public static boolean isInternetConnectionAvailable (Context context) {

        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network gives false.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    /**
     * Only the value 1 counts as enabled, so 0 or 2 give false. A missing setting keeps
     * defaultValue because its exception is swallowed.
     */
    public static boolean isSettingEnabled(ContentResolver contentResolver, String setting, boolean defaultValue) {
        boolean settingEnabled = defaultValue;
        try {
            int settingValue = android.provider.Settings.System.getInt(contentResolver, setting);
            settingEnabled = (settingValue == 1);
        } catch (android.provider.Settings.SettingNotFoundException e) { }
        return settingEnabled;
    }

    @SuppressLint("InlinedApi")
    public static boolean isAirplaneModeOn(ContentResolver contentResolver) {
        String airplaneModeSetting;
        // The airplane-mode setting lives in Settings.Global from API 17; older releases read it
        // from Settings.System.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneModeSetting = android.provider.Settings.Global.AIRPLANE_MODE_ON;
        } else {
            airplaneModeSetting = android.provider.Settings.System.AIRPLANE_MODE_ON;
        }
        return isSettingEnabled(contentResolver, airplaneModeSetting, false);
    }

    @SuppressLint("NewApi")
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager =
                (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Uses isInteractive from API 20 and isScreenOn below it; the SDK checks make exactly one
        // branch apply.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                powerManager.isInteractive()) ||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH &&
                        powerManager.isScreenOn()));
    }

    public static boolean isScreenLocked(Context context) {
        // Use KeyguardManager to detect secure lock or security pattern
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);

        return myKM.inKeyguardRestrictedInputMode();
    }

    @SuppressLint("NewApi")
    public static void getScreenDimensions(Context context) {
        Point size = new Point();
        WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            w.getDefaultDisplay().getSize(size);
            SCREEN_WIDTH = size.x;
            SCREEN_HEIGHT = size.y;
        } else{
            Display d = w.getDefaultDisplay();
            SCREEN_WIDTH = d.getWidth();
            SCREEN_HEIGHT = d.getHeight();
        }
    }

    /**
     * The first call triggers a read; a display reporting 0 would be read again on every call.
     */
    public static int getScreenWidth(Context context) {
        if (SCREEN_WIDTH == 0) {
            getScreenDimensions(context);
        }
        return SCREEN_WIDTH;
    }

    public static int getScreenHeight(Context context) {
        if (SCREEN_HEIGHT == 0) {
            getScreenDimensions(context);
        }
        return SCREEN_HEIGHT;
    }

    /**
     * Resolves the theme's actionBarSize attribute in pixels. A theme without it gives 0, which
     * leaves the cache unset, so later calls query again. recycle must come after the read.
     */
    public static int getActionBarSize(Context context) {
        if (ACTION_BAR_SIZE == 0) {
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});
            ACTION_BAR_SIZE = styledAttributes.getDimensionPixelSize(0, 0);
            styledAttributes.recycle();
        }
        return ACTION_BAR_SIZE;
    }

    /**
     * Returns a new lock that is not yet acquired; the caller must acquire and release it. A
     * partial lock keeps the CPU running while the screen may turn off.
     */
    public static PowerManager.WakeLock getPartialWakelock(Context context, String name) {
        PowerManager powerManager =
                (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
    }

    public static boolean hasGooglePlayInstalled(Context context) {
        // A market intent resolves to the Play Store package when it is installed
        Intent query = new Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy"));
        PackageManager packageManager = context.getPackageManager();
        // Matches by package-name prefix on any activity able to view a market URI; resolution
        // depends only on intent filters, so the id in the URI need not exist.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(query, 0);
        if (resolveInfos != null) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo.packageName.startsWith("com.android.vending")) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Parses the text before the first dot: "2.5.1" gives 2, "7" gives 7 and null gives 0. An
     * empty or non-numeric first part throws NumberFormatException.
     */
    public static int getMajorVersion(String version) {
        return (version != null) ? Integer.parseInt(version.split("\\.")[0]) : 0;
    }
    /**
     * A null version counts as major 0, so null against "0.9" is not a change.
     */
    public static boolean isMajorVersionChange(String newVersion, String oldVersion) {
        return (getMajorVersion(newVersion) != getMajorVersion(oldVersion));
    }

    public static boolean isPreLollipop() {
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP);
    }
    public static boolean isPreKitKat() {
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT);
    }

    public static boolean isLandscape(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Deletes recursively and stops at the first failure, which can leave some children deleted. A
     * plain file is deleted; a missing path returns true.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            // Children go first because File.delete fails on a non-empty directory.
            for (String child : children) {
                boolean success = deleteDirectory(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }
        // A null argument also returns true here, without touching the disk.
        return dir == null || !dir.exists() || dir.delete();
    }
}
