/*
 * Sets up a full-screen screen holding a GridLayout inside a ScrollView, hands both to a
 * TileManager, configures it and then fills it with fourteen SimpleTile instances. The manager is
 * built and configured before addTiles receives the list, and every tile is inflated against the
 * same grid it will be shown in.
 */
package com.weldenor.gridlayouttiles;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.weldenor.gridlayouttiles.tile.SimpleTile;
import com.weldenor.gridlayouttiles.tileengine.Tile;
import com.weldenor.gridlayouttiles.tileengine.TileManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private TileManager manager;
    private ScrollView scroll;
    private GridLayout grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, which Android enforces by
        // throwing once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_layout);
        // These lookups only work after setContentView, since both views come from
        // activity_layout.
        grid = (GridLayout) findViewById(R.id.grid);
        scroll = (ScrollView) findViewById(R.id.scroll);
        /* first construct a manager object */
        manager = new TileManager(grid, scroll, true);
        // Two columns, a margin value of 6 passed with the window manager, and animations on are
        // all set before any tile is added.
        manager.setColumnNumber(2);
        manager.setTileMargins(getWindowManager(), 6);
        manager.setAnimations(true);
        // Eleven tiles use SMALL and three (tile4, tile7, tile9) use BIG; ids run tile1 to tile14
        // and the colors repeat in a cycle of seven.
        List<Tile> tiles = new ArrayList<Tile>();
        tiles.add(new SimpleTile("tile1", "SMALL Tile1",
                getResources().getColor(R.color.hulu_green), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile2", "Small Tile1",
                getResources().getColor(R.color.youtube_red), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile3", "Small Tile2",
                getResources().getColor(R.color.fox_blue), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile4", "Small Tile3",
                getResources().getColor(R.color.favourites_pink), SimpleTile.BIG, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile5", "SMALL Tile2",
                getResources().getColor(R.color.playlists_yellow), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile6", "Small Tile4",
                getResources().getColor(R.color.videos_violet), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile7", "Small Tile5",
                getResources().getColor(R.color.radio_brown), SimpleTile.BIG, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile8", "SMALL Tile3",
                getResources().getColor(R.color.hulu_green), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile9", "Small Tile6",
                getResources().getColor(R.color.youtube_red), SimpleTile.BIG, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile10", "Small Tile7",
                getResources().getColor(R.color.fox_blue), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile11", "Small Tile8",
                getResources().getColor(R.color.favourites_pink), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile12", "SMALL Tile4",
                getResources().getColor(R.color.playlists_yellow), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile13", "Small Tile9",
                getResources().getColor(R.color.videos_violet), SimpleTile.SMALL, grid, getLayoutInflater()));
        tiles.add(new SimpleTile("tile14", "Small Tile10",
                getResources().getColor(R.color.radio_brown), SimpleTile.SMALL, grid, getLayoutInflater()));
        // The whole list goes to the manager in one call, in the order built here.
        manager.addTiles(tiles);
    }

}
