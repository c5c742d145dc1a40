/*
 * Robolectric tests that set up the dashboard, settings and menu activities and drive them through
 * clicks, touch, drag and dialog events. They check two things: the tile list in the static
 * `TilesFactory.getManager()`, and what the `gateway` object recorded or stored. The small static
 * helpers find tiles by id, open a tile's long-press menu, replay drags over tile centres and read
 * `ColorDrawable` colours. The tests combine these with the base class's login, `waitFor`,
 * `idleFor`, `opened` and `tap` helpers. Because the manager is static, `tileIds()` and `tile()`
 * read whatever tiles the dashboard set up most recently put there, so the order in which
 * activities are built matters.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.activity.AboutQBeeActivity;
import com.weldenor.aladdinmobile.activity.DashboardSettings;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.DiscardedDashboardActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.NewDeviceForm;
import com.weldenor.aladdinmobile.activity.SceneDashboardActivity;
import com.weldenor.aladdinmobile.activity.SettingsActivity;
import com.weldenor.aladdinmobile.activity.SwitchesDashboard;
import com.weldenor.aladdinmobile.activity.tilesettings.TileSettingsActivity;
import com.weldenor.aladdinmobile.adapter.IconAdapter;
import com.weldenor.aladdinmobile.enums.DashboardMode;
import com.weldenor.aladdinmobile.model.MenuItem;
import com.weldenor.aladdinmobile.tile.TilesFactory;
import com.weldenor.aladdinmobile.view.ColorPickerDialog;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The dashboards, their tiles and the left menu. */
public class DashboardTest extends AppTestBase {

