/*
 * Drives a remote NAS link that the parent content controller holds, reacting to the device's
 * active-status and configuration callbacks. The constructor starts the link at once. Each time
 * the device becomes active, pending uploads for it resume, the root directory list is fetched and
 * DLNA is prepared. Availability needs both an active device and loaded root paths, and it decides
 * whether a connect attempt inits a new session or succeeds at once.
 */
package com.weldenor.aladdinmobile.controller;

import android.os.Handler;
import android.view.View;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.BaseActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.commoninterface.http.InternetBoxResponseListener;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

/**
 * Handles operations on remote NAS.
 *
 */
public class RemoteNASPairController extends DLNAContentController {
    private static final String TAG = "RemoteNASPairController";

    /**
     * Delay in ms between checks if device is active.
     */
    public static final long CHECK_DEVICE_ACTIVE_DELAY = 1000;

    /**
     * Timeout in ms for checking if device is active.
     */
    public static final long CHECK_DEVICE_ACTIVE_TIMEOUT = 120000;

    /**
     * Handler for checking if device is active.
     */
    private Handler checkDeviceActiveHandler = new Handler();

    /**
     * Constructor.
     *
     * @param app
     *            - Aladdin Application
     */
    public RemoteNASPairController(AladdinApplication app) {
        super(app);
        CrashlyticsLog.d(TAG, "created");
        // Runs after super(app) so that inherited state such as nasStopped is already set up.
        startNAS();
    }

    @Override
    public void disconnect(InternetBoxResponseListener callback) {
        CrashlyticsLog.d(TAG, "disconnect");
        logout();
        // Success is reported right after logout without waiting on anything, so callback must be
        // non-null.
        callback.handleSuccess();
    }

    @Override
    public boolean isPaired() {
        return deviceCount() > 0;
    }

    @Override
    public boolean isAvailable() {
        return isDeviceActive() && rootDirectoryPathsReady;
    }

    @Override
    protected void tryConnect() {
        // Once the NAS is stopped, connect attempts do nothing until startNAS runs again.
        if (!nasStopped) {
            if (app.isAuthorized()) {
                // If the device is already active with root paths loaded, the session init is
                // skipped.
                if (!isAvailable()) {
                    setConnecting(true);
                    CrashlyticsLog.d(TAG, "init using sessionId");
                    init(app.getSessionId());
                } else {
                    handleConnectSuccess();
                }
            } else {
                handleComunicationProblem();
            }
        }
    }

    @Override
    public void activeCallback(int status, int ldId) {
        CrashlyticsLog.d(TAG, "activeCallback: status=" + status + " ldId=" + ldId);
        // The device is looked up from ldId before the status is stored, so the broadcast and the
        // checks below see both values together.
        device = deviceWithId(ldId);
        deviceActiveStatus = status;
        app.sendDeviceStatusBroadcast("com.weldenor.aladdinmobile.activeStatus");
        if (isDeviceActive()) {
            CrashlyticsLog.d(TAG, "activeCallback device active");
            uploadController.checkUploadState(ldId);
            getRootDirectoryList();
            dlna.prepare();
        } else {
            CrashlyticsLog.d(TAG, "activeCallback device not active");
            // Clearing this makes isAvailable false until the next active callback reloads the
            // root list.
            rootDirectoryPathsReady = false;
        }
    }

    @Override
    public void configurationCallback(int status) {
        CrashlyticsLog.d(TAG, "configurationCallback: status=" + status);
        // Only status 1 counts as ready, and the root list is fetched only once a device is known.
        configurationReady = status == 1;
        if (configurationReady && device != null) {
            getRootDirectoryList();
        }
    }

    /**
     * Starts NAS.
     */
    public void startNAS() {
        if (nasStopped) {
            CrashlyticsLog.d(TAG, "startNAS");
            prepareRnas();
            connect(null);
        }
    }

    /**
     * Turns off music control visibility.
     *
     * @param baseActivity
     *            - base activity
     */
    public void setMusicControlVisibility(BaseActivity baseActivity) {
        View musicBar = baseActivity.getActivity().findViewById(R.id.music_bar);
        // The music bar may be absent from the activity's layout, in which case nothing changes.
        if (musicBar != null) {
            musicBar.setVisibility(View.GONE);
        }
    }
}
