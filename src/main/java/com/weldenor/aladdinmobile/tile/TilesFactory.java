/*
 * Builds the tiles shown on the app's dashboards and owns the one grid and TileManager that lay
 * them out. Constructing a factory stores the grid in a static field and then creates a
 * two-column, animated TileManager over it, so every later factory replaces both for all callers.
 * Scene tiles are pushed straight into that manager, while the menu, media and connected-home
 * builders only return lists for the caller to place. Device tiles are chosen by device kind, one
 * per device at most, and graph tiles are added per device type for the graphs screen.
 */
package com.weldenor.aladdinmobile.tile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdincore.model.NewDevice;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AboutQBeeActivity;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.MediaMenuActivity;
import com.weldenor.aladdinmobile.activity.RemoteActivity;
import com.weldenor.aladdinmobile.activity.SceneDashboardActivity;
import com.weldenor.aladdinmobile.activity.SettingsActivity;
import com.weldenor.aladdinmobile.activity.nas.DirListActivity;
import com.weldenor.aladdinmobile.activity.nas.image.ImageListActivity;
import com.weldenor.aladdinmobile.activity.nas.music.MusicListActivity;
import com.weldenor.aladdinmobile.activity.nas.video.VideoListActivity;
import com.weldenor.aladdinmobile.activity.scheduler.SchedulerActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.controller.RemoteNASPairController;
import com.weldenor.aladdinmobile.events.EventsActivity;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.aladdinmobile.model.UpgradeState;
import com.weldenor.commoninterface.models.Disk;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;
import com.weldenor.gridlayouttiles.tile.SimpleTile;
import com.weldenor.gridlayouttiles.tileengine.Tile;
import com.weldenor.gridlayouttiles.tileengine.TileManager;
import com.weldenor.gridlayouttiles.tileengine.TileSize;

import java.util.ArrayList;
import java.util.List;

public class TilesFactory {

	/**
	 * Tag used when a device tile cannot be built and the failure is logged.
	 */
	private static final String TAG = "TilesFactory";
	
	/**
	 * Stable ids for the fixed menu tiles, passed as each tile's id when the menus are built.
	 */
	public static final String HOME_TILE_ID = "QBee-Menu-Home";
	public static final String FILES_TILE_ID = "QBee-Menu-Files";
	public static final String VIDEOS_TILE_ID = "QBee-Menu-Videos";
	public static final String MUSIC_TILE_ID = "QBee-Media-Music";
	public static final String PHOTOS_TILE_ID = "QBee-Menu-Photos";
	public static final String SETTINGS_TILE_ID = "QBee-Menu-Settings";
	public static final String REMOTE_TILE_ID = "QBee-Menu-Remote";
	public static final String MEDIA_MENU_TILE_ID = "QBee-Menu-Media";
	public static final String GETTING_STARTED_TILE_ID = "QBee-Menu-GettingStarted";
	public static final String MEDIA_CONTROL_TILE_ID = "QBee-Media-Control";
	public static final String NEW_SCENESL_TILE_ID = "QBee-Scenes-NewScene";
	
	/**
	 * Joins a device id to a tile class name, e.g. device "42" on a TotalPowerTile gives
	 * "42-QBee-TotalPowerTile".
	 */
	public static final String idSeparator = "-QBee-";
	
	/**
	 * Static, so shared by every factory; createManager reads it, so it must be set before a
	 * manager is made.
	 */
	public static GridLayout grid;
	public static TileManager manager ;


	/**
	 * The grid is stored first because createManager builds the TileManager over the static grid.
	 */
	public TilesFactory(GridLayout gl, ScrollView sv, Activity act){
		grid = gl;
		createManager(sv, act);
	}

	/**
	 * Builds one SceneTile per scene in the application's order and then appends the new-scene
	 * tile, so that tile is always last and is the only one when there are no scenes. The list
	 * goes straight into the shared manager, so a factory must have been constructed first.
	 */
	public void setSceneTiles(Activity activity){

		AladdinApplication app = (AladdinApplication) activity.getApplication();
		List<Tile> sceneTiles = new ArrayList<Tile>();
		List<Scene> scenes = app.getScenes();		
		for(Scene item: scenes){
			SceneTile tile = getSceneTile(item, app.getRedis(), activity);
			sceneTiles.add(tile);
		}
		sceneTiles.add(new NewSceneTile(NEW_SCENESL_TILE_ID, activity, new GridLayout(activity)));
		manager.addTiles(sceneTiles);
	
	}

	/**
	 * The scene's own id becomes the tile id, and each tile gets its own fresh GridLayout.
	 */
	public static SceneTile getSceneTile(Scene item, RedisInterface redis, Context context){
		return new SceneTile(item.getID(), item, redis, context, new GridLayout(context));
	}


