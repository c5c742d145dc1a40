package com.weldenor.aladdinmobile.activity;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.enums.DashboardMode;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.List;

import org.json.JSONArray;

/**
 * The connected-home dashboard: device and camera tiles plus the Events, Scheduler and Scenes
 * tiles. Started with the extra CAMERA = DashboardMode.CAMERA it shows the cameras only.
 */
public class DeviceDashboardActivity extends AbstractDeviceDashboardActivity {

    /**
     * Read from the intent, since the title is needed before DashboardActivity sets mode.
     */
    private boolean isCameraMode() {
        return getIntent().getIntExtra("CAMERA", DashboardMode.DEFAULT.getValue()) == DashboardMode.CAMERA.getValue();
    }

    @Override
    protected int getToolbarTitleId() {
        return isCameraMode() ? R.string.Cameras : R.string.ConnectedHome;
    }

    @Override
    protected JSONArray getTilesData(TileHelper helper) {
        return helper.getDeviceDashboardData();
    }

    /**
     * The cameras view shares the saved order with the full dashboard, so it does not overwrite it
     * with its filtered list.
     */
    @Override
    protected void saveTilesToPrefs(TileHelper helper) {
        if (!isCameraMode()) {
            helper.saveDeviceDashboardTilesToPrefs(manager.getTiles());
        }
    }

    @Override
    protected List<Tile> loadTilesList() {
        List<Tile> tiles = super.loadTilesList();
        if (!isCameraMode()) {
            // The Events, Scheduler and Scenes tiles are added only on the full dashboard, after
            // the tiles from super.
            tiles.addAll(factory.setConnectedHomeTiles(this));
        }
        return tiles;
    }

    @Override
    protected void afterTilesRedraw() {
        super.afterTilesRedraw();
        // The empty message names cameras or devices to match the mode.
        if (manager.getTiles().isEmpty()) {
            setEmptyMessage(isCameraMode() ? R.string.NotificationNoCamerasTitle : R.string.NotificationNoDevicesTitle);
        } else {
            hideEmptyMessage();
        }
    }
}
