/*
 * Home dashboard. Its tile list is built from the app's device tiles, the factory's main, media
 * and connected-home menus, and the app's scene tiles. The base class filters them through
 * shouldAddTile, and the final set is saved both to the app as home tiles and to preferences. A
 * header progress bar is shown, with some menu items disabled, from creation until the first
 * redraw starts. Media events trigger either a full refresh or an update of the single
 * media-control tile, and back moves the task to the background unless onBack consumes it.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.tile.BasicDeviceTile;
import com.weldenor.aladdinmobile.tile.BasicTile;
import com.weldenor.aladdinmobile.tile.MediaTile;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.aladdinmobile.tile.TileType;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MainMenuActivity extends AbstractDeviceDashboardActivity {

    private LinearLayout llHeaderProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress header and the disabled menu items stay in place until beforeTilesRedraw
        // clears them.
        llHeaderProgress = (LinearLayout) findViewById(R.id.llHeaderProgress);
        disableMenuElements(DISABLED_LEFT_MENU_ITMES_FOR_LOADING);
        setToolbar(R.string.AppName);
        setSupportActionBar(toolbar);
        back_iv.setVisibility(View.GONE);
        llHeaderProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!redirect) {
            app.setInsideApp(true);

        }
    }

    @Override
    protected void saveTilesToPrefs(TileHelper tileHelper) {
        // The same list goes to the app as its home tiles and to preferences, so both stay in step
        // after each save.
        final List<Tile> tiles = manager.getTiles();
        app.setHomeTiles(tiles);
        tileHelper.saveMainDashboardTilesToPrefs(tiles);
    }

    @Override
    protected JSONArray getTilesData(TileHelper tileHelper) {
        return tileHelper.getMainDashboardData();
    }

    @Override
    protected void beforeTilesRedraw() {
        llHeaderProgress.setVisibility(View.GONE);
        enableMenuElements();
    }

    /**
     * Applies the themed background and foreground colours to every device tile the app holds. It
     * returns only BasicDeviceTile instances that the manager does not already show. Every tile is
     * cast to BasicTile, and two TileHelper objects are built per tile to look up the theme.
     */
    private List<Tile> initDeviceTiles() {
        List<Tile> deviceTiles = new ArrayList<>();

        if (app.getDeviceTiles() != null) {
            for (Tile tile : app.getDeviceTiles()) {
                int backgroundColor = new TileHelper(this).getTileTheme(tile.getId()).getBackgroundColor();
                BasicTile bTile = (BasicTile)tile;
                bTile.setBackgroundColor(backgroundColor);
                int foregroundColor = new TileHelper(this).getTileTheme(tile.getId()).getForegroundColor();
                bTile.setForegroundColor(foregroundColor);
                // The contains check keeps a reload from adding a device tile that is already on
                // the dashboard.
                if (!manager.getTiles().contains(tile) && (tile instanceof BasicDeviceTile)) {
                    deviceTiles.add(bTile);
                }
            }
        }

        return deviceTiles;
    }

    /**
     * Decides visibility in order. A device tile, when checks apply, is shown only if it is a
     * MEDIA, TOTALPOWER or LOCATION type whose device dashboard equals "main" in any case, so a
     * LOCATION tile with dashboard "Main" is shown and other device types are hidden. Otherwise a
     * MediaTile follows its enabled state. Any other tile is shown when checks are ignored or it
     * is a main-dashboard link.
     */
    @Override
    protected boolean shouldAddTile(Tile tile, boolean ignoreTilesCheck) {
        boolean showTile = false;
        if (tile instanceof BasicDeviceTile && !ignoreTilesCheck) {
            BasicDeviceTile bTile = (BasicDeviceTile) tile;
            TileType type = bTile.getType();
            if (TileType.MEDIA.equals(type) || TileType.TOTALPOWER.equals(type) || TileType.LOCATION.equals(type)) {
                showTile = bTile.getDevice().getDashboard().equalsIgnoreCase("main");
            }
        } else if (tile instanceof  MediaTile) {
            showTile = ((MediaTile) tile).isEnabled();
        } else if (ignoreTilesCheck || ((BasicTile) tile).isMainDashboardLink()) {
            showTile = true;
        }

        return showTile;
    }

    @Override
    public void onBackPressed() {
        if (!onBack()) {
            BaseNavigationUtils.moveActivityToBackground(this);
        }
    }

    @Override
    protected List<Tile> loadTilesList() {
        app.createCameraTiles();
        List<Tile> loadedTiles = new ArrayList<>();
        loadedTiles.addAll(initDeviceTiles());
        loadedTiles.addAll(factory.setMainMenuTiles(this));
        loadedTiles.addAll(factory.setMediaMenuTiles(this));
        loadedTiles.addAll(factory.setConnectedHomeTiles(this));
        loadedTiles.addAll(app.loadSceneTiles(this));
        return loadedTiles;
    }

    @Override
    protected void afterTilesRedraw() {
        super.afterTilesRedraw();
        // Schedule data is requested only after the tiles have been drawn.
        app.getSchedule();
        }

    @Override
        public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
            super.onEvent(eventId, params, isBroadcasted);

        // 71: scene state changed, 70: media control state changed
        if (eventId == EventConstants.UPDATE_MEDIA_PLAYER_STATE) {
            // A player-state change redraws all tiles, while play/pause touches only the
            // media-control tile.
            refreshTiles();
        } else if (eventId == EventConstants.MEDIA_PLAY_PAUSE) {
            refreshMediaControlTile();
        }
    }

    private void refreshMediaControlTile() {
        // Looks the tile up by its fixed id. It is null when that tile is not on this dashboard,
        // and then nothing is updated.
        MediaTile tile = (MediaTile) getTileById("QBee-Media-Control", manager.getTiles());
        if (tile != null) {
          tile.updateStatus();
        }
    }

}
