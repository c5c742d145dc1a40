/*
 * Wraps the RemoteNAS singleton for controllers that work with remote NAS devices. The constructor
 * registers three library callbacks that forward activation, configuration and folder-move results
 * to abstract hooks each subclass implements. Every other public method fetches the singleton anew
 * and passes its arguments straight through, so this class keeps no NAS state of its own.
 */
package com.weldenor.aladdinmobile.controller;

import android.content.Context;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.commonclient.RemoteNAS;
import com.weldenor.commonclient.model.Device;

public abstract class BasicRemoteNASController extends Controller {

    private static final String TAG = "BasicRemoteNASController";

    public BasicRemoteNASController(AladdinApplication app) {
        super(app);
        // Runs after the Controller and BasicController constructors, so app and appDataManager
        // are already set when the callbacks are registered.
        initRemoteNAS(app);
    }

    private void initRemoteNAS(Context context) {
        RemoteNAS remoteNAS = getRemoteNAS();

        // Each anonymous callback only relays its arguments, so the subclass hook sees exactly the
        // status values and device id the library reports.
        remoteNAS.setActiveCallback(new RemoteNAS.ActiveCallback() {
            @Override
            public void call(int status, int lanDeviceId) {
                activeCallback(status, lanDeviceId);
            }
        });

        remoteNAS.setConfigurationCallback(new RemoteNAS.ConfigurationCallback() {
            @Override
            public void call(int status) {
                configurationCallback(status);
            }
        });

        remoteNAS.setMoveFolderCallback(new RemoteNAS.MoveFolderCallback() {
            @Override
            public void call(boolean status) {
                moveFolderCallback(status);
            }
        });
    }

    private RemoteNAS getRemoteNAS() {
        return RemoteNAS.getInstance();
    }

    /**
     * Storage path, SD path and maximum disk space are forwarded unchanged, with no checks in this
     * class.
     */
    public void setupRnas(String storagePath, String sdPath, long maxDiskSpace) {
        getRemoteNAS().setupRnas(storagePath, sdPath, maxDiskSpace);
    }

    public void setCacheMaxDiskSpace(long space) {
        getRemoteNAS().setCacheMaxDiskSpace(space);
    }

    public int getUploadBlockSize(int type) {
        return getRemoteNAS().getUploadBlockSize(type);
    }

    public boolean isLocalTunnelType(int type) {
        return getRemoteNAS().isLocalTunnelType(type);
    }

    public boolean isSupportSortingByDate(int type) {
        return getRemoteNAS().isSupportSortingByDate(type);
    }

    public void moveFolder(int type, String srcFolder, String dstFolder) {
        getRemoteNAS().moveFolder(type, srcFolder, dstFolder);
    }

    /**
     * These hooks run on whichever thread the library invokes the callbacks from, since no handler
     * or runOnUiThread is used on the way.
     */
    protected abstract void activeCallback(int status, int lanDeviceId);
    protected abstract void configurationCallback(int status);
    protected abstract void moveFolderCallback(boolean status);

    public int deviceCount() {
        return getRemoteNAS().deviceCount();
    }

    public Device deviceAtIndex(int index) {
        return getRemoteNAS().deviceAtIndex(index);
    }

    public Device deviceWithId(int cameraId) {
        return getRemoteNAS().deviceWithId(cameraId);
    }

    public void showActivationCode() {
        getRemoteNAS().showActivationCode();
    }

    public void init(String sessionId) {
        getRemoteNAS().init(sessionId);
    }

    public void addDevice(String macAddress) {
        getRemoteNAS().addDevice(macAddress);
    }

    public void removeDevice(int nasId) {
        getRemoteNAS().removeDevice(nasId);
    }

    public void unshareDevice(int nasId, String email) {
        getRemoteNAS().unshareDevice(nasId, email);
    }

    public void refreshDeviceList() {
        getRemoteNAS().refreshDeviceList();
    }

    public void stop() {
        getRemoteNAS().stop();
    }
}
