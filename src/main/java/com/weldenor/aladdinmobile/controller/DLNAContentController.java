/*
 * Adds DLNA media browsing to the remote NAS controller through a DLNA helper built with this
 * controller. dlnaReady and dlnaOff set a three-state readiness flag and broadcast the change.
 * While ready, a killable runnable refreshes the device paths once a minute on its own handler, as
 * long as the user is logged in and a device is present. Lookup methods return null or false when
 * no device is selected, and clearing device content resets both the flag and the helper's paths.
 */
package com.weldenor.aladdinmobile.controller;

import android.os.Handler;

import com.weldenor.aladdinmobile.activity.nas.SimpleEntryListActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.commoninterface.http.InternetBoxAsyncTask;
import com.weldenor.commoninterface.models.KillableRunnable;
import com.weldenor.commoninterface.models.Location;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.List;

public abstract class DLNAContentController extends RemoteNASController {

    private static final String TAG = "DLNAContentController";

    private Handler dlnaHandler = new Handler();

    protected DLNA dlna;

    /**
     * Reposts itself one minute after each refresh. Once logged out or with no device, it skips
     * both the refresh and the repost, which ends the cycle until startDLNAPathsCheck is called
     * again.
     */
    class DLNAPathsUpdater extends KillableRunnable {

        @Override
        protected void doWork() {
            if (isLoggedIn() && device != null) {

                dlna.refreshDLNADevicePaths();

                dlnaHandler.postDelayed(this, 60 * 1000);
            }
        }
    };
    private DLNAPathsUpdater dlnaPathsUpdater = new DLNAPathsUpdater();

    /**
     * Boxed so it can be null: null means unknown (after clearDeviceContent), true after
     * dlnaReady, false after dlnaOff.
     */
    private Boolean dlnaPathsReady;

    public DLNAContentController(AladdinApplication app) {
        super(app);
        this.dlna = new DLNA(app, this);
    }

    @Override
    protected void clearDeviceContent() {
        super.clearDeviceContent();
        dlnaPathsReady = null;
        dlna.clearDevicePaths();
    }

    public void stopDLNAPathsCheck() {
        dlnaPathsUpdater.kill();
    }

    /**
     * Any pending post of the updater is removed from dlnaHandler first, and the next refresh is
     * scheduled one minute out rather than immediately.
     */
    public void startDLNAPathsCheck() {
        stopDLNAPathsCheck();
        dlnaHandler.removeCallbacks(dlnaPathsUpdater);
        dlnaPathsUpdater.resetAndRun(dlnaHandler, 60 * 1000);
    }

    public Boolean getDlnaPathsStatus() {
        return dlnaPathsReady;
    }

    public void dlnaReady() {
        CrashlyticsLog.d(TAG, "DLNA ready");
        dlnaPathsReady = true;
        // Ready paths are checked for changes every minute, until dlnaOff or the device goes.
        startDLNAPathsCheck();
        app.sendDeviceStatusBroadcast("com.weldenor.aladdinmobile.dlnaPathsReady");
    }

    public void dlnaOff() {
        CrashlyticsLog.d(TAG, "DLNA off");
        dlnaPathsReady = false;
        // Dropping the pending post stops the one-minute refresh cycle while DLNA is off.
        dlnaHandler.removeCallbacks(dlnaPathsUpdater);
        app.sendDeviceStatusBroadcast("com.weldenor.aladdinmobile.dlnaOff");
    }

    /**
     * Returns null when no device is selected; otherwise returns the task the helper creates.
     */
    public InternetBoxAsyncTask getDLNAEntries(SimpleEntryListActivity handler, DLNA.MediaType type,
                                               DLNA.ViewType viewType, String order, boolean addToCurrentLocation, boolean refresh) {
        InternetBoxAsyncTask task = null;
        if (device != null) {
            task = dlna.getEntries(handler, type, viewType, order, addToCurrentLocation, refresh);
        }
        return task;
    }

    public InternetBoxAsyncTask getDLNAEntries(SimpleEntryListActivity handler, Location location,
                                               String order, boolean addToCurrentLocation, boolean refresh) {
        InternetBoxAsyncTask task = null;
        if (device != null) {
            task = dlna.getEntries(handler, location, order, addToCurrentLocation, refresh);
        }
        return task;
    }

    /**
     * Same lookup with stream defaulting to false.
     */
    public String getDLNAReourcePath(String id, String path, String parentId) {
        return getDLNAReourcePath(id, path, parentId, false);
    }

    public String getDLNAReourcePath(String id, String path, String parentId, boolean stream) {
        String resourcePath = null;

        if (device != null) {
            resourcePath = dlna.getResourcePath(id, path, parentId, stream);
        }

        return resourcePath;
    }

    public boolean isDLNAReady(DLNA.MediaType type, DLNA.ViewType viewType) {
        boolean result = false;

        if (device != null) {
            result = dlna.isReady(type, viewType);
        }

        return result;
    }

    public String getDLNAPath(DLNA.MediaType type, DLNA.ViewType viewType) {
        return dlna.getPath(device.getCameraId(), type, viewType);
    }

    /**
     * Uses the last location in the list. It returns null for a null or empty list, and when that
     * location's path is "/" or empty. Example: a list ending at a location with path "/Music"
     * returns that location's dir, while one ending at "/" returns null.
     */
    public String getCurrentDLNADir(List<Location> currentPath) {
        String dir = null;
        if (currentPath != null && !currentPath.isEmpty()) {
            Location currentLocation = currentPath.get(currentPath.size() - 1);
            String path = currentPath.get(currentPath.size() - 1).getPath();
            if (!path.equals("/") && !path.equals("")) {
                dir = currentLocation.getDir();
            }
        }
        return dir;
    }

    /**
     * Applies the same rule to the inherited currentLocation list.
     */
    public String getCurrentDLNADir() {
        return getCurrentDLNADir(currentLocation);
    }

}
