/*
 * Base for dashboards of device tiles, keeping camera tiles in step with the activity lifecycle
 * and with camera broadcasts. Tiles are reloaded in onStart and removed in onStop. Each onResume
 * starts streaming, creates renderers, registers the broadcast receiver and refreshes tile status;
 * onPause destroys the previews and unregisters the receiver. Broadcasts carrying a camera id
 * update matching camera tiles, either their image or their status. In Cameras mode, turning to
 * landscape opens a camera view.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.weldenor.aladdinmobile.application.Prefs;
import com.weldenor.aladdinmobile.enums.DashboardMode;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.aladdinmobile.tile.BasicTile;
import com.weldenor.aladdinmobile.tile.CameraTile;
import com.weldenor.aladdinmobile.tile.TileType;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.commoninterface.utils.CrashlyticsLog;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDeviceDashboardActivity extends DashboardActivity {
    private static final String TAG = "AbstractDeviceDashboardActivity";

    @Override
    protected void afterTilesRedraw() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Cameras dashboard follows the device's rotation (see onConfigurationChanged).
        forceOrientationChangeForActivity = getIntent().getIntExtra("CAMERA", DashboardMode.DEFAULT.getValue()) == DashboardMode.CAMERA.getValue();
        Log.d(TAG, "reloadTiles onCreate " + this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passing -1 marks every camera as not streaming and refreshes each camera tile's status
        // before any camera view is opened.
        setCameraStreamingEnable(-1, false);
        // Turned to landscape, the Cameras dashboard opens the camera view: the first camera full
        // screen, or the grid once the user has chosen it there.
        if (forceOrientationChangeForActivity && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !app.getCameras().isEmpty()) {
            if (new Prefs(this).isFullscreenDefault()) openFirstCameraFullScreen();
            else startActivity(new Intent(this, CameraGridActivity.class));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.changeMuteAll(true);

        // Tiles are reloaded only once the app holds a device tile list; without one, the manager
        // keeps whatever it had, which after onStop is nothing.
        if (app.getDeviceTiles() != null) {
            Log.d(TAG, "reloadTiles onStart " + this);
            reloadTiles();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "reloadTiles onResume " + this);
        super.onResume();
        // Same order as refreshTiles: streaming starts first, then renderers are created, both
        // acting only on tiles of type CAMERA.
        startVideoStreaming();
        createRenderers();
        // Guarded by a flag, so repeated onResume calls without an onPause in between register the
        // receiver only once.
        registerCameraStatusBroadcastReceiver();
        updateTilesStatus();
    }

    /**
     * Casts every tile to BasicTile, so the manager must hold only BasicTile instances, and
     * getTiles must not return null here.
     */
    public void updateTilesStatus() {
        List<Tile> tiles = manager.getTiles();
        for (Tile tile : tiles) {
            BasicTile bTile = (BasicTile) tile;
            bTile.updateStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "reloadTiles onPause destroyRenderers " + this);
        // Undoes onResume: camera previews are destroyed and the receiver is unregistered, so no
        // broadcasts reach the tiles while paused.
        destroyRenderers();
        unregisterCameraStatusBroadcastReceiver();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "reloadTiles onStop removeTiles " + this);
        // Tiles are dropped before super.onStop; onStart reloads them when the activity becomes
        // visible again.
        manager.removeAllTiles();
        super.onStop();
    }

    @Override
    protected void refreshTiles() {
        Log.d(TAG, "reloadTiles refresh " + this);
        reloadTiles();
        startVideoStreaming();
        createRenderers();
    }


    /**
     * Pairs registration with unregistration across onResume and onPause. Unregistering a receiver
     * that was never registered throws, so unregister checks this flag.
     */
    private boolean registeredCameraStatusBroadcastReceiver = false;

    private void registerCameraStatusBroadcastReceiver() {
        // In local mode nothing is registered and no status check starts, so these camera
        // broadcasts are not handled there.
        if (!registeredCameraStatusBroadcastReceiver && !app.isLocalMode()) {
            registeredCameraStatusBroadcastReceiver = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(Broadcasts.RECORDING_BROADCAST_ACTION);
            filter.addAction(Broadcasts.ILLUMINATION_BROADCAST_ACTION);
            filter.addAction("com.weldenor.aladdinmobile.nextFrame");
            filter.addAction("com.weldenor.aladdinmobile.cameraStatus");
            filter.addAction("com.weldenor.aladdinmobile.cameraPrivacy");
            this.registerReceiver(cameraStatusBroadcastReceiver, filter);

            // Started once each time the receiver gets registered, which is on each onResume
            // outside local mode.
            app.startCameraStatusCheck();
        }

    }

    private void unregisterCameraStatusBroadcastReceiver() {
        if (registeredCameraStatusBroadcastReceiver) {
            registeredCameraStatusBroadcastReceiver = false;
            this.unregisterReceiver(cameraStatusBroadcastReceiver);
        }
    }

    /**
     * Routes camera broadcasts by action. Status changes run connectionStatusChange, privacy
     * changes redraw the tile image, recording changes refresh tile status, and a next frame marks
     * that camera as streaming.
     */
    private BroadcastReceiver cameraStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to -1 when the extra is missing. For a nextFrame broadcast, -1 would then
            // mark every camera as streaming.
            int cameraId = intent.getIntExtra("cameraId", -1);
            CrashlyticsLog.d(TAG, "Video broadcast " + action);

            if (action.equals("com.weldenor.aladdinmobile.cameraStatus")) {
                if (canHandleBroadcastFor(cameraId)) {
                    connectionStatusChange(cameraId);
                }
            } else if (action.equals("com.weldenor.aladdinmobile.cameraPrivacy")) {
                if (canHandleBroadcastFor(cameraId)) {
                    updateCameraTiles(cameraId, true);
                }
            } else if (action.equals(Broadcasts.RECORDING_BROADCAST_ACTION)) {
                if (canHandleBroadcastFor(cameraId)) {
                    updateCameraTiles(cameraId, false);
                }
            } else if (action.equals(Broadcasts.ILLUMINATION_BROADCAST_ACTION)) {
            } else if (action.equals("com.weldenor.aladdinmobile.nextFrame")) {
                if (canHandleBroadcastFor(cameraId)) {
                    if (!app.isLocalMode()) {
                    }
                }
                setCameraStreamingEnable(cameraId, true);
            }

        }
    };

    private boolean canHandleBroadcastFor(int cameraId) {
        return true;
    }

    /**
     * Calls changeMuteAll(true) and then redraws the image of the camera's tiles.
     */
    private void connectionStatusChange(int cameraId) {
        app.changeMuteAll(true);
        updateCameraTiles(cameraId, true);
    }

    /**
     * Sets the streaming flag on the camera with this id, or on all cameras for -1, and refreshes
     * each affected tile's status. Example: with cameras 3 and 5, -1 updates tiles 3 and 5, while
     * 5 updates only tile 5.
     */
    private void setCameraStreamingEnable(int cameraId, boolean cameraStreamingActive) {
        CrashlyticsLog.d(TAG, "Video setCameraStreamingEnable " + cameraId);
        List<CommonCamera> camerasList = app.getCameras();
        if (camerasList != null) {
            for (int i = 0; i < camerasList.size(); i++) {
                CommonCamera tmpCamera = camerasList.get(i);
                if (tmpCamera.getCameraId() == cameraId || cameraId == -1) {
                    tmpCamera.setStreaming(cameraStreamingActive);
                    // With -1, each camera's own id is passed, because updateCameraTiles matches
                    // tiles by exact id.
                    updateCameraTiles((cameraId == -1) ? tmpCamera.getCameraId() : cameraId, false);
                }
            }
        }
    }

    /**
     * Finds camera tiles with this id. true redraws the tile image and false refreshes its status.
     * Each tile must be a BasicTile, and each CAMERA one a CameraTile, or the casts fail.
     */
    private void updateCameraTiles(int cameraId, boolean updateImageView) {
        List<Tile> tiles = manager.getTiles();
        if (tiles != null) {
            for (Tile tile : tiles) {
                if (TileType.CAMERA.equals(((BasicTile) tile).getType())) {
                    if (((CameraTile) tile).getCameraId() == cameraId) {
                        if (updateImageView) {
                            ((CameraTile) tile).updateImageView(cameraId);
                        } else {
                            ((CameraTile) tile).updateStatus();
                        }
                    }
                }
            }
        }
    }

    //--------------------------TILES-------------------------------------

    @Override
    protected List<Tile> loadTilesList() {
        // Camera tiles are created on the app first. A copy of the device tile list is then
        // returned, so the manager and the app hold separate lists.
        app.createCameraTiles();
        return new ArrayList<>(app.getDeviceTiles());
    }

    /**
     * Starts streaming on each camera tile; other tile types are skipped.
     */
    private void startVideoStreaming() {
        List<Tile> tiles = manager.getTiles();
        if (tiles != null) {
            Log.d(TAG, "reloadTiles createRenderers " + this);
            for (Tile tile : tiles) {
                if (TileType.CAMERA.equals(((BasicTile) tile).getType()))
                    ((CameraTile) tile).startVideoStreaming();
            }
        }
    }

    /**
     * Gives each camera tile a renderer bound to this activity; destroyRenderers undoes this in
     * onPause.
     */
    private void createRenderers() {
        List<Tile> tiles = manager.getTiles();
        if (tiles != null) {
            Log.d(TAG, "reloadTiles startRenderers " + this);
            for (Tile tile : tiles) {
                if (TileType.CAMERA.equals(((BasicTile) tile).getType()))
                    ((CameraTile) tile).createRenderer(this);
            }
        }
    }

    /**
     * Destroys each camera tile's preview; other tile types are untouched.
     */
    private void destroyRenderers() {
        List<Tile> tiles = manager.getTiles();
        if (tiles != null) {
            for (Tile tile : tiles) {
                if (TileType.CAMERA.equals(((BasicTile) tile).getType()))
                    ((CameraTile) tile).destroyPreview();
            }
        }
    }
}
