/*
 * Tests creating, editing, running and validating scenes. openScenes walks login, Connected Home
 * and Scenes, and keeps the scene dashboard in scenes. newScene then opens the editor and keeps it
 * in a. actions, addAction and fillAndSave all act on a, so a must be set first. Outcomes are
 * checked by reading the gateway's scene keys. The fixed idleFor pauses let dialogs and fragments
 * settle after each tap.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.activity.AddSceneActivity;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.SceneDashboardActivity;
import com.weldenor.aladdinmobile.tile.SceneTile;
import com.weldenor.aladdinmobile.tile.SwitchTile;
import com.weldenor.aladdinmobile.tile.TilesFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Scenes on the gateway: create one with device and global actions, edit one, run one (a tall screen: long lists). */
@Config(qualifiers = "h1200dp")
public class SceneTest extends AppTestBase {

    /**
     * Set by openScenes and used by the tests that tap tiles or wait for texts on the dashboard.
     */
    private SceneDashboardActivity scenes;
    private AddSceneActivity a;

    /** Home (the gateway with these keys set), Connected Home, its Scenes tile. */
    private void openScenes(String... keyValues) {
        // The key-value pairs are handed to loginAtHome, so a test can change gateway keys, such
        // as a scene's commands, before the app reads them.
        MainMenuActivity home = loginAtHome(keyValues).get();
        tap(home, home.getString(R.string.ConnectedHome));
        DeviceDashboardActivity devices = opened(DeviceDashboardActivity.class).get();
        tap(devices, devices.getString(R.string.Scenes));
        scenes = opened(SceneDashboardActivity.class).get();
        idleFor(300);
    }

    private void newScene() {
        openScenes();
        scenes.findViewById(R.id.add_icon).performClick();
        a = opened(AddSceneActivity.class).get();
        idleFor(300);
    }

    private int actions() {
        // Zero means no actions yet; addAction uses this to pick the button label.
        return ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount() - 1; // less the footer
    }

    /** Add action, then the device (or global action) and its command; the form is left open. */
    private void addAction(String target, String command) {
        // The add button reads AddAction while the list is empty and AddAnotherAction afterwards.
        tap(a, a.getString(actions() == 0 ? R.string.AddAction : R.string.AddAnotherAction));
        idleFor(300);
        tap(a, target);
        idleFor(300);
        // Global actions such as Email or Delay have no command step, so null skips it.
        if (command != null) {
            tap(a, command);
            idleFor(300);
        }
    }

    /** Types the values into the form's fields, in order, and saves it. */
    private void fillAndSave(String... values) {
        List<EditText> fields = new ArrayList<>();
        // Fields are collected depth first in layout order; the values fill the first fields,
        // extra fields are left as they are, and more values than fields throws.
        collect(a.findViewById(R.id.fragment_container), fields);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        int before = a.getActionList().size();
        shadowOf(a).clickMenuItem(R.id.item_save);
        // The save counts as accepted only once the editor's action list has grown.
        waitFor(() -> a.getActionList().size() > before);
        idleFor(300);
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        }
        // The instanceof test in the loop condition stops the loop for views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the message view of the newest alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Chooses this entry of the context menu just opened. */
    private static void choose(Activity activity, int entry) {
        idleFor(300);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (activity.getString(entry).equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                idleFor(300);
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(entry) + " in the menu");
    }

    @Test
    public void newSceneWithADeviceCommandAndTheGlobalActionsIsSavedAndItsTileShows() throws Exception {
        newScene();
        ((EditText) a.findViewById(R.id.name)).setText("Movie night");
        a.findViewById(R.id.icon_setting).performClick();
        idleFor(300);
        tap(a, a.getString(R.string.HomeLeave));
        idleFor(300);
        assertEquals(a.getString(R.string.HomeLeave), ((TextView) a.findViewById(R.id.icon)).getText().toString());
        addAction("Lamp", "Switch");
        fillAndSave();
        addAction("Email", null);
        fillAndSave("demo@example.org", "Film", "It starts");
        // The push action carries this device token, so the token must be set before the action is
        // added.
        app().getAppDataManager().setPushNotificationsDeviceToken("phone-1");
        addAction("Send push notification", null);
        fillAndSave("It starts");
        addAction("Delay", null);
        fillAndSave();
        // Switch, Email, push notification and Delay.
        assertEquals(4, actions());
        shadowOf(a).clickMenuItem(R.id.item_save);
        // Scene 1 already exists, so the new scene gets id 2.
        waitFor(() -> Stream.of("commands", "name", "icon").allMatch(k -> gateway.get("scene:2:" + k) != null)); // three requests, in any order
        assertEquals("Movie night", gateway.get("scene:2:name"));
        assertEquals("home_leave", gateway.get("scene:2:icon"));
        JSONArray commands = new JSONArray(gateway.get("scene:2:commands"));
        // The device command comes first and targets device 1; the three global actions follow in
        // the order they were added.
        assertEquals("1", commands.getJSONObject(0).getString("target_id"));
        for (int i = 1; i < 4; i++) {
            assertEquals("globalaction", commands.getJSONObject(i).getString("target"));
        }
        assertEquals("demo@example.org", commands.getJSONObject(1).getJSONObject("args").getString("email"));
        assertFalse(commands.getJSONObject(1).getJSONObject("args").getString("token").isEmpty());
        assertFalse(commands.getJSONObject(2).getJSONObject("args").getString("token").isEmpty());
        waitFor(() -> texts(scenes).contains("Movie night"));
    }

