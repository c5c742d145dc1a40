/*
 * Specialises the shared dashboard for scenes. It supplies the scene tile list, reads and saves it
 * through the scene-specific TileHelper methods, and turns the toolbar's add icon into a shortcut
 * to AddSceneActivity. Tiles load once during onCreate, and an event is broadcast when the screen
 * is destroyed.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.List;

import org.json.JSONArray;

public class SceneDashboardActivity extends DashboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarWithAddIcon(getString(R.string.Scenes));
        add_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SceneDashboardActivity.this, AddSceneActivity.class);
                // NEW_TASK is added because the flag is set on every launch from this icon.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // Loads the tiles at once instead of waiting for a scenes-loaded notification.
        scenesLoaded();
        setDashboardDescription(R.string.SceneDescription);
    }

    /**
     * Device updates are ignored here; this dashboard shows only scenes.
     */
    @Override
    protected void deviceLoaded(Bundle params) {
    }

    protected void deviceLoaded() {

    }

    @Override
    protected void scenesLoaded() {
        super.reloadTiles();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent after the superclass teardown, so listeners learn the scenes screen has gone only
        // once it is fully destroyed.
        AladdinEventBus.send(EventConstants.ACTIVITY_DESTROYED_SCENES);
    }

    @Override
    protected void saveTilesToPrefs(TileHelper tileHelper)
    {
        tileHelper.saveScenesDashboardTilesToPrefs(manager.getTiles());
    }

    @Override
    protected JSONArray getTilesData(TileHelper tileHelper)
    {
        return tileHelper.getScenesDashboardData();
    }

    @Override
    protected List<Tile> loadTilesList()
    {
        return app.loadSceneTiles(this);
    }
}
