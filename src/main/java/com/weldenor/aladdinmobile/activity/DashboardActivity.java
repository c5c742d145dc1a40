/*
 * Base Android screen that lays out dashboard tiles in a grid through a TileManager. Subclasses
 * supply the saved order as JSON (getTilesData), the candidate tiles (loadTilesList) and how the
 * order is stored (saveTilesToPrefs). reloadTiles clears the manager, then either orderTiles
 * places candidates in saved order and appends the rest, or initDashboard adds them all, and
 * finally the order is saved again. AladdinEventBus events trigger rebuilds, status updates,
 * deletions and scheduler flags. Long press opens a tile's context menu, or starts a drag in
 * reorder mode, and a background countdown ends reorder mode after a pause. selectedTile is the
 * state that the menu, dialogs, reorder and restoreState all share.
 */
package com.weldenor.aladdinmobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.tilesettings.TileSettingsActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.enums.DashboardMode;
import com.weldenor.aladdinmobile.enums.TileSizeType;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.Scheduler;
import com.weldenor.aladdinmobile.tile.BasicDeviceTile;
import com.weldenor.aladdinmobile.tile.BasicTile;
import com.weldenor.aladdinmobile.tile.CameraTile;
import com.weldenor.aladdinmobile.tile.SceneTile;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.aladdinmobile.tile.TileType;
import com.weldenor.aladdinmobile.tile.TilesFactory;
import com.weldenor.aladdinmobile.view.OnDashboardScrollListener;
import com.weldenor.commoninterface.utils.CrashlyticsLog;
import com.weldenor.gridlayouttiles.tileengine.Tile;
import com.weldenor.gridlayouttiles.tileengine.TileManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnDashboardScrollListener so a tile can pause and resume scrolling of the grid while
 * it handles a gesture of its own.
 */
public abstract class DashboardActivity extends AladdinActivityWithLeftMenu implements OnDashboardScrollListener {
    private static final String TAG = "DashboardActivity";
    /**
     * Delay in milliseconds: 10 * 1000 = 10 seconds after onStart before DASHBOARD_HIDE_FOCUS is
     * sent.
     */
    public static final long FOCUS_VISIBILITY_TIME = 10 * 1000;
    protected GridLayout grid;
    protected ScrollView scroll;
    protected LinearLayout description_ll;
    /**
     * Tile that the context menu, delete dialog and reorder act on. It is set by a long press or
     * by restoreState, and cleared in onResume and deactivateReorder.
     */
    protected BasicTile selectedTile;
    /**
     * While true, a long press or touch-down on a tile starts a drag instead of opening the
     * context menu.
     */
    protected boolean reorderModeOn;
    protected TileManager manager;
    protected TextView empty_tv;
    protected TilesFactory factory;
    /**
     * True between the start and end of a drag. While it is set, a finishing TimeCounter leaves
     * reorder mode on.
     */
    protected static boolean isReordering;
    /**
     * Read by TimeCounter on its background thread, hence volatile. When false, the countdown loop
     * skips its sleeps and finishes almost at once. activateReorder sets it to true and
     * onCancelled sets it to false.
     */
    private static volatile boolean running = true;
    /**
     * Taken from the "CAMERA" intent extra. In camera mode, only camera and climate tiles are kept
     * after tiles are placed.
     */
    protected int mode;
    protected Handler focusVisibilityHandler;

    /**
     * Saved tile order as a JSON array. If it is null or empty, reloadTiles falls back to
     * initDashboard.
     */
    protected abstract JSONArray getTilesData(TileHelper helper);

    /**
     * orderTiles removes placed tiles from the returned list through its iterator, so the list
     * must support removal.
     */
    protected abstract List<Tile> loadTilesList();

    protected abstract void saveTilesToPrefs(TileHelper helper);

