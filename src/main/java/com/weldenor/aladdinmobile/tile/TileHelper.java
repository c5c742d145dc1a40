package com.weldenor.aladdinmobile.tile;

import android.content.Context;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinmobile.application.Prefs;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wraps Prefs with JSON conversion for the saved dashboards, tile themes and app background;
 * everything goes through one Prefs instance made from the given context.
 */
public class TileHelper {

	private Prefs mPrefs;

	public TileHelper(Context contex){
		mPrefs = new Prefs(contex);
	}
	
	/**
	 * Null entries are skipped, but every non-null tile must be a BasicTile or the cast throws
	 * ClassCastException. An empty list gives "[]".
	 */
	public JSONArray jsonifyTiles(List<Tile> tiles){
		JSONArray out = new JSONArray();
		for(Tile tile: tiles){
			if(tile == null) continue;
			BasicTile bt = (BasicTile)tile;
			JSONObject obj = bt.toJSON();
			out.put(obj);
		}
		return out;
	}
	
	/**
	 * Retrieves last saved device dashboard data
	 * @return JSONArray of BasicDeviceTile tiles
	 */
	public JSONArray getDeviceDashboardData(){
		// Returns null when nothing is saved or the saved text is not a valid JSON array; the
		// parse error is only printed, so callers must check for null.
		JSONArray out = null;
		String data = mPrefs.getDeviceDashboard();
		if(data != null){
			JSONTokener tokener = new JSONTokener(data);
			try {
				out = new JSONArray(tokener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return out;
	}
	
	/**
	 * Gets the media dash saved data, as a json array.
	 * @return json array
	 */
	public JSONArray getMediaDashboardData(){
		// Same contract as the device dashboard: null when unsaved or unparseable.
		JSONArray out = null;
		String data = mPrefs.getMediaDashboard();
		if(data != null){
			JSONTokener tokener = new JSONTokener(data);
			try {
				out = new JSONArray(tokener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return out;
	}
	
	/**
	 * Retrieves last saved scene data
	 * @return JSONArray of SceneTile tiles
	 */
	public JSONArray getScenesDashboardData(){
		// Null when unsaved or unparseable, as for the other dashboards.
		JSONArray out = null;
		String data = mPrefs.getSceneDashboard();
		if(data != null){
			JSONTokener tokener = new JSONTokener(data);
			try {
				out = new JSONArray(tokener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return out;
	}

	/**
	 * Null when unsaved or unparseable; resetLookAndFeel saves null here, which leads back to this
	 * case.
	 */
	public JSONArray getMainDashboardData(){
		JSONArray out = null;
		String data = mPrefs.getMainDashboard();
		if(data != null){
			JSONTokener tokener = new JSONTokener(data);
			try {
				out = new JSONArray(tokener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return out;
	}
	
	/**
	 * Null when unsaved or unparseable, as for the other dashboards.
	 */
	public JSONArray getSwitchDashboardData(){
		JSONArray out = null;
		String data = mPrefs.getSwitchDashboard();
		if(data != null){
			JSONTokener tokener = new JSONTokener(data);
			try {
				out = new JSONArray(tokener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return out;
	}
	
	/**
	 * Retrieves the tile theme for given tile id
	 * @param tileId id of requested tile 
	 * @return applicable TileTheme
	 */
	public TileTheme getTileTheme(String tileId){
		// A tile without its own saved theme falls back to the app-wide theme, so per-tile themes
		// override the app theme.
		String s  = mPrefs.getTileTheme(tileId);
		if(s == null) s = mPrefs.getAppTileTheme();
		TileTheme theme = new TileTheme(s);
		return theme;
	}
	
	public TileTheme getAppTileTheme(){
		String s  = mPrefs.getAppTileTheme();
		TileTheme theme = new TileTheme(s);
		return theme;
	}
	
	/**
	 * Retrieves application's background color.
	 * @return String representation of the background color
	 */
	public String getBackgroundThemeColor(){
		return mPrefs.getAppBackground();
	}
	
	/**
	 * Converts list of devices to JSON
	 * @param list of Device
	 * @return JSONArray json array with device ids
	 */
	public JSONArray jsonifyDevices(List<Device> list){
		// Null devices are skipped and the array keeps only IDs, in list order. Exceptions from
		// one device are printed and that device is left out instead of aborting the loop.
		JSONArray array = new JSONArray();
		for(Device dev: list){
			if(dev == null) continue;
			try {
				array.put(dev.getID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return array;
	}
	
	
	/**
	 * Converts map of devices to JSON
	 * @param map of devices
	 * @return JSONArray json array with device ids
	 */
	public JSONArray jsonifyDevices(Map<String,Device> map){
		// Unlike the list version there is no null check: a null value makes getID throw, which is
		// caught and printed, so that entry is just dropped. Order follows the map's key
		// iteration.
		JSONArray array = new JSONArray();	
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			Device dev = map.get(key);
			try {
				array.put(dev.getID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return array;
	}
	
	/**
	 * Overwrites the saved main dashboard with the JSON form of the given tiles; same BasicTile
	 * requirement as jsonifyTiles.
	 */
	public void saveMainDashboardTilesToPrefs(List<Tile> tiles){
		mPrefs.saveMainDashboard(jsonifyTiles(tiles).toString());
	}
	
	public void saveMainDashboardTilesToPrefs(JSONArray tileData){
		mPrefs.saveMainDashboard(tileData.toString());
	}
	
	/**
	 * Saves the tile data into Preferences, as a json array.
	 * @param tiles
	 */
	public void saveMediaDashboardTilesToPrefs(List<Tile> tiles){
		mPrefs.saveMediaDashboard(jsonifyTiles(tiles).toString());
	}
	
	public void saveDeviceDashboardTilesToPrefs(List<Tile> tiles){
		mPrefs.saveDeviceDashboard(jsonifyTiles(tiles).toString());
	}

	public void saveScenesDashboardTilesToPrefs(List<Tile> tiles){
		mPrefs.saveSceneDashboard(jsonifyTiles(tiles).toString());
	}
	
	public void saveSwitchDashboardTilesToPrefs(List<Tile> tiles){
		mPrefs.saveSwitchDashboard(jsonifyTiles(tiles).toString());
	}
	
	public void saveTileTheme(String tileId, TileTheme theme){
		mPrefs.saveTileTheme(tileId, theme.toJSONString());
	}
	
	public void saveAppTileTheme(TileTheme theme){
		mPrefs.saveAppTileTheme(theme.toJSONString());
	}
	
	public void saveAppBackground(int color){
		// Stored as the decimal text of the int, e.g. 0xFF000000 is saved as "-16777216".
		mPrefs.saveAppBackground(String.valueOf(color));
	}

	/**
	 * Clears the stored tile colors, main and device dashboards
	 * and the fullscreen default.
	 */
	public void resetLookAndFeel(){
		// Media, scene and switch dashboards and the app background are not touched here.
		mPrefs.clearTilesColors();
		mPrefs.saveMainDashboard(null);
		mPrefs.saveFullscreenDefault(false);
		mPrefs.saveDeviceDashboard(null);	
	}
}
