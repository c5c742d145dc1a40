/*
 * Owns the app's binding to the media player service and publishes the bound instance through a
 * static field that receivers read without a connector reference. startMediaPlayerService binds
 * and starts the service. The instance appears only once onServiceConnected runs, which
 * initialises it, restores the shuffle flag and broadcasts a ready action. stopMediaPlayerService
 * saves shuffle, unbinds, stops and clears the field, so shuffle survives a stop/start cycle.
 */
package com.weldenor.aladdinmobile.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

public class MediaPlayerServiceConnector implements ServiceConnection {
    private static final String TAG = "MediaPlayerServiceConnector";
    /**
     * Static so the broadcast receivers can reach it; null before the first connection and after
     * stopMediaPlayerService.
     */
    private static MediaPlayerService mediaPlayerService;
    private AladdinApplication app;
    /**
     * Shuffle setting carried across a restart: captured from the service on stop and pushed to
     * the new instance on connect; false until the first stop.
     */
    private boolean mediaPlayerShuffle;
    private boolean mediaPlayerServiceIsBound;

    public MediaPlayerServiceConnector(AladdinApplication app) {
        this.app = app;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        CrashlyticsLog.d(TAG, "mediaPlayerService connected");
        mediaPlayerService = ((MediaPlayerService.ServiceBinder) service).getService();
        mediaPlayerService.init(app);
        mediaPlayerService.setShuffle(mediaPlayerShuffle);
        // Sent last, after init and setShuffle, so listeners of the ready broadcast see a
        // configured service.
        app.sendBroadcast("com.weldenor.aladdinmobile.mediaPlayerServiceReady");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        CrashlyticsLog.d(TAG, "mediaPlayerService disconnected");
    }

    private void doBindService() {
        CrashlyticsLog.d(TAG, "mediaPlayerService binded");
        app.bindService(new Intent(app, app.getMediaPlayerServiceClass()), this, Context.BIND_AUTO_CREATE);
        // The flag lets doUnbindService skip unbindService when no bind was made, since Android
        // throws for unbinding a connection that was never bound.
        mediaPlayerServiceIsBound = true;
    }

    private void doUnbindService() {
        if (mediaPlayerServiceIsBound) {
            CrashlyticsLog.d(TAG, "mediaPlayerService unbinded");
            // Detach our existing connection.
            app.unbindService(this);
            mediaPlayerServiceIsBound = false;
        }
    }

    public synchronized void startMediaPlayerService() {
        CrashlyticsLog.d(TAG, "mediaPlayerService try to start");
        if (mediaPlayerService == null) {
            CrashlyticsLog.d(TAG, "mediaPlayerService start");
            doBindService();
            app.startService(new Intent(app, app.getMediaPlayerServiceClass()));
        }
    }

    public synchronized void stopMediaPlayerService() {
        if (mediaPlayerService != null) {
            CrashlyticsLog.d(TAG, "mediaPlayerService stop");
            // Read before the service reference is cleared at the end of this block.
            mediaPlayerShuffle = mediaPlayerService.isShuffle();
            doUnbindService();
            app.stopService(new Intent(app, app.getMediaPlayerServiceClass()));
            mediaPlayerService = null;
        }
    }

    public static MediaPlayerService getMediaPlayerService() {
        return mediaPlayerService;
    }

    public boolean isMusicPlaying() {
        return mediaPlayerService != null && mediaPlayerService.isPlaying();
    }

    public void pauseMusicPlaying() {
        if (mediaPlayerService != null) {
            mediaPlayerService.pause();
        }
    }

    public void resumeMusicPlaying() {
        if (mediaPlayerService != null) {
            mediaPlayerService.start();
        }
    }

    public static boolean isPlaying() {
        return mediaPlayerService != null && mediaPlayerService.isPlaying();
    }
}