    /**
     * Whatever the message code, handling a message sends DASHBOARD_HIDE_FOCUS. The class is
     * static, so it holds no hidden reference to the activity.
     */
    protected static class FocusVisibilityHandler extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            AladdinEventBus.send(EventConstants.DASHBOARD_HIDE_FOCUS);
        }
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.QBee;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dashboard;
    }

    /**
     * The tile is removed before resizing and added back afterwards, so the manager places it with
     * its new size. The size toggles between SMALL and BIG. Streaming is restarted after the
     * resize, and the order and sizes are saved before the redraw. The cast relies on the
     * change-size item being shown only for camera tiles.
     */
    private void changeCameraTileSize(){
        CameraTile tile = (CameraTile)selectedTile;
        manager.removeTile(tile, false);
        tile.setSize(tile.isBigTile() ? BasicTile.SMALL : BasicTile.BIG);
        tile.refreshOnResize();
        tile.startVideoStreaming();
        manager.addTile(tile, false);
        saveTilesToPrefs(new TileHelper(DashboardActivity.this));
        manager.redrawViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = (GridLayout) findViewById(R.id.grid);
        scroll = (ScrollView) findViewById(R.id.scroll);
        description_ll = (LinearLayout) findViewById(R.id.dashboard_description);

        // The factory is built with this grid and scroll view before the shared manager is taken
        // from TilesFactory.
        factory = new TilesFactory(grid, scroll, DashboardActivity.this);
        manager = TilesFactory.getManager();
        Intent i = getIntent();
        // Defaults to the DEFAULT dashboard mode when the intent has no "CAMERA" extra.
        mode = i.getIntExtra("CAMERA", DashboardMode.DEFAULT.getValue());
        setToolbar(getToolbarTitleId());
        focusVisibilityHandler = new FocusVisibilityHandler();

        // Registers the grid for context menus, so openContextMenu on a tile view ends up in
        // onCreateContextMenu.
        registerForContextMenu(grid);
        hideDashboardDescription();

        empty_tv = (TextView) findViewById(R.id.empty_tv);
        overridePendingTransition(0, 0);
        // Runs only when the activity is recreated. restoreState is posted to the grid so it runs
        // after pending layout work, and it reopens the menu or dialog recorded through
        // setSelectedElement.
        if (savedInstanceState != null) {
            grid.post(new Runnable() {
                public void run() {
                    restoreState();
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu is built when no tile is selected.
        if (selectedTile == null)
            return;
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.tile_menu, menu);
        menu.setHeaderTitle(selectedTile.getLabel());
        // Delete and device preferences are shown only for scene tiles and non-virtual device
        // tiles. For a virtual device tile, delete, device preferences, change size and
        // application are all hidden.
        boolean visible = isMenuExtended();
        menu.findItem(R.id.item_delete).setVisible(visible);
        menu.findItem(R.id.item_device_preferences).setVisible(visible);

        // A scene tile relabels delete as RemoveScene. Other extended tiles relabel preferences as
        // DevicePreferences.
        if (isSceneTile()) {
            menu.findItem(R.id.item_delete).setTitle(R.string.RemoveScene);
        }
        else if (visible)
            menu.findItem(R.id.item_device_preferences).setTitle(R.string.DevicePreferences);

        menu.findItem(R.id.item_change_size).setVisible(visible && isCameraTile());
        menu.findItem(R.id.item_application).setVisible(visible && isAppVisible());

        // Records the selected tile's index with CONTEXT_MENU, so restoreState can reopen this
        // menu after recreation. The comparison is by identity (==).
        List<Tile> tiles = manager.getTiles();
        for (int i = 0; i < tiles.size(); i++)
            if (tiles.get(i) == selectedTile) {
                setSelectedElement(i, DialogTypeToRestore.CONTEXT_MENU, -1);
                break;
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Views are removed before the column count changes so that the manager can rebuild them
        // all. onResume also calls this with the current configuration, so the grid reflows on
        // every resume.
        grid.removeAllViews();
        // Phones always get 2 columns. Tablets take their count from getColumnsCount.
        int coll = 2;
        if (isTabletDevice()) {
            coll = getColumnsCount(newConfig);
        }
        manager.setColumnNumber(coll);
        manager.setTileMargins(getWindowManager(), 6);
        manager.redrawViews();
    }

    protected void setEmptyMessage(int msg) {
        empty_tv.setVisibility(View.VISIBLE);
        empty_tv.setText(msg);
    }

    protected void hideEmptyMessage() {
        empty_tv.setVisibility(View.GONE);
    }

    /**
     * Column count is the screen width divided by twice the media icon's intrinsic width minus 10,
     * with a minimum of 3. Example: icon width 100 px gives 190, and a 1280 px width gives 1280 /
     * 190 = 6 columns. Any orientation other than landscape or portrait keeps 3.
     */
    public int getColumnsCount(Configuration newConfig) {
        int col = 3;
        DisplayMetrics displayMetrics = app.getCurrentContext().getResources().getDisplayMetrics();
        int tmpCol = 3;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Drawable scene_d = getResources().getDrawable(R.drawable.ticon_media);
			if (scene_d != null) {
				int width = scene_d.getIntrinsicWidth();
				int offsets = width * 2 - 10;
				tmpCol = displayMetrics.widthPixels / offsets;
			}
        }
        if (tmpCol > col) {
            col = tmpCol;
        }
        return col;
    }

    /**
     * Returns {width, height} in pixels. Before API 13 it uses the older Display
     * getWidth/getHeight calls.
     */
    public int[] getScreenSize() {
        Display display;
        Point size = new Point();
        WindowManager wm = getWindowManager();
        int[] screenSize = new int[2];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display = wm.getDefaultDisplay();
            display.getSize(size);
            screenSize[0] = size.x;
            screenSize[1] = size.y;
        } else {
            display = wm.getDefaultDisplay();
            screenSize[0] = display.getWidth();
            screenSize[1] = display.getHeight();
        }
        return screenSize;
    }

    private boolean isMenuExtended() {
        // && binds tighter than ||, so this is true for any scene tile, or for a device tile whose
        // device is not virtual.
        return isSceneTile() || selectedTile instanceof BasicDeviceTile && !((BasicDeviceTile) selectedTile).getDevice().isVirtual();
    }

    private boolean isAppVisible() {
        return selectedTile instanceof BasicDeviceTile && !((BasicDeviceTile) selectedTile).getDevice().isVirtual();
    }

    private boolean isSceneTile() {
        return selectedTile != null && TileType.SCENE.equals(selectedTile.getType());
    }

    private boolean isCameraTile() {
        return selectedTile != null && TileType.CAMERA.equals(selectedTile.getType());
    }

    /**
     * Returns true for the items handled here. Any other item id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.item_delete:
                // Records the DIALOG state with the delete action before showing the dialog, so
                // restoreState can show the same dialog after recreation.
                setSelectedElement(getSelectedElementPosition(), DialogTypeToRestore.DIALOG, R.id.item_delete);
                showAlertDialog(R.id.item_delete);
                handled = true;
                break;
            case R.id.item_application:
                Intent i = new Intent(this, DeviceApplicationsActivity.class);
                // The cast to BasicDeviceTile relies on this item being visible only for
                // non-virtual device tiles.
                i.putExtra("deviceId", ((BasicDeviceTile) selectedTile).getDevice().getID());
                startActivity(i);
                handled = true;
                break;
            case R.id.item_device_preferences:
                if (selectedTile != null) {
                    if (isSceneTile()) {
                        // i is declared in the item_application case. Switch cases share one
                        // scope, so the later cases assign it without declaring it.
                        i = new Intent(this, AddSceneActivity.class);
                        Scene scene = ((SceneTile) selectedTile).getScene();
                        i.putExtra("name", scene.getName());
                        i.putExtra("icon", scene.getIconName());
                        i.putExtra("commands", scene.getCommands());
                        i.putExtra("id", scene.getID());
                        startActivity(i);
                    } else {
                        i = new Intent(this, DevicePreferences.class);
                        i.putExtra("deviceId", ((BasicDeviceTile) selectedTile).getDevice().getID());
                        startActivity(i);
                    }
                }
                handled = true;
                break;

            case R.id.item_tile_preferences:
                CrashlyticsLog.d(TAG, "TilePreferences for tile: " + selectedTile);
                if (selectedTile != null) {
                    // The tile goes to TileSettingsActivity through the application object rather
                    // than as an intent extra.
                    app.setSelectedTile(selectedTile);
                    i = new Intent(this, TileSettingsActivity.class);
                    startActivity(i);
                }
                handled = true;
                break;
            
            case R.id.item_reorder:
                activateReorder(selectedTile);
                handled = true;
                break;
            
            case R.id.item_change_size:
                changeCameraTileSize();
                handled = true;
                break;
        }
        if(!handled)
            handled = super.onContextItemSelected(item);        
        return handled;
    }

    /**
     * Only item_delete builds a dialog. Scene tiles get a confirmation. Device tiles get a
     * confirmation only on a local connection; otherwise an informational dialog appears and
     * nothing is deleted.
     */
    public void showAlertDialog(int itemID) {
        if (itemID == R.id.item_delete) {
            if(isSceneTile()) {
                AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
                alert_dialog.setMessage(R.string.RemoveSceneWarning);
                alert_dialog.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // selectedTile is checked again because it can change while the dialog is
                        // open.
                        if (selectedTile != null) {
                            deleteScene(((SceneTile) selectedTile).getScene());
                        }
                    }
                });
                alert_dialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearSelectedElement();
                    }
                });
                alert_dialog.show();
            }
            else {
                // On a remote connection, deleting a device is refused and the user only sees
                // RemoteNetworkWarning.
                if (!app.isLocalConnection()) {
                    new AlertDialog.Builder(DashboardActivity.this)
                            .setMessage(R.string.RemoteNetworkWarning)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    clearSelectedElement();
                                }
                            })
                            .show();
                }
                else {
                    AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
                    alert_dialog.setMessage(R.string.RemoveDeviceWarning);
                    final BasicDeviceTile deviceTile = (BasicDeviceTile) selectedTile;
                    alert_dialog.setPositiveButton(R.string.DiscardAndHideTile, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button uses the tile captured when the dialog was
                            // built, since selectedTile may have been cleared since then.
                            deleteDevice(deviceTile.getDevice());
                            clearSelectedElement();
                        }
                    });
                    alert_dialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clearSelectedElement();
                        }
                    });
                    alert_dialog.show();
                }
            }
        }
    }

    public GridLayout getGrid() {
        return grid;
    }

    public ScrollView getScroll() {
        return scroll;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The message code 10 is not read by FocusVisibilityHandler. Only the delay matters.
        focusVisibilityHandler.sendEmptyMessageDelayed(10, FOCUS_VISIBILITY_TIME);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any selection left from before the pause, so a stale tile is not acted on.
        selectedTile = null;
        if (app.getAppTheme() != null) {
            // setTheme runs next, so a background color saved in TileHelper overrides the app
            // theme's color whenever one is saved.
            scroll.setBackgroundColor(app.getAppTheme().getBackgroundColor());
        }
        setTheme();
        onConfigurationChanged(getResources().getConfiguration());
        // Scheduler flags are applied again after the reflow, to the tiles the manager holds at
        // that point.
        setTilesSchedulers();
    }

    /**
     * When the device is still known locally, its address is recorded as discarded, both in memory
     * and through the data manager, and its actions are dropped. Removal of tiles depends on the
     * message key: "device" and "scene" remove tiles, and any other key only redraws.
     */
    private void receivedDeleteMessage(RedisDeleteMessage dm) {
        String id = dm.getID();
        Device device = app.findDeviceByID(id);
        if(device != null) {
            String mac = device.getAddress();
            app.addDiscardDevice(mac);
            app.getAppDataManager().setDiscardDevices(app, mac);
            app.removeDeletedDeviceActions(id);
        }

        if ("device".equals(dm.getKey())) {
            deleteDeviceById(dm.getID());
        } else if ("scene".equals(dm.getKey())) {
            deleteSceneById(dm.getID());
        }
        manager.redrawViews();
    }

    /**
     * Removes matching device tiles from both the manager's list and the application's device tile
     * list. It then clears the manager and rebuilds through refreshTiles, so the layout follows
     * the saved order again.
     */
    private void deleteDeviceById(String id) {
        List<Tile> tiles = manager.getTiles();
        for (Iterator<Tile> i = tiles.iterator(); i.hasNext(); ) {
            Tile tile = i.next();
            if (tile instanceof BasicDeviceTile) {
                BasicDeviceTile dt = (BasicDeviceTile) tile;
                if (dt.getDevice().getID().equals(id)) {
                    i.remove();
                }
            }
        }
        List<Tile> tiles_ = app.getDeviceTiles();
        for (Iterator<Tile> i = tiles_.iterator(); i.hasNext(); ) {
            Tile tile = i.next();
            if (tile instanceof BasicDeviceTile) {
                BasicDeviceTile dt = (BasicDeviceTile) tile;
                if (dt.getDevice().getID().equals(id)) {
                    i.remove();
                }
            }
        }
        manager.removeAllTiles();
        refreshTiles();
    }

    /**
     * Removes the matching tiles only from the application's device tile list. The caller
     * refreshes afterwards, as the HIDE_GATEWAY_UPDATE_TILE case does.
     */
    public void removeTileById(String id) {
        List<Tile> tiles_ = app.getDeviceTiles();
        for (Iterator<Tile> i = tiles_.iterator(); i.hasNext(); ) {
            Tile tile = i.next();
            if (tile instanceof BasicDeviceTile) {
                BasicDeviceTile dt = (BasicDeviceTile) tile;
                if (dt.getDevice().getID().equals(id)) {
                    i.remove();
                }
            }
        }
    }

    /**
     * refreshTiles runs for each scene tile examined in the application's list, after the id
     * check. If that list holds no scene tiles, nothing is rebuilt here, and receivedDeleteMessage
     * still redraws afterwards.
     */
    private void deleteSceneById(String id) {
        List<Tile> tiles = manager.getTiles();
        for (Iterator<Tile> i = tiles.iterator(); i.hasNext(); ) {
            Tile tile = i.next();
            if (tile instanceof SceneTile) {
                SceneTile dt = (SceneTile) tile;
                if (dt.getScene().getID().equals(id)) {
                    i.remove();
                }
            }
        }
        List<Tile> tiles_ = app.getSceneTiles();
        for (Iterator<Tile> i = tiles_.iterator(); i.hasNext(); ) {
            Tile tile = i.next();
            if (tile instanceof SceneTile) {
                SceneTile dt = (SceneTile) tile;
                if (dt.getScene().getID().equals(id)) {
                    i.remove();
                }
                refreshTiles();
            }
        }
    }

    /**
     * The superclass handles the event first. Then the event code selects a rebuild, a single-tile
     * insertion, a deletion, a status refresh or a scheduler update.
     */
    @Override
    public void onEvent(int eventCode, Bundle bundle, boolean isBroadcasted) {
        super.onEvent(eventCode, bundle, isBroadcasted);
        switch (eventCode) {
            case EventConstants.DEVICES_ADDED:
                CrashlyticsLog.d(TAG, "reloadTiles DEVICES_ADDED");
                refreshTiles();
                break;
            case EventConstants.DEVICE_ADDED:
                deviceLoaded(bundle);
                break;
            case EventConstants.DEVICE_FW_UPGRADE:
                refreshTiles();
                break;
            case EventConstants.HIDE_GATEWAY_UPDATE_TILE: // a failed gateway upgrade was cleared: its tile goes
                removeTileById(app.getGatewayDevice().getID());
                refreshTiles();
                break;
            case EventConstants.SCENES_ADDED:
                scenesLoaded();
                break;
            case EventConstants.SCENE_ADDED:
                sceneLoaded(bundle);
                break;
            case EventConstants.MESSAGE_DEL_MESSAGE:
                // Assumes the bundle carries the serialized delete message under
                // EXTRA_BUNDLED_MESSAGE.
                RedisDeleteMessage dm = (RedisDeleteMessage) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
                receivedDeleteMessage(dm);
                break;
            case EventConstants.DASHBOARD_CLIMATE_CAMERA:
            case EventConstants.DASHBOARD_HUE_BULB:
            case EventConstants.DASHBOARD_SWITCH:
            case EventConstants.DASHBOARD_LOCATION:
            case EventConstants.DASHBOARD_MEDIA:
            case EventConstants.DASHBOARD_TOTAL_POWER:
            case EventConstants.DASHBOARD_SCENE:
            case EventConstants.DASHBOARD_UPDATE_TILE:
                if (bundle != null) {
                    // Matching uses contains, so every tile whose id includes the bundled id gets
                    // updateStatus. A missing bundle updates nothing.
                    List<BasicTile> tiles = getTilesById(bundle.getString("EXTRA_BUNDLED_ID"), manager.getTiles());
                    for (BasicTile t : tiles) {
                        t.updateStatus();
                    }
                }
                break;
            case EventConstants.NEWDEVICE_ADDED:
                reload_devices();
                break;
            case EventConstants.SCHEDULER_LOADED:
                setTilesSchedulers();
                break;
        }
    }

    /**
     * A null schedule list leaves the existing flags untouched. Otherwise all flags are cleared,
     * and each active scheduler with a command marks the first tile whose id equals its target id.
     * Example: target "scene" with id "s1" flags the first SceneTile whose getId() is "s1".
     * Targets other than "device" or "scene" mark nothing.
     */
    public void setTilesSchedulers() {
        List<Scheduler> schedulers = app.getSchedules();
        if (schedulers == null)
            return;
        clearTilesSchedulers();
        List<Tile> tiles = manager.getTiles();
        for (Scheduler s : schedulers) {
            if (!s.isActive())
                continue;
            Command c = s.getCommand();
            if (c == null)
                continue;
            String targetDeviceId = c.getTargetId();
            String target = c.getTarget();
            for (Tile t : tiles) {
                if (target.equals("device")) {
                    if (t instanceof BasicDeviceTile) {
                        BasicDeviceTile bdt = (BasicDeviceTile) t;
                        String id = bdt.getDevice().getID();
                        if (id.equals(targetDeviceId)) {
                            bdt.setScheduler(true);
                            // Stops at the first match, so if two tiles show the same device, only
                            // the first one is flagged.
                            break;
                        }
                    }
                } else if (target.equals("scene")) {
                    if (t instanceof SceneTile) {
                        SceneTile st = (SceneTile) t;
                        String id = st.getId();
                        if (id.equals(targetDeviceId)) {
                            st.setScheduler(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void clearTilesSchedulers() {
        List<Tile> tiles = manager.getTiles();
        for (Tile tile : tiles) {
            if (tile instanceof BasicDeviceTile)
                ((BasicDeviceTile) tile).setScheduler(false);
            else if (tile instanceof SceneTile)
                ((SceneTile) tile).setScheduler(false);
        }
    }

    /**
     * An active reorder is ended first, which also saves the order. A null tile only ends the
     * current reorder. A non-null tile starts dragging and starts a new countdown.
     */
    protected void activateReorder(Tile tile) {
        if (reorderModeOn)
            deactivateReorder();
        if (tile != null) {
            running = true;
            reorderModeOn = true;
            selectedTile = (BasicTile) tile;
            selectedTile.startDrag();
            new TimeCounter(this).execute((long) 5000);
        }
    }

    /**
     * Stops the drag, moves focus to the tile's root view, clears the selection and saves the
     * current order through the subclass.
     */
    protected void deactivateReorder() {
        if (selectedTile != null) {
            selectedTile.stopDrag();
            selectedTile.getRootView().requestFocus();
            selectedTile = null;
        }
        reorderModeOn = false;
        saveTilesToPrefs(new TileHelper(DashboardActivity.this));
    }

    /**
     * Countdown that ends reorder mode. doInBackground runs 4000 loop steps that sleep 1 ms each
     * while running is true, so it lasts at least about 4 seconds. The wait comes from this count,
     * not from the Long argument. It holds the activity until it finishes.
     */
    private static class TimeCounter extends AsyncTask<Long, Long, Void> {
        DashboardActivity activity;

        public TimeCounter(DashboardActivity ac) {
            activity = ac;
        }

        protected Void doInBackground(Long... millisUntilFinished) {
            int count = 4000;

            while (count > 0) {
                try {
                    if (running)
                        Thread.sleep(1);
                    count--;
                } catch (Exception e) {
                    // An exception such as an interrupt during sleep ends the countdown early, so
                    // onPostExecute runs sooner.
                    break;
                }
            }
            return null;
        }

        protected void onCancelled() {
            running = false;
        }

        protected void onPostExecute(Void v) {
            // Runs on the UI thread. Reorder mode ends only when a tile is still selected and no
            // drag is in progress.
            if (activity.selectedTile != null && !DashboardActivity.isReordering) {
                activity.deactivateReorder();
            }
        }
    }

    /**
     * Consumes every key. Subclasses may override it to act on keys during reorder.
     */
    protected boolean handleReorderKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    // Get all devices in application
    protected void reload_devices() {
        // Clears all tiles, then sends the device-listing Lua script, formatted with "*", to the
        // application. Nothing here adds tiles back.
        manager.removeAllTiles();
        String script = String.format(getString(R.string.get_devices_and_newdevices_lua), "*");
        app.redisExecuteScript(script);
    }

    /**
     * Matching uses a substring (contains). The result is empty when no tile id includes ID, and
     * every matching tile is cast to BasicTile.
     */
    protected List<BasicTile> getTilesById(String ID, List<Tile> tiles) {
        List<BasicTile> l = new ArrayList<BasicTile>();

        for (Tile tile : tiles) {
            if (tile.getId().contains(ID)) {
                BasicTile lt = (BasicTile) tile;
                l.add(lt);
            }
        }
        return l;
    }

    /**
     * Hook for subclasses. By default it does a full reload.
     */
    protected void refreshTiles() {
        reloadTiles();
    }

    protected void reloadTiles() {
        Log.d(TAG, "reloadTiles");
        manager.removeAllTiles();

        TileHelper tilehelper = new TileHelper(DashboardActivity.this);
        JSONArray list = getTilesData(tilehelper);

        if (list != null && list.length() > 0) {
            orderTiles(list, app);
        } else {
            initDashboard();
        }
        // Saves even after the initDashboard fallback, so an empty saved order is replaced by the
        // order initDashboard produced.
        saveTilesToPrefs(tilehelper);
    }

    /**
     * Uses the index stored by setSelectedElement. It returns early when the index is -1 or no
     * longer within the manager's tile count.
     */
    private void restoreState() {
        int selectedElementPos = getSelectedElementPosition();
        if(selectedElementPos == -1)
            return;

        List<Tile> tmpTiles = manager.getTiles();
        if(tmpTiles.size() <= selectedElementPos)
            return;
        
        selectedTile = (BasicTile)tmpTiles.get(selectedElementPos);
        View  view = selectedTile.getRootView();

        // The menu or dialog is reopened only when the tile view is still attached to a parent. A
        // detached view in DIALOG mode does nothing.
        if(restoreDialogType == DialogTypeToRestore.CONTEXT_MENU) {
            if(view.getParent() != null)
                openContextMenu(view);
            return;
        }
        else if(restoreDialogType == DialogTypeToRestore.DIALOG) {
            if(view.getParent() != null) {
                view.setSelected(true);
                showAlertDialog(getSelectedElementAction());
                return;
            }
        }
    }

    public void setOnTileLongClickListener(final BasicTile tile) {
        // Tiles of the new type consume long presses but ignore menus, drags and drag events.
        final boolean canRespondToEvents = !tile.isNewTypeTile();
        tile.getRootView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (canRespondToEvents) {
                    if (!reorderModeOn) {
                        List<Tile> tmpTiles = manager.getTiles();
                        for (int i = 0; i < tmpTiles.size(); i++) {
                            Tile t = tmpTiles.get(i);
                            if (t == tile) {
                                // The index is recorded as DIALOG first. onCreateContextMenu then
                                // records it again as CONTEXT_MENU when the menu opens.
                                setSelectedElement(i, DialogTypeToRestore.DIALOG, -1);
                                break;
                            }
                        }
                        setTileSettingMode(tile);
                        selectedTile = tile;
                        View view = selectedTile.getRootView();
                        if (view.getParent() != null)
                            openContextMenu(view);
                        return true;
                    } else {
                        performDragAndDrop(tile, v);
                    }
                }
                return true;
            }
        });

        tile.getRootView().setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // isReordering is set only while reorder mode is on. When a drag ends, a fresh
                // countdown starts, which gives the user time to begin the next drag.
                if (canRespondToEvents && reorderModeOn) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            isReordering = true;
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            new TimeCounter(DashboardActivity.this).execute((long) 5000);
                            isReordering = false;
                            break;
                    }
                }
                // Returning false tells the framework that this listener does not accept the drag.
                return false;
            }
        });

        tile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean res = false;
                if (reorderModeOn) {
                    // In reorder mode, a touch-down starts the drag at once and is consumed.
                    // Otherwise the touch is passed on.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        performDragAndDrop(tile, view);
                        res = true;
                    }
                }
                return res;
            }
        });
    }

    /**
     * set color scheme
     */
    private void setTheme() {
        TileHelper tilesHelper = new TileHelper(DashboardActivity.this);
        // Despite its name, the stored value is parsed as a decimal int, so it must be the color
        // integer written in base 10. For example, "-16777216" is opaque black.
        String hex = tilesHelper.getBackgroundThemeColor();
        if (hex != null) {
            int color = Integer.parseInt(hex);
            scroll.setBackgroundColor(color);
            setToolbarColor(color);
        }
    }

    private void performDragAndDrop(BasicTile vi, View view) {
        // The second call passes the tile the first call just selected. It ends reorder mode,
        // which saves the order, and restarts it on the same tile, so a new countdown starts
        // before the drag.
        activateReorder(vi);
        activateReorder(selectedTile);
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        // Starts a framework drag with no clip data. The tile view serves as both the shadow and
        // the local state.
        view.startDrag(null, shadowBuilder, view, 0);
    }

    /**
     * Only one tile stays in setting mode: the previous selection is switched off before the new
     * tile is switched on.
     */
    protected void setTileSettingMode(BasicTile t) {
        if (selectedTile != null)
            selectedTile.setTileSettingMode(false);
        t.setTileSettingMode(true);
    }

    /**
     * When disabling, the selected tile is skipped, and it is re-enabled at the end whatever value
     * is passed.
     */
    protected void setTilesEnabled(boolean value) {
        List<Tile> tiles = manager.getTiles();
        for (Tile t : tiles) {
            if (!value && t == selectedTile) // Don't disable selected tile
                continue;
            ((BasicTile) t).setEnabled(value);
        }
        if (selectedTile != null)
            selectedTile.setEnabled(true);
    }

    /**
     * For each saved entry, in order, the first unplaced candidate equal to it is added (check =
     * true) and removed from the candidates. Entries with no match are skipped, and leftover
     * candidates are appended in list order. Example: saved [B, A] with candidates [A, B, C] gives
     * B, A, C.
     */
    protected void orderTiles(JSONArray ar, AladdinApplication app) {
        beforeTilesRedraw();
        removeDiscardDevicesTiles();
        List<Tile> tiles = loadTilesList();

        try {
            for (int i = 0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                for (Iterator iterator = tiles.iterator(); iterator.hasNext(); ) {
                    BasicTile t = (BasicTile) iterator.next();

                    if (t.equalsToJSON(obj)) {
                        if (t.getType().ordinal() == TileType.CAMERA.ordinal()){
                            // Only camera tiles take a saved size. "BIG" selects BIG, and any
                            // other value, including a missing field, selects SMALL.
                            String size = obj.optString("Size");
                            t.setSize(TileSizeType.BIG.name().equals(size) ? BasicTile.BIG : BasicTile.SMALL);
                        }
                        addTile(t, true);
                        iterator.remove();
                        break;
                    }
                }
            }
            if (!tiles.isEmpty())
                addMissingTiles(tiles);
            //filter by mode
            if(mode == DashboardMode.CAMERA.getValue()){
                removeTilesAccordingToMode();
            }
            manager.redrawViews();
            afterTilesRedraw();
        } catch (JSONException e) {
            CrashlyticsLog.e(TAG, "orderTiles failed: " + e.getMessage());
        }
    }

    private void addMissingTiles(List<Tile> tiles) {
        for (Tile t : tiles)
            addTile(t);
    }

    /**
     * shouldAddTile can veto any tile. check is true for tiles matched from the saved order and
     * false for appended ones. Accepted tiles get this context, the long-press, drag and touch
     * listeners, and the scroll listener before the manager adds them.
     */
    private void addTile(Tile t, boolean check){
        if(shouldAddTile(t, check)){
            BasicTile lt = (BasicTile) t;
            lt.setContext(this);
            setOnTileLongClickListener(lt);
            lt.setOnDashboardScrollListener(this);
            manager.addTile(t, false);
        }
    }

    private void addTile(Tile t){
        addTile(t, false);
    }

    protected void beforeTilesRedraw() {
        // implemented in subclasses
    }

    protected void afterTilesRedraw() {
        // implemented  in subclasses
    }

    /**
     * Used when no saved order exists. Every candidate goes through addTile in loadTilesList
     * order, followed by the camera-mode filter.
     */
    public void initDashboard() {
        beforeTilesRedraw();

        removeDiscardDevicesTiles();
        List<Tile> tiles = loadTilesList();
        for (Tile t : tiles)
            addTile(t);

        if(mode == DashboardMode.CAMERA.getValue()){
            removeTilesAccordingToMode();
        }
        manager.redrawViews();
        afterTilesRedraw();
    }

    /**
     * Hook for subclasses. By default it accepts every tile.
     */
    protected boolean shouldAddTile(Tile t, boolean check){
        return true;
    }

    protected void saveTilesSizeToPrefs(TileHelper tilehelper) {
        //implement in child
    }

    protected void deviceLoaded(Bundle b) {

        // All tiles the application holds for the device are appended to the manager, and the
        // order is saved at once.
        List<Tile> tiles = app.findDeviceTilesByDeviceId(b.getString("EXTRA_BUNDLED_ID"));
        manager.addTiles(tiles);
        for (int ind = 0; ind < tiles.size(); ind++) {
            BasicDeviceTile tile = (BasicDeviceTile) tiles.get(ind);
            tile.setContext(this);
        }
        saveTilesToPrefs(new TileHelper(DashboardActivity.this));
    }

    protected void sceneLoaded(Bundle b) {
        // The tile found for the scene id is cast to SceneTile, appended to the manager, and the
        // order is saved.
        Tile tiles = app.findSceneTileBySceneId(b.getString("EXTRA_BUNDLED_ID"));
        manager.addTile(tiles, false);
        ((SceneTile) tiles).setContext(this);
        saveTilesToPrefs(new TileHelper(DashboardActivity.this));
    }

    protected void scenesLoaded() {
        // implement in child
    }

    public void sendEventMessage(int message) {
        AladdinEventBus.send(message);
    }

    /**
     * A null id gives false. Matching is by substring, as in getTilesById.
     */
    protected boolean isTilePresent(String id, List<Tile> tiles) {
        if (id == null)
            return false;
        boolean found = false;
        for (Tile t : tiles) {
            if (t.getId().contains(id)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Unlike isTilePresent, this requires an exact id match. It returns null for a null id or when
     * no tile matches.
     */
    public Tile getTileById(String id, List<Tile> tiles) {
        if (id == null)
            return null;
        Tile tile = null;
        for (Tile t : tiles)
            if (t.getId().equals(id)) {
                tile = t;
                break;
            }
        return tile;
    }

    /**
     * Keeps only CAMERA and CLIMATE tiles, removing the others through the iterator of the
     * manager's list.
     */
    private void removeTilesAccordingToMode() {
        List<Tile> tiles = manager.getTiles();
        for (Iterator iterator = tiles.iterator(); iterator.hasNext(); ) {
            Tile t = (Tile) iterator.next();
            TileType type = ((BasicTile) t).getType();
            if (!TileType.CAMERA.equals(type) && !TileType.CLIMATE.equals(type)) {
                iterator.remove();
            }
        }
    }

    /**
     * Sends the device id and the session id as a JSON object to the application's delete call. A
     * JSON error is only printed.
     */
    public void deleteDevice(Device device) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", device.getID());
            jsonObject.put("sessionid", app.getSessionId());
            app.redisDeleteDevice(device, jsonObject.toString());
            Bundle b = new Bundle();
            b.putString("EXTRA_BUNDLED_ID", device.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the delete request, SCENES_ADDED is posted with the scene id, and onEvent routes it to
     * scenesLoaded.
     */
    public void deleteScene(Scene scene) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", scene.getID());
            jsonObject.put("sessionid", app.getSessionId());
            app.redisDeleteScene(scene, jsonObject.toString());
            Bundle b = new Bundle();
            b.putString("EXTRA_BUNDLED_ID", scene.getID());
            AladdinEventBus.send(EventConstants.SCENES_ADDED, b);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeDiscardDevicesTiles() {
        // The data manager is asked to load discarded devices before the application's map is
        // read.
        app.getAppDataManager().getDiscardedDevices(app);
        Map<String, String> discardedDevices = app.getDiscardedDevices();
        if (discardedDevices == null) {
            return;
        }
        if (app.getDevices() == null) {
            return;
        }
        app.getDevices().iterator();

        // Device tiles whose device id is a key in the discarded map are removed from the
        // application's list. Nothing happens when the map or the device list is null.
        if (app.getDeviceTiles() != null) {
            for (Iterator<Tile> deviceI = app.getDeviceTiles().iterator(); deviceI
                    .hasNext(); ) {
                Tile tile = deviceI.next();
                if (tile instanceof BasicDeviceTile) {
                    BasicDeviceTile dt = (BasicDeviceTile) tile;
                    String deviceId = dt.getDevice().getID();
                    // receivedDeleteMessage records the device address; a device the gateway finds
                    // again is a new device whose id is that address, so it matches here.
                    if (discardedDevices.containsKey(deviceId)) {
                        deviceI.remove();
                    }

                }
            }
        }
    }

    @Override
    public boolean onBack(){
        boolean result = false;
        // The superclass gets first chance at the back press. If it declines, back ends reorder
        // mode and is consumed; otherwise false is returned.
        if (!(result = super.onBack())){
            result = true;
            if(reorderModeOn)
                deactivateReorder();
            else 
                result = false;
        }
        return result;
    }

    public boolean isReorderModeOn() {
        return reorderModeOn;
    }

    protected void hideDashboardDescription() {
        description_ll.setVisibility(View.GONE);
    }

    /**
     * Shows the description panel and sets its text from the given string resource.
     */
    protected void setDashboardDescription(int res) {
        description_ll.setVisibility(View.VISIBLE);
        TextView description_tv = (TextView) findViewById(R.id.description);
        description_tv.setText(res);
    }

    protected void setMessage() {
        // implement in child
    }

    @Override
    public void stopScrolling() {
        // Stops the scroll view and the grid from intercepting touches, so a tile can keep
        // tracking a gesture. startScrolling undoes this.
        scroll.requestDisallowInterceptTouchEvent(true);
        grid.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void startScrolling() {
        scroll.requestDisallowInterceptTouchEvent(false);
        grid.requestDisallowInterceptTouchEvent(false);
    }
}
