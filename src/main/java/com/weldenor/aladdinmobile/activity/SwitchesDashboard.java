/*
 * Dashboard that shows only switch tiles. The tiles come from a copy of the app's device tile
 * list, and its layout is stored and read through TileHelper's switch-dashboard entries. Tiles are
 * rebuilt on every resume and removed on every pause. After each redraw an empty-state message is
 * shown when no switch tile remains. The screen is not kept in history.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.view.View;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.tile.BasicTile;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.aladdinmobile.tile.TileType;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SwitchesDashboard extends DashboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
    }

    @Override
    protected boolean shouldAddTile(Tile tile, boolean shouldCheck) {
        // Filters by tile type; the tile is cast to BasicTile before its type is read.
        return TileType.SWITCH.equals((((BasicTile) tile).getType()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadTiles();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing all tiles on pause pairs with reloadTiles in onResume, so each visit starts
        // from a fresh load.
        manager.removeAllTiles();
    }

    @Override
    protected void saveTilesToPrefs(TileHelper helper) {
        helper.saveSwitchDashboardTilesToPrefs(manager.getTiles());
    }

    @Override
    protected JSONArray getTilesData(TileHelper helper) {
        return helper.getSwitchDashboardData();
    }

    @Override
    protected List<Tile> loadTilesList() {
        List<Tile> deviceTiles = app.getDeviceTiles();
        // A copy is returned so the dashboard can change its list without touching the app's list;
        // a null source gives an empty list.
        return deviceTiles != null ? new ArrayList<>(deviceTiles) : new ArrayList<Tile>();
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.Switches;
    }

    @Override
    protected void afterTilesRedraw() {
        super.afterTilesRedraw();
        // Zero tiles after a redraw, for example when no device is a switch, shows the no-switches
        // message.
        if (manager.getTiles().size() == 0) {
            setEmptyMessage(R.string.NotificationNoSwitchesTitle);
        } else {
            hideEmptyMessage();
        }
    }

    @Override
    protected boolean shouldKeepInHistory() {
        return false;
    }
}
