/*
 * Media library dashboard. Its tiles come only from the factory's media menu set, and its layout
 * data is read from and written to the media-dashboard slots of TileHelper. Tiles are reloaded
 * right after the toolbar title is set.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.List;

import org.json.JSONArray;

public class MediaMenuActivity extends DashboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbar(R.string.MediaLibrary);
        reloadTiles();
    }

    @Override
    protected void saveTilesToPrefs(TileHelper helper) {
        helper.saveMediaDashboardTilesToPrefs(manager.getTiles());
    }

    @Override
    protected JSONArray getTilesData(TileHelper helper) {
        return helper.getMediaDashboardData();
    }

    @Override
    protected List<Tile> loadTilesList() {
        return factory.setMediaMenuTiles(this);
    }

}
