/*
 * Wraps the context's default SharedPreferences, forwarding the SharedPreferences interface to it,
 * and adds typed accessors for dashboard strings, per-tile and app-wide tile themes, the app
 * background and the fullscreen default. Each save opens its own editor and calls commit, so the
 * write is persisted synchronously before the method returns. Per-tile themes sit under keys built
 * from the tile id, and saveTileTheme also records the id in a string set that clearTilesColors
 * reads to remove each theme before dropping the set.
 */
package com.weldenor.aladdinmobile.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressLint("CommitPrefEdits")
public class Prefs implements SharedPreferences {
	
	public static final String MAIN_DASHBOARD = "main_dashboard";
	
	public static final String MEDIA_DASHBOARD = "media_dashboard";
	
	public static final String DEVICE_DASHBOARD = "device_dashboard";

	public static final String SWITCH_DASHBOARD = "switch_dashboard";

	public static final String SCENE_DASHBOARD = "scene_dashboard";

	public static final String ANOTHER_DASHBOARD = "another_dashboard";
	
	/**
	 * Formatted with the tile id: tile "42" maps to "tile_theme_42", and a null id to
	 * "tile_theme_null".
	 */
	private static final String TILE_THEME = "tile_theme_%s";
	
	private static final String TILES_WITH_THEME = "tiles_with_theme";
	
	public static final String APP_TILE_THEME = "app_tile_theme";
	
	public static final String APP_BACKGROUND = "app_background";

	public static final String FULLSCREEN_DEFAULT = "fullscreen_as_default";
	
	private final SharedPreferences sharedPreferences;

	public Prefs(final Context context) {
		 sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public boolean contains(String key) {
		return this.sharedPreferences.contains(key);
	}

	@Override
	public Editor edit() {
		// Returns the underlying editor itself, so callers of edit must call commit or apply on
		// their own.
		return sharedPreferences.edit();
	}

	@Override
	public Map<String, ?> getAll() {
		return sharedPreferences.getAll();
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		return sharedPreferences.getBoolean(key, defValue);
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		return sharedPreferences.getFloat(key, defValue);
	}

	@Override
	public int getInt(final String key, final int defValue) {
		return sharedPreferences.getInt(key, defValue);
	}

	@Override
	public long getLong(final String key, final long defValue) {
		return sharedPreferences.getLong(key, defValue);
	}

	@Override
	public String getString(final String key, final String defValue) {
		return sharedPreferences.getString(key, defValue);
	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defValues) {
		return null;
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(
			final OnSharedPreferenceChangeListener listener) {
		sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(
			final OnSharedPreferenceChangeListener listener) {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	public String getMainDashboard() {
		return getString(MAIN_DASHBOARD, null);
	}

	public String getMediaDashboard() {
		return getString(MEDIA_DASHBOARD, null);
	}

	public String getDeviceDashboard() {
		return getString(DEVICE_DASHBOARD, null);
	}

	public String getSceneDashboard() {
		return getString(SCENE_DASHBOARD, null);
	}

	public String getSwitchDashboard() {
		return getString(SWITCH_DASHBOARD, null);
	}

	public String getAnotherDashboard() {
		return getString(ANOTHER_DASHBOARD, null);
	}

	public String getTileTheme(final String tileId) {
		return getString(String.format(TILE_THEME, tileId), null);
	}
	
	public Set<String> getTilesWithTheme() {
		return getStringSet(TILES_WITH_THEME, null);
	}
	
	public String getAppTileTheme() {
		return getString(APP_TILE_THEME, null);
	}
	
	public String getAppBackground() {
		return getString(APP_BACKGROUND, null);
	}

	/**
	 * Returns true when the value has never been saved.
	 */
	public boolean isFullscreenDefault() {
		return getBoolean(FULLSCREEN_DEFAULT, true);
	}
	
	public void saveMainDashboard(final String mainDashboard) {
		saveData(MAIN_DASHBOARD, mainDashboard);
	}

	public void saveMediaDashboard(final String mediaDashboard) {
		saveData(MEDIA_DASHBOARD, mediaDashboard);
	}

	public void saveDeviceDashboard(final String deviceDashboard) {
		saveData(DEVICE_DASHBOARD, deviceDashboard);
	}
	
	public void saveSceneDashboard(final String sceneDashboard) {
		saveData(SCENE_DASHBOARD, sceneDashboard);
	}

	public void saveAnotherDashboard(final String anotherDashboard) {
		saveData(ANOTHER_DASHBOARD, anotherDashboard);
	}

	public void saveSwitchDashboard(final String switchDashboard) {
		saveData(SWITCH_DASHBOARD, switchDashboard);
	}

	/**
	 * The theme and the id-set update go through one editor and one commit. A null theme removes
	 * the per-tile key, since putString with null acts as remove, and leaves the id set unchanged.
	 */
	public void saveTileTheme(final String tileId, final String tileTheme) {
		final Editor editor = sharedPreferences.edit();
		editor.putString(String.format(TILE_THEME, tileId), tileTheme);
		
		if(tileTheme != null) {
			Set<String> tilesId = getTilesWithTheme();
			if(tilesId == null) {
				tilesId = new HashSet<String>();
			}
		
			tilesId.add(tileId);
			editor.putStringSet(TILES_WITH_THEME, tilesId);
		}
		
		editor.commit();
	}
	
	public void clearTilesWithTheme() {
		final Editor editor = sharedPreferences.edit();
		// Passing null to putStringSet removes the key rather than storing an empty set.
		editor.putStringSet(TILES_WITH_THEME, null);
		editor.commit();
	}
	
	/**
	 * The id set is read before clearTilesWithTheme runs so each tile's theme key can still be
	 * found; null passed to saveAppTileTheme and saveTileTheme removes those keys, each in its own
	 * commit.
	 */
	public void clearTilesColors() {
		deleteData(APP_BACKGROUND);
		saveAppTileTheme(null);
		
		Set<String> tilesId = getTilesWithTheme();
		if(tilesId != null) {
			Iterator<String> iter = tilesId.iterator();
			while(iter.hasNext()) {
				String id = iter.next();
				saveTileTheme(id, null);
			}
			clearTilesWithTheme();
		}
	}
	
	public void saveAppTileTheme(final String tileThemeColor) {
		saveData(APP_TILE_THEME, tileThemeColor);
	}
	
	public void saveAppBackground(final String backgroundColor) {
		saveData(APP_BACKGROUND, backgroundColor);
	}

	public void saveFullscreenDefault(final boolean fullscreenDefault) {
		final Editor editor = sharedPreferences.edit();
		editor.putBoolean(FULLSCREEN_DEFAULT, fullscreenDefault);
		editor.commit();
	}
	
	/**
	 * A null value removes the key, because putString with null acts as remove; deleteData does
	 * the same with an explicit remove.
	 */
	public void saveData(final String key, final String value) {
		final Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void deleteData(final String key) {
		final Editor editor = sharedPreferences.edit();
		editor.remove(key);
		editor.commit();
	}
}
