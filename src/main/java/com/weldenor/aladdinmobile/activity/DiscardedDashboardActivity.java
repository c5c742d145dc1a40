/*
 * A dashboard screen whose tiles come from app.loadDiscardedDeviceTiles each time it is resumed
 * and are removed each time it is paused. The persistence hooks are left empty, so nothing about
 * these tiles is written back.
 */
package com.weldenor.aladdinmobile.activity;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.List;

import org.json.JSONArray;

/**
 * Shows the tiles of the devices the user discarded; their order is not saved.
 */
public class DiscardedDashboardActivity extends DashboardActivity {

    @Override
    protected int getToolbarTitleId() {
        return R.string.DiscardedDevices;
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadTiles();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Emptying the manager here means the next onResume starts again from no tiles.
        manager.removeAllTiles();
    }

    @Override
    protected JSONArray getTilesData(TileHelper helper) {
        return null;
    }

    @Override
    protected void saveTilesToPrefs(TileHelper helper) {
    }

    @Override
    protected List<Tile> loadTilesList() {
        return app.loadDiscardedDeviceTiles(this);
    }

    @Override
    protected void afterTilesRedraw() {
        super.afterTilesRedraw();
        // This is checked after every redraw, so the empty message follows the current tile count.
        if (manager.getTiles().isEmpty()) {
            setEmptyMessage(R.string.NoDiscardedDevices);
        } else {
            hideEmptyMessage();
        }
    }
}