    @Test
    public void aLightCanBeTheTargetOfANewAction() {
        newScene();
        addAction("Bulb", "Light");
        fillAndSave();
        assertEquals(1, actions());
    }

    @Test
    public void sceneEditedFromItsTileMenuIsSavedWithItsChangedActions() throws Exception {
        openScenes();
        // Long-presses the first scene tile, Evening, to open its menu.
        TilesFactory.getManager().getTiles().stream().filter(t -> t instanceof SceneTile).findFirst().get().getRootView().performLongClick();
        choose(scenes, R.string.DevicePreferences);
        a = opened(AddSceneActivity.class).get();
        idleFor(300);
        // Evening starts with two actions, one for Lamp and one for Bulb.
        assertEquals(2, actions());
        tap(a, "Lamp");
        choose(a, R.string.Edit);
        ((SwitchCompat) a.findViewById(R.id.switcher)).setChecked(true);
        shadowOf(a).clickMenuItem(R.id.item_save);
        idleFor(300);
        tap(a, "Bulb");
        choose(a, R.string.Delete);
        // Confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(300);
        assertEquals(1, actions());
        shadowOf(a).clickMenuItem(R.id.item_save);
        // The wait ends once device 2 is no longer a target in scene 1's commands.
        waitFor(() -> !gateway.get("scene:1:commands").contains("\"target_id\":\"2\""));
        JSONObject lamp = new JSONArray(gateway.get("scene:1:commands")).getJSONObject(0);
        assertEquals("1", lamp.getString("target_id"));
        assertEquals("on", lamp.getJSONObject("args").getString("state"));
        assertEquals("Evening", gateway.get("scene:1:name"));
    }

    @Test
    public void aColourActionShowsASwatchOfItsColour() {
        // Scene 1 holds a single colour action whose argument is the RGB triple 255, 160, 0.
        openScenes("scene:1:commands", "[{\"target\":\"device\",\"target_id\":\"1\",\"name\":\"color\",\"label\":\"Colour\","
                + "\"params\":[{\"type\":\"color\",\"name\":\"color\",\"label\":\"Colour\"}],\"args\":{\"color\":[255,160,0]}}]");
        TilesFactory.getManager().getTiles().stream().filter(t -> t instanceof SceneTile).findFirst().get().getRootView().performLongClick();
        choose(scenes, R.string.DevicePreferences);
        a = opened(AddSceneActivity.class).get();
        idleFor(300);
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "Colour - ", View.FIND_VIEWS_WITH_TEXT);
        // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left, top,
        // right, bottom.
        Drawable swatch = ((TextView) found.get(0)).getCompoundDrawables()[2];
        assertEquals(Color.rgb(255, 160, 0), ((PorterDuffColorFilter) swatch.getColorFilter()).getColor());
    }

    @Test
    public void sceneTappedOnItsTileIsCarriedOutByTheGateway() {
        openScenes();
        TextView lamp = (TextView) app().getDeviceTiles().stream().filter(t -> t instanceof SwitchTile).findFirst().get().getRootView().findViewById(R.id.state);
        // The lamp must not already read Off, or the final wait would pass without the scene doing
        // anything.
        assertFalse(scenes.getString(R.string.OffCap).equals(lamp.getText().toString()));
        tap(scenes, "Evening");
        // Evening switches device 1's relay off and device 2 on.
        waitFor(() -> "off".equals(gateway.get("device:1:state:relay")) && "on".equals(gateway.get("device:2:state:on")));
        waitFor(() -> scenes.getString(R.string.OffCap).equals(lamp.getText().toString()));
    }

    @Test
    public void sceneIsSavedOnlyWithANameAndAnActionAndUnsavedEditsAskBeforeLeaving() {
        newScene();
        shadowOf(a).clickMenuItem(R.id.item_save);
        // An empty name is rejected first; once a name is set, the missing actions are reported
        // next.
        assertEquals(a.getString(R.string.EmptyName), dialogMessage());
        ((EditText) a.findViewById(R.id.name)).setText("Empty");
        shadowOf(a).clickMenuItem(R.id.item_save);
        assertEquals(a.getString(R.string.NoActionsWarning), dialogMessage());
        a.onBackPressed();
        idleFor(300);
        // Leaving with unsaved edits asks first; the positive answer discards them and finishes
        // the editor.
        assertEquals(a.getString(R.string.EditionCancelMessage), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(300);
        assertTrue(a.isFinishing());
        // Nothing reached the gateway.
        assertNull(gateway.get("scene:2:name"));
    }
}