	public static TileManager getManager(){
		return manager;
	}

	/**
	 * Returns the main menu tiles in display order without adding them to the manager; all of them
	 * share one GridLayout.
	 */
	public List<Tile> setMainMenuTiles(Activity activity){
		GridLayout gl = new GridLayout(activity);
		List<Tile> tiles = new ArrayList<Tile>();
		final AladdinApplication app = (AladdinApplication) activity.getApplication();
		
		tiles.add(new MediaTile(MEDIA_CONTROL_TILE_ID, activity, gl, true));
		tiles.add(new MenuTile(MEDIA_MENU_TILE_ID, R.drawable.ticon_media, activity.getResources().getString(R.string.Media), activity, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The media menu opens only while the application reports an active device;
				// otherwise a dialog explains why.
				if(app.isDeviceActive()){
					BaseNavigationUtils.changeActivity(activity, MediaMenuActivity.class);
				}else{
					DialogManager.showDialog(activity,
							R.string.DeviceNASInactive);
				}
			}
		},gl, true));
		tiles.add(new MenuTile(HOME_TILE_ID, R.drawable.ticon_home, activity.getResources().getString(R.string.ConnectedHome), activity, DeviceDashboardActivity.class, gl, true));

		tiles.add(new MenuTile(SETTINGS_TILE_ID, R.drawable.ticon_settings, activity.getResources().getString(R.string.Settings), activity, SettingsActivity.class, gl, true));
		tiles.add(new MenuTile(GETTING_STARTED_TILE_ID, R.drawable.ticon_qbee, activity.getResources().getString(R.string.Welcome), activity, AboutQBeeActivity.class, gl, false, true));
		tiles.add(new MenuTile(REMOTE_TILE_ID, R.drawable.ticon_remote, activity.getResources().getString(R.string.Remote), activity, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The remote screen is allowed only over a local connection; elsewhere the user
				// gets a message instead.
				if(app.isLocalConnection()){
					BaseNavigationUtils.changeActivity(activity, RemoteActivity.class);	
				}else{
					DialogManager.showDialog(activity,
							R.string.LocalOnlyFeatureMessage);
				}
			}
		}, gl, true));

		return tiles;
	}
	
	/**
	 * Music, videos and photos open their list screens directly, while files needs a click handler
	 * to pick a starting location.
	 */
	public List<Tile> setMediaMenuTiles(final AladdinActivity activity){
		GridLayout gl = new GridLayout(activity);
		List<Tile> tiles = new ArrayList<Tile>();	
		tiles.add(new MenuTile(MUSIC_TILE_ID, R.drawable.ticon_music, activity.getResources().getString(R.string.Music), activity, MusicListActivity.class, gl, false));
		tiles.add(new MenuTile(VIDEOS_TILE_ID, R.drawable.ticon_videos, activity.getResources().getString(R.string.Videos), activity, VideoListActivity.class, gl, false));
		tiles.add(new MenuTile(PHOTOS_TILE_ID, R.drawable.ticon_photos, activity.getResources().getString(R.string.Photos), activity, ImageListActivity.class, gl, false));
		tiles.add(new MenuTile(FILES_TILE_ID, R.drawable.ticon_files, activity.getResources().getString(R.string.Files), activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a single disk the browser starts on that disk; otherwise "/" is pushed as
				// the current location. The directory screen opens in both cases.
				RemoteNASPairController ctrl = activity.getApp().getAladdinController().getRemoteNASController();
				Disk d = ctrl.getSingleDisk();
				if(d != null) {
					ctrl.setCurrentDisk(d);
				} else {
					ctrl.pushCurrentLocation("/", null);
				}
				BaseNavigationUtils.changeActivity(activity, DirListActivity.class);				
			}
		}, gl, false));
		return tiles;
	}

	/**
	 * Returns the events, scheduler and scenes tiles, attached to the static grid.
	 */
	public List<Tile> setConnectedHomeTiles(final AladdinActivity activity){
		GridLayout gl = new GridLayout(activity);
		List<Tile> tiles = new ArrayList<Tile>();	

		tiles.add(new MenuTile("QBee-Menu-Events", R.drawable.ticon_events, activity.getString(R.string.Events), activity, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Events need an internet connection; without one a dialog is shown and no screen
				// opens.
				if(activity.getApp().hasInternetConnection()){
					BaseNavigationUtils.changeActivity(activity, EventsActivity.class);	
				}else{
					DialogManager.showDialog(activity, R.string.AccessLocalModeMessage);
				}
			}
		}, grid, false));

		tiles.add(new MenuTile("QBee-Menu-Scheduler", R.drawable.scheduler, activity.getString(R.string.Scheduler), activity, SchedulerActivity.class, grid, false));
		tiles.add(new MenuTile("QBee-Menu-Scenes", R.drawable.ticon_apps1, activity.getString(R.string.Scenes), activity, SceneDashboardActivity.class, grid, false));
		return tiles;
	}

	public void setIconTiles(Activity activity){
		List<Tile> tiles = new ArrayList<Tile>();
		tiles.add(new IconTile("1", activity.getResources().getString(R.string.PlayContinue), SimpleTile.SMALL, grid, activity.getResources().getColor(R.color.light_grey), activity.getLayoutInflater())); 
	}


	/**
	 * Replaces any earlier manager with one over the current static grid: two columns, tile
	 * margins of 6 worked out from the window manager, and animations on.
	 */
	public static void createManager(ScrollView sv, Activity act){
		manager = new TileManager(grid,sv, true);
		manager.setColumnNumber(2);
		manager.setTileMargins(act.getWindowManager(), 6);
		manager.setAnimations(true);
	}

	/**
	 * Appends at most one tile for the device to out and returns nothing. A missing application or
	 * device is logged, and out is left unchanged.
	 */
	public static void getTilesForDevice(Device dev, RedisInterface redis, Context context, List<Tile> out){
		AladdinApplication app = (AladdinApplication) context.getApplicationContext();
		if(app == null | dev == null){
			CrashlyticsLog.e(TAG, "getTilesForDevice app: " + context.getApplicationContext() + ", device: " + dev);
			return;
		}

		GridLayout gl = new GridLayout(context);
		// Cameras are checked before the type switch, so a CommonCamera always gets a 1x1
		// CameraTile whatever its device type says.
		if(dev instanceof CommonCamera){
			CameraTile tile = new CameraTile(app, dev, context, gl, new TileSize(1,1));
			out.add(tile);			
			return;
		}

		DeviceType type = dev.getDeviceType();

		switch(type){
		case DEVICETOTALPOWER:
			out.add(new TotalPowerTile(dev, app, context , gl));
			break;
		case POWER_MONITOR:
			out.add(new SwitchTile(dev, app, context, gl));
			break;
		case CLIMATE_MONITOR:
			out.add(new CameraParametersTile(dev, app, context, gl));
			break;
		case NEW_DEVICE:
			NewDevice nd = (NewDevice) dev;
			// A new device whose class name is "gateway", in any letter case, gets no tile.
			if(!nd.getClassName().equalsIgnoreCase("gateway")){
				out.add(new NewDeviceTile(app, dev, context, gl));
			} 
			break;

		case HUEBULB_DEVICE:
			out.add(new HuebulbTile(dev, app, context, gl));
			break;

		case LOCATION_DEVICE:
			out.add(new LocationTile(dev, app, context, gl, true));
			break;
		case GATEWAY:
			String state = dev.getUpgradeState();
			// A gateway appears only while its upgrade state is in progress, starting or failed;
			// any other or null state adds nothing.
			if (state != null && (UpgradeState.IN_PROGRESS.equals(state) || UpgradeState.START.equals(state) || UpgradeState.FAILED.equals(state))) {
				out.add(new GatewayUpgradeTile(dev, app, context, gl));
			}
			break;

		// All other device types add no tile.
		default:
			break;
		}



	}
	
	/**
	 * Appends graph tiles for the device and returns the same out list. Climate monitors get three
	 * graphs (temperature, humidity, illumination) and power monitors get two (power,
	 * consumption); any other type leaves out unchanged.
	 */
	public static List<Tile> getTilesForDeviceCapability(Device dev, RedisInterface redis, Context context, List<Tile> out)  {
		AladdinApplication app = (AladdinApplication) context.getApplicationContext();
		GridLayout gl = new GridLayout(context);
		DeviceType type = (DeviceType) dev.getDeviceType();
		
		// climate monitors get climate graphs, power monitors get power and consumption graphs
		if (DeviceType.CLIMATE_MONITOR.equals(type))  {
			out.add(new GraphTile(dev, app, context, gl, "temperature"));
			out.add(new GraphTile(dev, app, context, gl, "humidity"));
			out.add(new GraphTile(dev, app, context, gl, "illumination"));
		}
		else if (DeviceType.POWER_MONITOR.equals(type))  {
			out.add(new GraphTile(dev, app, context, gl, "power"));
			out.add(new GraphTile(dev, app, context, gl, "consumption"));
		}
		
		return out;
	}
	
	/**
	 * The id depends on the runtime class, so two tile kinds for the same device get different
	 * ids.
	 */
	public static String getIDForDeviceTile(BasicDeviceTile deviceTile ) {
		String id = deviceTile.getDevice().getID();
		String className = deviceTile.getClass().getSimpleName();
		return id + idSeparator + className;
		
	}

}