    /**
     * Casts the found view to `TextView`. An id missing from the activity's layout gives a
     * `NullPointerException`, and a non-text view gives a `ClassCastException`; either one fails
     * the test.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only works for views whose background is a plain `ColorDrawable`. Any other drawable throws
     * a `ClassCastException`.
     */
    private static int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Opens a colour setting's palette and taps the cell at the given fraction of its width and height. */
    private static void pick(Activity a, int picker, float fx, float fy) {
        View row = a.findViewById(picker);
        // Clicking the label opens the palette. The 100 ms idle lets it lay out, so the width and
        // height read below are real sizes rather than zero.
        row.findViewById(R.id.picker_label).performClick();
        idleFor(100);
        View palette = row.findViewById(R.id.container);
        // The fractions map to pixels inside the palette. For example, 0.05 and 0.3 on a 400×200
        // palette touch at (20, 60).
        float x = palette.getWidth() * fx, y = palette.getHeight() * fy;
        // A DOWN and an UP at the same point with the same times make a tap with no movement, so
        // the palette treats it as a selection rather than a drag.
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static List<String> tileIds() {
        // Keeps the manager's order, so tests that compare with `List.of` also check tile order.
        // Tests that don't care about order wrap the result in a `HashSet`.
        return TilesFactory.getManager().getTiles().stream().map(Tile::getId).collect(Collectors.toList());
    }

    private static View tile(String id) {
        // The id must belong to a tile on the dashboard set up most recently, since the lookup
        // goes through the shared manager.
        return TilesFactory.getManager().findTileByTag(id).getRootView();
    }

    /** Long-presses a tile and chooses this entry of its menu. */
    private static void tileMenu(Activity a, String tileId, int entry) {
        View pressed = tile(tileId), inner = pressed.findViewById(R.id.layout);
        (inner != null && inner.isLongClickable() ? inner : pressed).performLongClick(); // a switch tile takes it on its inner layout
        idleFor(100);
        // The long-press menu is taken to be the latest dialog, an `AlertDialog` with a list.
        // Entries are matched by their displayed label against the string resource.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (a.getString(entry).equals(String.valueOf(list.getItemAtPosition(i)))) {
                // Passes a null view with the position also used as the id, which is enough for
                // the dialog's item click listener to pick the entry.
                list.performItemClick(null, i, i);
                idleFor(100);
                return;
            }
        }
        // Reached only when no label matched, so the failure names both the missing entry and the
        // tile.
        throw new AssertionError("no " + a.getString(entry) + " in the menu of " + tileId);
    }

    /** The finger of a drag (the grid's drag events) over the middle of a tile, or off the grid. */
    private static void drag(Activity a, int action, View dragged, String overTile) {
        // The dragged view travels as local state, which is how the grid's drag handling can tell
        // which tile is being moved.
        DragEventBuilder event = DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged);
        // With no target tile, X and Y stay at the builder's defaults. The tests pass null only
        // for `ACTION_DRAG_STARTED` and `ACTION_DRAG_ENDED`.
        if (overTile != null) {
            View over = tile(overTile);
            // Aims at the tile's centre: a tile with left 0 and width 200 gives x = 100, and the
            // same applies to y with top and height.
            event.setX(over.getLeft() + over.getWidth() / 2f).setY(over.getTop() + over.getHeight() / 2f);
        }
        a.findViewById(R.id.grid).dispatchDragEvent(event.build());
        // A long idle so any animation or re-layout caused by the move settles before the tile
        // order is read.
        idleFor(500);
    }

    @Test
    public void homeShowsItsTilesAndKeepsTheOrderTheyAreDraggedIntoAfterARestart() {
        ActivityController<MainMenuActivity> controller = loginAtHome();
        MainMenuActivity home = controller.get();
        // The total power text appearing is the sign that device data has arrived and the home
        // tiles are filled in.
        waitFor(() -> texts(home).contains("120 W"));
        List<String> ids = List.of("3-QBee-LocationTile", "4-QBee-TotalPowerTile", TilesFactory.MEDIA_MENU_TILE_ID, TilesFactory.HOME_TILE_ID,
                TilesFactory.SETTINGS_TILE_ID, TilesFactory.GETTING_STARTED_TILE_ID, TilesFactory.REMOTE_TILE_ID);
        assertEquals(ids, tileIds());
        tap(home, home.getString(R.string.Welcome));
        assertEquals(AboutQBeeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The reorder entry has to be chosen first; the drag events below are sent only after it.
        tileMenu(home, ids.get(0), R.string.ReorderTile);
        View weather = tile(ids.get(0));
        drag(home, DragEvent.ACTION_DRAG_STARTED, weather, null);
        drag(home, DragEvent.ACTION_DRAG_LOCATION, weather, ids.get(1));
        drag(home, DragEvent.ACTION_DRAG_LOCATION, weather, ids.get(1));
        // Hovering twice over the second tile leaves the list unchanged, so a hover alone does not
        // reorder the tiles while the drag is still in progress.
        assertEquals(ids, tileIds());
        drag(home, DragEvent.ACTION_DRAG_LOCATION, weather, ids.get(2));
        drag(home, DragEvent.ACTION_DRAG_ENDED, weather, null);
        // Back is pressed after the drag ends and before the new order is checked.
        home.onBackPressed();
        List<String> dragged = new ArrayList<>(ids);
        // The expected result is a swap, not an insertion. After hovering last over the third tile
        // and ending the drag, the location tile and the media menu tile trade places (0 and 2)
        // and the rest keep their positions.
        Collections.swap(dragged, 0, 2);
        assertEquals(dragged, tileIds());

        // Destroying and rebuilding home shows the dragged order was stored, not just held in the
        // live views.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertEquals(dragged, tileIds());
    }

    @Test
    public void connectedHomeCamerasSwitchesAndScenesShowTheirTiles() {
        MainMenuActivity home = loginAtHome().get();
        tap(home, home.getString(R.string.ConnectedHome));
        DeviceDashboardActivity devices = opened(DeviceDashboardActivity.class).get();
        assertEquals(home.getString(R.string.ConnectedHome), text(devices, R.id.toolbar_title));
        // Compared as a set because only membership matters here. The new-device tile uses the
        // device's address as its id prefix instead of a device number.
        assertEquals(Set.of("1-QBee-SwitchTile", "2-QBee-HuebulbTile", "3-QBee-LocationTile", "4-QBee-TotalPowerTile",
                "0A0B0C0D0E07-QBee-NewDeviceTile", "5-QBee-CameraTile", "QBee-Menu-Events", "QBee-Menu-Scheduler", "QBee-Menu-Scenes"), new HashSet<>(tileIds()));
        // The `"CAMERA"` extra carries a `DashboardMode` value and selects the camera-only
        // dashboard; only the camera tile is expected.
        Intent cameras = new Intent(app(), DeviceDashboardActivity.class).putExtra("CAMERA", DashboardMode.CAMERA.getValue());
        assertEquals(home.getString(R.string.Cameras), text(Robolectric.buildActivity(DeviceDashboardActivity.class, cameras).setup().get(), R.id.toolbar_title));
        assertEquals(List.of("5-QBee-CameraTile"), tileIds());
        Robolectric.buildActivity(SwitchesDashboard.class).setup();
        assertEquals(List.of("1-QBee-SwitchTile"), tileIds());
        SceneDashboardActivity scenes = Robolectric.buildActivity(SceneDashboardActivity.class).setup().get();
        // Scene tiles use the bare scene id as their tile id, without the `-QBee-` suffix the
        // device tiles have.
        assertEquals(List.of("1"), tileIds());
        assertTrue(texts(scenes).contains("Evening"));
    }

    private static void swipe(View tile) {
        View layout = tile.findViewById(R.id.layout);
        // Moves from 5 px inside the left edge to 5 px inside the right edge at mid-height. Over
        // the 0, 10 and 20 ms timestamps below, this reads as a fast horizontal swipe.
        float y = layout.getHeight() / 2f, from = 5, to = layout.getWidth() - 5;
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
    }

    private static String state(String tileId) {
        // Reads the tile's state line. It shows on or off, or, for a switch that is on, its power.
        return ((TextView) tile(tileId).findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void swipingASwitchOrABulbSwitchesItAndTheTileFollowsTheGateway() {
        loginAtHome();
        DeviceDashboardActivity devices = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        String on = devices.getString(R.string.OnCap), off = devices.getString(R.string.OffCap);
        // A switch that is on shows its power rather than the word for on.
        assertEquals("12 W", state("1-QBee-SwitchTile")); // on: its power
        assertEquals(off, state("2-QBee-HuebulbTile"));
        swipe(tile("1-QBee-SwitchTile"));
        swipe(tile("2-QBee-HuebulbTile"));
        // Both tiles must flip. The switch goes off and the bulb comes on only after the gateway
        // reports the new states back.
        waitFor(() -> off.equals(state("1-QBee-SwitchTile")) && on.equals(state("2-QBee-HuebulbTile")));
        // A switch is sent a `relay` command and a bulb an `on` command, each with the target
        // state in `args`.
        assertEquals(List.of("{\"name\":\"relay\",\"args\":{\"state\":\"off\"}}"), gateway.heard("device:1:command"));
        assertEquals(List.of("{\"name\":\"on\",\"args\":{\"state\":\"on\"}}"), gateway.heard("device:2:command"));
        assertEquals("off", gateway.get("device:1:state:relay"));
    }

    @Test
    public void tappingABulbShowsItsColourAndAPickedColourIsSentToIt() {
        loginAtHome();
        Robolectric.buildActivity(DeviceDashboardActivity.class).setup();
        View bulb = tile("2-QBee-HuebulbTile"), layout = bulb.findViewById(R.id.layout);
        ViewGroup colours = bulb.findViewById(R.id.additional_content);
        // The colour row stays hidden until the bulb's layout is tapped.
        assertEquals(View.GONE, colours.getVisibility());
        // A press held 50 ms at one point counts as a tap on the layout rather than a swipe.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
        assertEquals(View.VISIBLE, colours.getVisibility());
        colours.getChildAt(0).performClick();
        // The picker's palette is the first child of the dialog's content view.
        ViewGroup dialog = ((ColorPickerDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.content);
        GridView palette = (GridView) dialog.getChildAt(0);
        palette.performItemClick(null, 0, 0);
        idleFor(100);
        assertEquals(View.GONE, colours.getVisibility());
        float[] hsv = new float[3];
        // Palette items are hex strings without the `#`, so it is added before parsing to work out
        // the hue the app should send.
        Color.colorToHSV(Color.parseColor("#" + palette.getAdapter().getItem(0)), hsv);
        // Hue in degrees is scaled from 0–360 to 0–65280 (255 × 256). For example, 180° gives 0.5
        // × 65280 = 32640, and red at 0° gives 0.
        String hue = String.valueOf(Math.round(hsv[0] / 360 * 255 * 256));
        waitFor(() -> hue.equals(gateway.get("device:2:state:hue")));
        // Saturation in the command is always 200 for this palette pick. Only the hue comes from
        // the chosen colour.
        assertEquals(List.of("{\"name\":\"color\",\"args\":{\"hue\":" + hue + ",\"sat\":200}}"), gateway.heard("device:2:command"));
    }

    @Test
    public void scheduledScenesAndDevicesAreMarkedAndTappingASceneRunsIt() {
        loginAtHome();
        // One action template serves both schedules: the target kind (`scene` or `device`) and the
        // action name are filled in, and the target id is always `1`.
        String action = "{\"target\":\"%s\",\"target_id\":\"1\",\"name\":\"%s\",\"args\":{}}";
        app().redisSetSchedule("[{\"name\":\"Night\",\"active\":true,\"time\":\"22:00\",\"days\":[1],\"actions\":[" + String.format(action, "scene", "activate")
                + "]},{\"name\":\"Off\",\"active\":true,\"time\":\"23:00\",\"days\":[1],\"actions\":[" + String.format(action, "device", "relay") + "]}]");
        // Waits until the gateway has stored the schedule before any activity reads it.
        waitFor(() -> gateway.get("schedule").contains("Night"));
        // Setting up home loads the schedules into the app, which the dashboards below need to
        // mark scheduled tiles.
        Robolectric.buildActivity(MainMenuActivity.class).setup(); // home loads the schedules
        waitFor(() -> app().getSchedules() != null && app().getSchedules().size() == 2);
        Robolectric.buildActivity(DeviceDashboardActivity.class).setup();
        // Only device 1 is the target of a schedule, so the switch shows the scheduler mark and
        // the bulb does not.
        assertEquals(View.VISIBLE, tile("1-QBee-SwitchTile").findViewById(R.id.scheduler).getVisibility());
        assertEquals(View.GONE, tile("2-QBee-HuebulbTile").findViewById(R.id.scheduler).getVisibility());
        SceneDashboardActivity scenes = Robolectric.buildActivity(SceneDashboardActivity.class).setup().get();
        assertEquals(View.VISIBLE, tile("1").findViewById(R.id.scheduler).getVisibility());

        tap(scenes, "Evening");
        // Running the scene turns the switch off and the bulb on; both are read back from gateway
        // state.
        waitFor(() -> "off".equals(gateway.get("device:1:state:relay")) && "on".equals(gateway.get("device:2:state:on")));
        assertEquals(List.of("{\"name\":\"activate\",\"args\":{\"scene_id\":\"1\"}}"), gateway.heard("scene:command"));
    }

    @Test
    public void tilePreferencesRenameAndIconGoToTheGatewayAndColoursAndHomeAliasAreKept() {
        loginAtHome();
        DeviceDashboardActivity devices = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        tileMenu(devices, "1-QBee-SwitchTile", R.string.TilePreferences);
        TileSettingsActivity prefs = opened(TileSettingsActivity.class).get();
        ((EditText) prefs.findViewById(R.id.tile_name)).setText("Desk");
        prefs.findViewById(R.id.icon_setting).performClick();
        idleFor(100);
        // The icon grid is the first child of the fragment container that the icon setting opened.
        GridView icons = (GridView) ((ViewGroup) prefs.findViewById(R.id.fragment_container)).getChildAt(0);
        // The name is read before the click so the later check can compare it with what the
        // gateway stores as the icon.
        String icon = ((IconAdapter) icons.getAdapter()).getName(1);
        icons.performItemClick(null, 1, 1);
        idleFor(100);
        pick(prefs, R.id.background_color, 0.05f, 0.3f);
        int colour = colour(prefs.findViewById(R.id.background_color).findViewById(R.id.picker_value));
        ((CompoundButton) prefs.findViewById(R.id.dashboard_alias_switch)).setChecked(true);
        shadowOf(prefs).clickMenuItem(R.id.item_accept);
        // Only the name and icon are awaited on the gateway. The colour and alias are checked by
        // reopening the settings from home below.
        waitFor(() -> "Desk".equals(gateway.get("device:1:meta:name")) && icon.equals(gateway.get("device:1:meta:icon")));

        MainMenuActivity home = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The switch tile now being among home's tiles shows the alias took effect.
        assertTrue(tileIds().contains("1-QBee-SwitchTile"));
        assertTrue(texts(home).contains("Desk"));
        tileMenu(home, "1-QBee-SwitchTile", R.string.TilePreferences);
        prefs = opened(TileSettingsActivity.class).get();
        assertEquals(colour, colour(prefs.findViewById(R.id.background_color).findViewById(R.id.picker_value)));
        assertTrue(((CompoundButton) prefs.findViewById(R.id.dashboard_alias_switch)).isChecked());
    }

    @Test
    public void aLightsTilePreferencesShowItsNameAndRenameItsDevice() {
        loginAtHome();
        DeviceDashboardActivity devices = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        tileMenu(devices, "2-QBee-HuebulbTile", R.string.TilePreferences);
        ActivityController<TileSettingsActivity> prefs = opened(TileSettingsActivity.class);
        EditText name = prefs.get().findViewById(R.id.tile_name);
        assertEquals("Bulb", name.getText().toString());
        name.setText("Desk light");
        shadowOf(prefs.get()).clickMenuItem(R.id.item_accept);
        // Finishing the settings screen by hand stands in for its return to the dashboard.
        prefs.pause().stop().destroy(); // finished: back to the dashboard
        waitFor(() -> "Desk light".equals(gateway.get("device:2:meta:name")));
        // Besides the gateway key, the app's own device model carries the new name.
        assertEquals("Desk light", app().findDeviceByID("2").getName());
    }

    private static AlertDialog dialogSaying(Activity a, int message) {
        // Returns the latest dialog after checking its message, so the caller can press one of its
        // buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void tileMenuDeletesDevicesOnTheHomeNetworkOnlyDeletesScenesAndResizesCameras() {
        loginAtHome();
        DeviceDashboardActivity devices = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        // The starting width of the camera tile, to compare against after the resize.
        int small = tile("5-QBee-CameraTile").getWidth();
        tileMenu(devices, "5-QBee-CameraTile", R.string.ChangeSize);
        // "Change size" more than doubles the width, and rebuilding the dashboard keeps the larger
        // size.
        assertTrue(tile("5-QBee-CameraTile").getWidth() > 2 * small);
        Robolectric.buildActivity(DeviceDashboardActivity.class).setup();
        assertTrue(tile("5-QBee-CameraTile").getWidth() > 2 * small);

        // Off the home network, deleting shows the remote-network warning instead of the removal
        // warning.
        app().setLocalConnection(false); // connected from outside the home
        tileMenu(devices, "2-QBee-HuebulbTile", R.string.Delete);
        dialogSaying(devices, R.string.RemoteNetworkWarning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app().setLocalConnection(true);
        // Back on the local connection, the same menu entry shows the device removal warning.
        tileMenu(devices, "2-QBee-HuebulbTile", R.string.Delete);
        dialogSaying(devices, R.string.RemoveDeviceWarning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting removes the tile and also drops from the schedule any action targeting device
        // 2.
        waitFor(() -> !tileIds().contains("2-QBee-HuebulbTile") && !gateway.get("schedule").contains("\"target_id\":\"2\""));
        // The delete request carries the device id together with the current session id.
        assertEquals(List.of("{\"id\":\"2\",\"sessionid\":\"" + app().getSessionId() + "\"}"), gateway.heard("device:2:delete"));
        // Home is rebuilt to show the deleted device's tile is gone there too.
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertFalse(tileIds().contains("2-QBee-HuebulbTile"));

        SceneDashboardActivity scenes = Robolectric.buildActivity(SceneDashboardActivity.class).setup().get();
        tileMenu(scenes, "1", R.string.RemoveScene);
        dialogSaying(scenes, R.string.RemoveSceneWarning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing a scene deletes both its name key and its commands key on the gateway.
        waitFor(() -> !texts(scenes).contains("Evening") && gateway.get("scene:1:name") == null && gateway.get("scene:1:commands") == null);
    }

    @Test
    public void aDeviceRenamedOrAddedOnTheGatewayShowsWithoutAReconnect() {
        loginAtHome();
        DeviceDashboardActivity devices = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        gateway.set("device:1:meta:name", "Desk");
        // A device appears once its class, name and state are set. Class `switch` gives it a tile
        // id ending in `-QBee-SwitchTile`.
        gateway.set("device:9:meta:class", "switch");
        gateway.set("device:9:meta:name", "Heater");
        gateway.setState("9", "relay", "off");
        // Both the rename and the new device must show on the open dashboard without logging in
        // again.
        waitFor(() -> texts(devices).contains("Desk") && tileIds().contains("9-QBee-SwitchTile"));
        assertTrue(texts(devices).contains("Heater"));
    }

    @Test
    public void aDiscardedDeviceLeavesTheDashboardsAndIsListedUnderDiscardedDevices() {
        loginAtHome();
        Robolectric.buildActivity(DeviceDashboardActivity.class).setup();
        // The new-device tile is tapped only after the app reports an internet connection.
        waitFor(() -> app().hasInternetConnection());
        tile("0A0B0C0D0E07-QBee-NewDeviceTile").performClick();
        NewDeviceForm form = opened(NewDeviceForm.class).get();
        form.findViewById(R.id.discard_btn).performClick();
        dialogSaying(form, R.string.DiscardDeviceMessage).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // Rebuilding the dashboard shows the discarded device's tile is gone.
        Robolectric.buildActivity(DeviceDashboardActivity.class).setup();
        assertFalse(tileIds().contains("0A0B0C0D0E07-QBee-NewDeviceTile"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.discarded_device_btn).performClick();
        DiscardedDashboardActivity discarded = opened(DiscardedDashboardActivity.class).get();
        // The discarded dashboard lists exactly the device that was discarded.
        assertEquals(List.of("0A0B0C0D0E07-QBee-NewDeviceTile"), tileIds());
        assertEquals(discarded.getString(R.string.DiscardedDevices), text(discarded, R.id.toolbar_title));
    }

    @Test
    public void aFailedGatewayUpgradeShowsATileThatATapClearsAndAFoundDeviceOfAnyClassShows() {
        // The failed upgrade state and the found sensor are put on a freshly reset gateway before
        // login, so the first load sees them.
        resetGateway().setState("6", "upgrade", "failed");
        // The found device's class is `sensor`, yet it still gets a new-device tile.
        gateway.set("newdevice:0A0B0C0D0E08", "{\"class\":\"sensor\",\"vendor\":\"Stand-in\",\"model\":\"Door\",\"domain\":\"zwave\",\"address\":\"0A0B0C0D0E08\"}");
        setWifi(true);
        logIn("demo", "Demo1234");
        opened(MainMenuActivity.class);
        // Waits until device tiles have been loaded before setting up the dashboard.
        waitFor(() -> app().getDeviceTiles() != null);
        DeviceDashboardActivity devices = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        View upgrade = tile("6-QBee-GatewayUpgradeTile");
        assertEquals(devices.getString(R.string.FirmwareUpgradeUpgradeFailed), ((TextView) upgrade.findViewById(R.id.upgrade_status)).getText().toString());
        // Tapping the failed-upgrade tile removes it right away, with no wait.
        upgrade.performClick();
        assertFalse(tileIds().contains("6-QBee-GatewayUpgradeTile"));
        assertTrue(tileIds().contains("0A0B0C0D0E08-QBee-NewDeviceTile"));
    }

    @Test
    public void lookAndFeelIsKeptOnTheDashboardsAndResetRestoresIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.look_and_feel_btn).performClick();
        // Only peeks, so the started intent stays queued, and reuses it to build the look-and-feel
        // screen.
        Intent next = shadowOf(settings).peekNextStartedActivity();
        DashboardSettings look = Robolectric.buildActivity(DashboardSettings.class, next).setup().get();
        // The standard colours, taken before any pick so the reset can be checked against them.
        int standardTile = colour(look.findViewById(R.id.tile)), standardBackground = colour(look.findViewById(R.id.background));
        // The tile and background picks touch opposite corners of their palettes, so each differs
        // from its standard colour.
        pick(look, R.id.tile_color, 0.05f, 0.3f);
        pick(look, R.id.background_color, 0.95f, 0.9f);
        int tile = colour(look.findViewById(R.id.tile)), background = colour(look.findViewById(R.id.background));
        assertNotEquals(standardTile, tile);
        assertNotEquals(standardBackground, background);
        shadowOf(look).clickMenuItem(R.id.item_accept);

        SwitchesDashboard switches = Robolectric.buildActivity(SwitchesDashboard.class).setup().get();
        // The chosen background applies to the switches dashboard's scroll view.
        assertEquals(background, colour(switches.findViewById(R.id.scroll)));
        look = Robolectric.buildActivity(DashboardSettings.class).setup().get();
        assertEquals(tile, colour(look.findViewById(R.id.tile)));
        // After reset, a freshly built settings screen shows the standard colours again.
        look.findViewById(R.id.reset_btn).performClick();
        look = Robolectric.buildActivity(DashboardSettings.class).setup().get();
        assertEquals(standardTile, colour(look.findViewById(R.id.tile)));
        assertEquals(standardBackground, colour(look.findViewById(R.id.background)));
    }

    @Test
    public void leftMenuOpensFromTheToolbarAndEachEntryOpensItsScreen() {
        DeviceDashboardActivity home = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // The left menu stays hidden until the toolbar's settings icon is clicked.
        assertEquals(View.GONE, drawer.getVisibility());
        home.findViewById(R.id.settings_icon).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        ShadowActivity shadow = shadowOf(home);
        // Each row holds a menu label, the activity it should start, and the mode expected in the
        // `"CAMERA"` extra.
        Object[][] entries = {{R.string.Cameras, DeviceDashboardActivity.class, DashboardMode.CAMERA},
                {R.string.Switches, SwitchesDashboard.class, DashboardMode.DEFAULT},
                {R.string.Scenes, SceneDashboardActivity.class, DashboardMode.DEFAULT},
                {R.string.Help, AboutQBeeActivity.class, DashboardMode.DEFAULT}};
        for (Object[] entry : entries) {
            int position = 0;
            // Searches for the entry with this label. A label not in the list would run past the
            // end and fail.
            while (((MenuItem) drawer.getItemAtPosition(position)).getNameId() != (int) entry[0]) {
                position++;
            }
            drawer.performItemClick(null, position, position);
            Intent next = shadow.peekNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            // A missing extra reads as -1, so this compares the mode that was sent against the
            // expected mode's value.
            assertEquals(((DashboardMode) entry[2]).getValue(), next.getIntExtra("CAMERA", -1));
            // Removes the checked intent so the next entry's peek sees its own start.
            shadow.getNextStartedActivity();
        }
        AboutQBeeActivity help = Robolectric.buildActivity(AboutQBeeActivity.class).setup().get();
        assertEquals(help.getString(R.string.AboutQBee), text(help, R.id.toolbar_title));
    }
}
