/*
 * Shows a dashboard of the capability tiles for one device, whose id arrives in the
 * "currentDeviceId" extra. loadTilesList filters the app's capability tiles to that device, and
 * getTileTitle finds the device name for the toolbar. On tablets, onConfigurationChanged resizes
 * the loaded tiles for the orientation and redraws the grid in two columns, and onResume reruns
 * that step with the current configuration. Saving tiles and supplying tile data do nothing here.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.tile.BasicDeviceTile;
import com.weldenor.aladdinmobile.tile.BasicTile;
import com.weldenor.aladdinmobile.tile.GraphTile;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GraphsDashboardActivity extends AbstractDeviceDashboardActivity {
	public final static String currentDeviceIdString = "currentDeviceId";
	private String currentDeviceId;
	protected List<Tile> tileList;
	
	/**
	 * Reports whether any capability tile belongs to the device; a null app, or no devices loaded
	 * yet, gives false.
	 */
	public static boolean hasTiles(String deviceId, AladdinApplication app) {
		
		if(app != null && app.getDeviceCapabilityTiles() != null){
			List<Tile> tiles = app.getDeviceCapabilityTiles();
			boolean result = false;
			for(Tile tile : tiles) {
				if(tile instanceof BasicDeviceTile) {
					BasicDeviceTile devTile = (BasicDeviceTile)tile;
					
					Device tmpDevice = devTile.getDevice();
					
					if(tmpDevice.getID().equals(deviceId)) {
						result = true;
						break;
					}
				}
			}
			
			return result;
		}else{
			return false;
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// currentDeviceId must be set before getTileTitle runs, since the title is found by
		// matching it.
		currentDeviceId = getIntent().getStringExtra(currentDeviceIdString);
		app = (AladdinApplication) getApplication();
		setToolbar(getTileTitle());
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applies the current orientation's tile sizes on every resume, not only on rotation.
		onConfigurationChanged(getResources().getConfiguration());
	}

	
	@Override
	protected void saveTilesToPrefs(TileHelper helper) {
		
	}

	@Override
	protected JSONArray getTilesData(TileHelper helper) {
		return null;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(isTabletDevice()) {
			if(tileList != null) {
				for(int i = 0; i < tileList.size(); i++) {
					// Every loaded tile is cast to GraphTile; landscape gets HORIZONTAL_BIG and
					// portrait gets BIG.
					GraphTile gTile = (GraphTile)tileList.get(i);
		            
		            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		            	gTile.setSize(BasicTile.HORIZONTAL_BIG);
		            } else {
		            	gTile.setSize(BasicTile.BIG);
		            }
				}
				// Views are removed and redrawn so the new sizes and the two-column layout take
				// effect.
				grid.removeAllViews();
				manager.setColumnNumber(2);
				manager.setTileMargins(getWindowManager(), 6);
				manager.redrawViews();
			}
		}
    }

	@Override
	protected List<Tile> loadTilesList() {
		// Keeps the filtered list in tileList for onConfigurationChanged; tiles without a device
		// or device id are skipped.
		tileList = new ArrayList<Tile>();

		List<Tile> tiles = app.getDeviceCapabilityTiles();
		for(int i = 0; tiles != null && i < tiles.size(); i++) {
			if(tiles.get(i) instanceof BasicDeviceTile) {
				BasicDeviceTile tile = (BasicDeviceTile)tiles.get(i);
				Device tmpDevice = tile.getDevice();
				
				if(tmpDevice != null) {
					String id = tmpDevice.getID();
					if(id != null && id.equals(currentDeviceId)){
						tileList.add(tile);
					}
				} 
			}
		}
		return tileList;
	}
	
	/**
	 * Returns the name of the first device whose id equals currentDeviceId, or an empty string
	 * when there are no tiles or no match.
	 */
	protected String getTileTitle() {
		String title = "";
		
		List<Tile> tiles = app.getDeviceCapabilityTiles();
		
		if(tiles != null) {
			for(int i = 0; i < tiles.size(); i++) {
				BasicDeviceTile tile = (BasicDeviceTile)tiles.get(i);
				Device tmpDevice = tile.getDevice();
				
				if(tmpDevice.getID().equals(currentDeviceId)) {
					title = tmpDevice.getName();
					break;
				}
			}
			
		}
		
		return title;
	}

}
