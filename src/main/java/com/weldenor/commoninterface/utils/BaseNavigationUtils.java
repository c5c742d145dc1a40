/*
 * Starts activities with optional extras and flags, and decides whether the current screen must
 * give way to the home activity. redirect checks connectivity, then device state, then Redis
 * state. It then clears the background flag if set and calls tryStartNAS, and only after that acts
 * on the outcome. Path helpers join a list of Location entries into a slash-separated string.
 * getEncodedUrlString builds an ASCII http URL on the loopback address.
 */
package com.weldenor.commoninterface.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weldenor.commoninterface.BaseActivityInterface;
import com.weldenor.commoninterface.DialogActivityInterface;
import com.weldenor.commoninterface.activities.ExitActivity;
import com.weldenor.commoninterface.application.BaseApplication;
import com.weldenor.commoninterface.http.RestClient;
import com.weldenor.commoninterface.models.Location;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class BaseNavigationUtils {
    private final static String TAG = "BaseNavigationUtils";

    /**
     * Each changeActivity overload does nothing when context is null and leaves the current
     * activity running.
     */
    public static void changeActivity(Context context, Class<?> targetClass) {
        if (context != null) {
            Intent intent = new Intent(context, targetClass);
            context.startActivity(intent);
        }
    }

    public static void changeActivity(Context context, Class<?> targetClass, String extra, boolean value) {
        if (context != null) {
            Intent intent = new Intent(context, targetClass);
            intent.putExtra(extra, value);
            context.startActivity(intent);
        }
    }

    public static void changeActivity(Context context, Class<?> targetClass, String extra, int value) {
        if (context != null) {
            Intent intent = new Intent(context, targetClass);
            intent.putExtra(extra, value);
            context.startActivity(intent);
        }
    }

    public static void changeActivity(Context context, Class<?> targetClass, String extra, boolean value, String extra1, String value1) {
        if (context != null) {
            Intent intent = new Intent(context, targetClass);
            intent.putExtra(extra, value);
            intent.putExtra(extra1, value1);
            context.startActivity(intent);
        }
    }

    /**
     * Starts the target with CLEAR_TOP and NEW_TASK but does not finish the current activity. If
     * an instance of the target is already in the task, the activities above it are finished.
     */
    public static void changeActivityClearTop(Activity currentActivity, Class<?> targetClass) {
        changeActivityAndFinish(currentActivity, targetClass, true);
    }

    public static void changeActivityAndFinish(Activity currentActivity, Class<?> targetClass) {
        changeActivityAndFinish(currentActivity, targetClass, false);
    }

    private static void changeActivityAndFinish(Activity currentActivity, Class<?> targetClass, boolean clearTop) {
        if (currentActivity != null) {

            Intent i = new Intent(currentActivity, targetClass);

            if (clearTop) {
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            currentActivity.startActivity(i);
            // Finishing is skipped on the clear-top path and when the activity is already
            // finishing, so finish is not requested twice.
            if (!clearTop && !currentActivity.isFinishing()) {
                currentActivity.finish();
            }
        }
    }

    /**
     * Relaunches this package's launch activity with CLEAR_TOP and NEW_TASK, without finishing the
     * caller.
     */
    public static void restartApp(Activity currentActivity) {
        Intent i = currentActivity.getPackageManager()
                .getLaunchIntentForPackage(currentActivity.getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(i);
    }

    /**
     * Returns true once a home redirect has started; when offline it returns whatever
     * handleInternetConnectionProblem returns. With redirects disabled none of the checks run, but
     * the background-flag reset and tryStartNAS still happen. Example: with a connection, an
     * activity whose isNASActivity is true and an inactive device, the home activity starts and
     * true is returned.
     */
    public static boolean redirect(BaseApplication baseApp, DialogActivityInterface activityI) {
        boolean redirect = false;
        boolean noInternetConnection = false;

        Activity activity = activityI.getActivity();

        if (!activityI.isRedirectDisabled()) {
            // Connectivity is checked first, so being offline takes precedence over the device and
            // Redis states.
            if (!BaseMobileUtils.isInternetConnectionAvailable(activity)) {
                redirect = true;
                noInternetConnection = true;
            } else if (activityI.isNASActivity() && !baseApp.isDeviceActive()) {
                Log.d(TAG, "NAS inactive - redirect to home");
                redirect = true;
            } else if (activityI.isRedisActivity() && !baseApp.isRedisActive()) {
                Log.d(TAG, "Redis inactive - redirect to home");
                redirect = true;
            }
        }
        if (baseApp.isMovedToBackground()) {
            Log.d(TAG, "back from background");
            baseApp.setMovedToBackground(false);
        }

        // Runs on every call, whether or not a redirect follows.
        baseApp.tryStartNAS();

        if (redirect) {
            if(noInternetConnection) {
                redirect = activityI.handleInternetConnectionProblem();

            } else {
                BaseNavigationUtils.startHomeActivity(baseApp);

            }
        }

        return redirect;
    }

    public static boolean redirect(DialogActivityInterface activityI) {
        BaseApplication baseApp = (BaseApplication) activityI.getApp();

        return redirect(baseApp, activityI);
    }

    /**
     * Checks only the device state, with no connectivity check. An activity whose isNASActivity is
     * true, with an inactive device, is sent home and true is returned.
     */
    public static boolean handleActiveStatusChange(BaseActivityInterface activityI) {
        boolean statusHandled = false;
        BaseApplication baseApp = activityI.getApp();
        if (activityI.isNASActivity() && !baseApp.isDeviceActive()) {
            Log.w(TAG, "Unexpected reset - no device or device inactive");
            BaseNavigationUtils.startHomeActivity(baseApp);
            statusHandled = true;
        }
        return statusHandled;
    }

    public static void startHomeActivity(BaseApplication baseApp) {
        Log.d(TAG, "startHomeActivity");
        // The current context goes through changeActivityClearTop, so a null current context
        // starts nothing.
        BaseNavigationUtils.changeActivityClearTop(baseApp.getCurrentContext(), baseApp.getHomeActivity());
    }

    /**
     * Joins the paths of all entries, each with a leading slash, and skips "/" and empty parts.
     * Example: "/", "docs", "img" gives "/docs/img". If the last entry is "/" or empty it is
     * returned as is, and a null or empty list gives "".
     */
    public static String buildPathStr(List<Location> path) {
        String pathStr;
        if (path == null || path.isEmpty()) {
            pathStr = "";
        } else {
            pathStr = path.get(path.size() - 1).getPath();
            if (!pathStr.equals("/") && !pathStr.equals("")) {
                StringBuilder pathStrBuilder = new StringBuilder("");
                for (Location location : path) {
                    String part = location.getPath();
                    if (!part.equals("/") && !part.equals("")) {
                        pathStrBuilder.append("/");
                        pathStrBuilder.append(part);
                    }
                }
                pathStr = pathStrBuilder.toString();
            }
        }
        return pathStr;
    }

    public static Location getPathLastPart(List<Location> path) {
        Location pathPart = null;
        if (path != null && !path.isEmpty()) {
            pathPart = path.get(path.size() - 1);
        }
        return pathPart;
    }


    /**
     * Only the exact string "/" counts; a null path throws NullPointerException.
     */
    public static boolean isRootPath(String path) {

        return path.equals("/");
    }

    /**
     * A non-null hostDepPath is joined to unPathStr with a slash before RestClient.buildPath. The
     * multi-argument URI constructor quotes illegal characters, and toASCIIString percent-encodes
     * non-ASCII ones as UTF-8, so a space becomes %20. Because a host is given, a path that isn't
     * absolute makes the constructor throw URISyntaxException.
     */
    public static String getEncodedUrlString(int httpPort, String diskId,
                                             String unPathStr, String hostDepPath,
                                             String query) throws URISyntaxException {
        String pathStr = (hostDepPath != null ? "/" + hostDepPath : "");
        URI pathURI = new URI("http", null, "127.0.0.1", httpPort,
                RestClient.buildPath(diskId, unPathStr + pathStr, ""),
                query, null);
        return pathURI.toASCIIString();
    }

    public static void exitApp(Context context) {

        ExitActivity.exitApplication(context);
    }
    public static void moveActivityToBackground(Activity activity) {
        // Passing true moves the whole task back even when this activity isn't its root.
        activity.moveTaskToBack(true);
    }
}
