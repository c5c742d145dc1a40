/*
 * Robolectric tests that drive the connected-home dashboard, the found-device form, the
 * application setup screens and the rules screens with taps and menu items, then check what the
 * test gateway heard or now stores under its keys. The helpers at the top find a view by its text
 * and climb to the long-clickable tile around it, so a tile's context menu can be opened as a user
 * would. Most tests log in at home, open the dashboard and poll with waitFor before asserting,
 * because tiles and values show only once the gateway has answered.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldenor.aladdinmobile.activity.DeviceApplicationsActivity;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.DevicePreferences;
import com.weldenor.aladdinmobile.activity.DevicePreferencesEventsActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.NewDeviceForm;
import com.weldenor.aladdinmobile.activity.SetupApplication;
import com.weldenor.aladdinmobile.activity.TechnicalDeviceInfoActivity;
import com.weldenor.aladdinmobile.view.MJPEGSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import hosts.MjpegCamera;

/** Found devices (add, test, discard, camera preview) and a device's setup: applications, rules, technical info, forms. */
public class DeviceSetupTest extends AppTestBase {

    /**
     * Taps the Connected Home entry of the main menu and returns the dashboard that tap started;
     * most tests begin here.
     */
    private static DeviceDashboardActivity connectedHome(MainMenuActivity home) {
        tap(home, home.getString(R.string.ConnectedHome));
        return opened(DeviceDashboardActivity.class).get();
    }

    /** The view showing this text (exactly, if one does), or null. */
    private static View find(View root, String text) {
        // findViewsWithText matches any view whose text contains the query, ignoring case, so
        // searching "Lamp" also finds "Lamp (switch): Switch".
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // An exact match wins. Otherwise the first partial match is returned, and null when
        // nothing matched. The cast holds because text matching only picks up TextViews.
        return found.stream().filter(v -> text.equals(((TextView) v).getText().toString())).findFirst().orElse(found.isEmpty() ? null : found.get(0));
    }

    /** The tile showing this text. */
    private static View tile(Activity dashboard, String text) {
        // The text must be on screen and sit inside a long-clickable view. Otherwise find returns
        // null, or the climb leaves the view tree and the cast fails.
        View v = find(dashboard.getWindow().getDecorView(), text);
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Long-press on a tile, then an item of its menu. */
    private static void tileMenu(Activity dashboard, String tileText, int item) {
        // The long-press lets the tile record itself as the context-menu target. Then the
        // activity's handler is called directly with a menu item that carries only the id, so the
        // handler must work from that id and from what the long-press left.
        tile(dashboard, tileText).performLongClick();
        dashboard.onContextItemSelected(new RoboMenuItem(item));
    }

    private static String dialogMessage() {
        // Reads the message of the most recent alert dialog. This throws if no dialog has been
        // shown yet.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void foundDeviceTileFlipsAndATapOpensItsForm() {
        DeviceDashboardActivity dash = connectedHome(loginAtHome().get());
        // A found device first shows "Tap to add" on its back face: the icon is gone and icon_back
        // is visible.
        waitFor(() -> texts(dash).contains(dash.getString(R.string.TapToAdd)));
        View tile = tile(dash, dash.getString(R.string.TapToAdd));
        assertEquals(View.GONE, tile.findViewById(R.id.icon).getVisibility());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.icon_back).getVisibility());
        // The tile then flips to its front: the device's label "New switch" appears and the two
        // icons swap visibility.
        waitFor(() -> texts(dash).contains("New switch") && tile.findViewById(R.id.icon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tile.findViewById(R.id.icon_back).getVisibility());

        // Tapping the flipped tile opens the form for adding that device.
        tile.performClick();
        NewDeviceForm form = opened(NewDeviceForm.class).get();
        assertTrue(texts(form).contains(form.getString(R.string.SetupNewSwitch)));
    }

    @Test
    public void addingAFoundDeviceNeedsInternetAndTheLocalNetwork() {
        DeviceDashboardActivity dash = connectedHome(loginAtHome().get());
        waitFor(() -> texts(dash).contains("New switch"));
        // Without internet the tap shows AccessLocalModeMessage instead of opening the form.
        app().setHasInternetConnection(false);
        tile(dash, "New switch").performClick();
        assertEquals(dash.getString(R.string.AccessLocalModeMessage), dialogMessage());
        app().setHasInternetConnection(true);
        // With internet but no local connection, RemoteNetworkWarning is shown instead.
        app().setLocalConnection(false);
        tile(dash, "New switch").performClick();
        assertEquals(dash.getString(R.string.RemoteNetworkWarning), dialogMessage());
        // Neither refused tap may start an activity.
        assertNull(shadowOf(dash).peekNextStartedActivity());
    }

    @Test
    public void foundSwitchIsTestedWhileItsFormShowsThenNamedAndAddedToTheDashboard() {
        DeviceDashboardActivity dash = connectedHome(loginAtHome().get());
        waitFor(() -> texts(dash).contains("New switch"));
        tile(dash, "New switch").performClick();
        // Earlier messages may already be on the newdevice:test channel, so the count is taken
        // first. Opening the form must add exactly one "start" message for the device's address.
        int before = gateway.heard("newdevice:test").size();
        ActivityController<NewDeviceForm> form = opened(NewDeviceForm.class);
        waitFor(() -> gateway.heard("newdevice:test").size() == before + 1);
        assertEquals("{\"address\":\"0A0B0C0D0E07\",\"command\":\"start\"}", gateway.heard("newdevice:test").get(before));

        // An empty name is refused with a dialog and the form stays open.
        form.get().findViewById(R.id.add_btn).performClick();
        assertEquals(form.get().getString(R.string.DeviceNameEmptyMessage), dialogMessage());
        assertFalse(form.get().isFinishing());

        ((EditText) form.get().findViewById(R.id.edit_name)).setText("Hall lamp");
        // With a name the form finishes. Destroying it publishes the matching "stop" as the second
        // new message.
        form.get().findViewById(R.id.add_btn).performClick();
        assertTrue(form.get().isFinishing());
        form.pause().stop().destroy();
        waitFor(() -> gateway.heard("newdevice:test").size() == before + 2);
        assertEquals("{\"address\":\"0A0B0C0D0E07\",\"command\":\"stop\"}", gateway.heard("newdevice:test").get(before + 1));
        // The named device replaces the found tile, and its address is stored in its meta.
        waitFor(() -> texts(dash).contains("Hall lamp") && !texts(dash).contains("New switch") && !texts(dash).contains("Tap to add"));
        assertEquals("0A0B0C0D0E07", gateway.get("device:7:meta:address"));
    }

    @Test
    public void foundCameraPlaysItsPreviewWhileItsFormShowsAgainAfterAPauseAndCanBeDiscarded() {
        // The port actually in use is read back with port() and goes into the camera's
        // preview_url.
        MjpegCamera camera = MjpegCamera.start(0);
        try {
            // The gateway is reset and seeded with two found devices: a camera with an MJPEG
            // preview URL, and a zwave sensor with none.
            resetGateway().set("newdevice:0A0B0C0D0E08", "{\"class\":\"camera\",\"vendor\":\"Stand-in\",\"model\":\"Cam\",\"domain\":\"lan\","
                    + "\"address\":\"0A0B0C0D0E08\",\"preview_url\":\"http://127.0.0.1:" + camera.port() + "/video.mjpg\"}");
            gateway.set("newdevice:0A0B0C0D0E09", "{\"class\":\"sensor\",\"vendor\":\"Stand-in\",\"model\":\"Door\",\"domain\":\"zwave\",\"address\":\"0A0B0C0D0E09\"}");
            setWifi(true);
            logIn("demo", "Demo1234");
            DeviceDashboardActivity dash = connectedHome(opened(MainMenuActivity.class).get());
            // Each found device is labelled by its class: "New camera" for the camera and "New
            // device" for the sensor.
            waitFor(() -> texts(dash).containsAll(List.of("New camera", "New device")));
            tile(dash, "New camera").performClick();
            ActivityController<NewDeviceForm> form = opened(NewDeviceForm.class);
            // The camera's form puts an MJPEGSurfaceView as the first child of its preview
            // container.
            assertTrue(((ViewGroup) form.get().findViewById(R.id.preview)).getChildAt(0) instanceof MJPEGSurfaceView);
            // Playing means a single open stream and at least five frames sent.
            waitFor(() -> camera.viewers() == 1 && camera.framesSent() >= 5);
            // Pausing the form must close its stream, so the viewer count falls to zero.
            form.pause();
            waitFor(() -> camera.viewers() == 0);
            // The count is taken here so that, after resuming, five more frames prove a new stream
            // is playing rather than the old one.
            int sent = camera.framesSent();
            form.resume();
            waitFor(() -> camera.viewers() == 1 && camera.framesSent() >= sent + 5);

            // Discarding asks for confirmation, and the positive button accepts it.
            form.get().findViewById(R.id.discard_btn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(100);
            assertTrue(form.get().isFinishing());
            // The discarded device is recorded under its address.
            assertTrue(app().getDiscardedDevices().containsKey("0A0B0C0D0E08"));
            form.pause().stop().destroy();
            // Destroying the form must leave no viewer on the camera.
            waitFor(() -> camera.viewers() == 0);
        } finally {
            // Runs even when an assertion fails, so the camera server never outlives the test.
            camera.stop();
        }
    }

    @Test
    public void deviceApplicationIsMadeActiveAndItsValuesAreSavedOnTheGateway() {
        DeviceDashboardActivity dash = connectedHome(loginAtHome().get());
        // Opens the lamp's applications from its tile menu.
        tileMenu(dash, "Lamp", R.id.item_application);
        ActivityController<DeviceApplicationsActivity> apps = opened(DeviceApplicationsActivity.class);
        waitFor(() -> texts(apps.get()).containsAll(List.of("None", "Night light", "Timer")));
        // Each application shows its name and then its description. At first the Modify row
        // follows Timer, the lamp's active application.
        assertEquals(List.of("None", "Night light", "Turns the switch on at dusk", "Timer", "Turns the switch off after a while",
                apps.get().getString(R.string.ModifyApp)), texts(apps.get()).subList(2, 8));

        // Modify opens the form of the active application, Timer, whose stored value is 45.
        find(apps.get().getWindow().getDecorView(), apps.get().getString(R.string.ModifyApp)).performClick();
        SetupApplication setup = opened(SetupApplication.class).get();
        waitFor(() -> texts(setup).contains("45"));
        EditText minutes = (EditText) setup.findViewById(R.id.value_edittext);
        minutes.setText("50");
        shadowOf(setup).clickMenuItem(R.id.item_save);
        // Saving writes the form's values as JSON under the device's key for that application.
        waitFor(() -> "{\"minutes\" : \"50\"}".equals(gateway.get("device:1:app:timer:values")));

        // Tapping another application makes it active, both on the gateway and in the app's device
        // model.
        tap(apps.get(), "Night light");
        waitFor(() -> "nightlight".equals(gateway.get("device:1:app")));
        waitFor(() -> "nightlight".equals(app().findDeviceByID("1").getActiveAppID()));
        apps.pause().stop().destroy();
        tileMenu(dash, "Lamp", R.id.item_application);
        DeviceApplicationsActivity reopened = opened(DeviceApplicationsActivity.class).get();
        waitFor(() -> texts(reopened).contains("Timer"));
        // After reopening, Modify has moved under Night light, which shows that the Modify row
        // follows the active application.
        assertEquals(List.of("Night light", "Turns the switch on at dusk", reopened.getString(R.string.ModifyApp), "Timer"),
                texts(reopened).subList(3, 7));
    }

    @Test
    public void choosingNoneEmptiesTheDevicesApplicationOnTheGateway() {
        chooseApp(connectedHome(loginAtHome().get()), "None"); // the lamp runs the timer
        // Choosing None stores an empty string rather than removing the key.
        waitFor(() -> "".equals(gateway.get("device:1:app")));
    }

    @Test
    public void everyFormElementShowsItsDefaultAndSavesTheValueEntered() throws Exception {
        SetupApplication setup = appForm(connectedHome(loginAtHome().get()), "Night light");
        waitFor(() -> texts(setup).contains("Good night"));
        View form = setup.findViewById(R.id.scrollview);

        Spinner mode = (Spinner) form.findViewById(R.id.spinner);
        CompoundButton weekends = (CompoundButton) form.findViewById(R.id.switcher);
        SeekBar brightness = (SeekBar) form.findViewById(R.id.seekbar);
        List<EditText> inputs = new ArrayList<>();
        // Focusable views come in layout order, so the three EditTexts are offset, level and
        // message, in that order.
        for (View v : form.getFocusables(View.FOCUS_DOWN)) {
            if (v instanceof EditText) inputs.add((EditText) v);
        }
        // These are the defaults of the Night light form before anything is changed.
        assertEquals("Dimmed", mode.getSelectedItem());
        assertFalse(weekends.isChecked());
        assertTrue(((RadioButton) find(form, "Dusk")).isChecked());
        assertEquals("40", ((TextView) form.findViewById(R.id.value)).getText().toString());
        assertEquals(List.of("15", "80", "Good night"), inputs.stream().map(e -> e.getText().toString()).toList());
        assertTrue(texts(setup).containsAll(List.of("Mode", "Weekends too", "Start", "Offset", "min", "Level", "Brightness", "Colour", "Message")));
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        assertTrue(((TextView) find(form, "Colour")).getCompoundDrawables()[2] != null); // a swatch of the default colour

        // Switches to the other of the first two entries: 1 - 0 = 1 and 1 - 1 = 0, so Dimmed
        // becomes the other mode, saved as "full".
        mode.setSelection(1 - mode.getSelectedItemPosition());
        weekends.setChecked(true);
        ((RadioButton) find(form, "Sunset")).performClick();
        inputs.get(0).setText("20");
        inputs.get(0).append("5"); // 205 is past the offset's range 0-60: refused
        inputs.get(1).setText("90");
        // 73 is saved as 70, as asserted below.
        brightness.setProgress(73); // steps of 10
        ViewGroup colours = (ViewGroup) form.findViewById(R.id.color_picker);
        ((AdapterView<?>) colours).performItemClick(null, 0, 0); // 001A5A
        inputs.get(2).setText("Lights out");
        // The refused "5" leaves the earlier "20" in place.
        assertEquals("20", inputs.get(0).getText().toString());
        // The save writes every field to the nightlight values key checked below.
        shadowOf(setup).clickMenuItem(R.id.item_save);

        waitFor(() -> gateway.get("device:1:app:nightlight:values") != null);
        JSONObject values = new JSONObject(gateway.get("device:1:app:nightlight:values"));
        assertEquals("full", values.getString("mode"));
        assertEquals("on", values.getString("weekends"));
        assertEquals("sunset", values.getString("start"));
        assertEquals("20", values.getString("offset"));
        assertEquals("90", values.getString("level"));
        assertEquals(70, values.getInt("brightness"));
        assertEquals("[0,26,90]", values.getJSONArray("color").toString());
        assertEquals("Lights out", values.getString("message"));
    }

    /** A device's preferences from its tile menu, then one of their sections. */
    private static <T extends Activity> T devicePreferences(DeviceDashboardActivity dash, String tileText, int section, Class<T> type) {
        tileMenu(dash, tileText, R.id.item_device_preferences);
        DevicePreferences prefs = opened(DevicePreferences.class).get();
        tap(prefs, prefs.getString(section));
        return opened(type).get();
    }

    /** The lamp's applications, with this one made active. */
    private static DeviceApplicationsActivity chooseApp(DeviceDashboardActivity dash, String app) {
        tileMenu(dash, "Lamp", R.id.item_application);
        DeviceApplicationsActivity apps = opened(DeviceApplicationsActivity.class).get();
        waitFor(() -> texts(apps).contains(app));
        tap(apps, app);
        return apps;
    }

    /** The lamp's applications: this one made active, then Modify opens its form. */
    private static SetupApplication appForm(DeviceDashboardActivity dash, String app) {
        DeviceApplicationsActivity apps = chooseApp(dash, app);
        // Lets the choice settle, so that the Modify row has moved under the newly active
        // application before it is clicked.
        idleFor(100);
        find(apps.getWindow().getDecorView(), apps.getString(R.string.ModifyApp)).performClick();
        return opened(SetupApplication.class).get();
    }

    @Test
    public void aNumberWhoseFirstDigitsAreBelowTheMinimumCanBeTyped() {
        DeviceDashboardActivity dash = connectedHome(loginAtHome().get());
        // Seeds the timer's attributes before the form opens, so the form is built with min 5 and
        // max 120. The field still shows the stored 45, not the default 30.
        gateway.set("app:switch:timer:attributes", "[{\"type\":\"input\",\"name\":\"minutes\",\"label\":\"Minutes\",\"min\":\"5\",\"max\":\"120\",\"default\":\"30\"}]");
        SetupApplication setup = appForm(dash, "Timer");
        waitFor(() -> texts(setup).contains("45"));
        EditText minutes = (EditText) setup.findViewById(R.id.value_edittext);
        minutes.setText("");
        for (String digit : List.of("1", "2", "0")) minutes.append(digit); // 1 and 12 can still grow into 5-120
        // Digits are checked against the range only as far as a complete value needs, so partial
        // input that can still grow into range is accepted.
        assertEquals("120", minutes.getText().toString());
    }

    @Test
    public void theSliderRoundsToTheNearestStep() {
        SetupApplication setup = appForm(connectedHome(loginAtHome().get()), "Night light");
        waitFor(() -> texts(setup).contains("Good night"));
        ((SeekBar) setup.findViewById(R.id.seekbar)).setProgress(77); // steps of 10
        assertEquals("80", ((TextView) setup.findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void ruleOnADriverEventIsSavedOnTheGatewayAndMarksTheTile() throws Exception {
        MainMenuActivity home = loginAtHome().get();
        tap(home, home.getString(R.string.ConnectedHome));
        // The controller is kept so the dashboard can be paused and resumed at the end to refresh
        // its tiles.
        ActivityController<DeviceDashboardActivity> dashboard = opened(DeviceDashboardActivity.class);
        DeviceDashboardActivity dash = dashboard.get();
        // At first the lamp has no rules, so the tile's rules marker is hidden.
        assertEquals(View.GONE, tile(dash, "Lamp").findViewById(R.id.rules).getVisibility());
        DevicePreferencesEventsActivity rules = devicePreferences(dash, "Lamp", R.string.DeviceRulesAndEvents, DevicePreferencesEventsActivity.class);
        waitFor(() -> texts(rules).containsAll(List.of("POWER", "Power above", "Turned on")));

        // Opens the event's form, whose threshold defaults to 100.
        tap(rules, "Power above");
        waitFor(() -> texts(rules).contains("100"));
        ((EditText) rules.findViewById(R.id.value_edittext)).setText("250");
        // Saving the event form returns to the rule and shows the event's description as the
        // rule's summary.
        shadowOf(rules).clickMenuItem(R.id.item_save);
        idleFor(100);
        assertTrue(texts(rules).contains("The power goes above a threshold"));
        // Adds an action: the target device Lamp, then its Switch action.
        for (String row : List.of(rules.getString(R.string.AddAction), "Lamp", "Switch")) {
            tap(rules, row);
            idleFor(100);
        }
        ((CompoundButton) rules.findViewById(R.id.switcher)).setChecked(false);
        // The first save keeps the action, which shows its summary; the second save stores the
        // whole rule on the gateway.
        shadowOf(rules).clickMenuItem(R.id.item_save);
        idleFor(100);
        assertTrue(texts(rules).contains("Lamp (switch): Switch"));
        shadowOf(rules).clickMenuItem(R.id.item_save);

        waitFor(() -> gateway.get("device:1:ifttt") != null);
        JSONObject rule = new JSONArray(gateway.get("device:1:ifttt")).getJSONObject(0);
        assertTrue(rule.getBoolean("enabled"));
        assertEquals("power_above", rule.getString("if"));
        JSONObject action = rule.getJSONArray("then").getJSONObject(0);
        assertEquals("relay", action.getString("name"));
        assertEquals("1", action.getString("target_id"));
        assertEquals("off", action.getJSONObject("args").getString("state"));
        waitFor(() -> gateway.get("device:1:driver:events:attrvalues") != null);
        // The threshold is stored in the driver's event attribute values, apart from the rule.
        assertEquals("250", new JSONObject(gateway.get("device:1:driver:events:attrvalues")).getString("threshold"));

        // Resuming the dashboard refreshes the tile, which now shows its rules marker.
        rules.finish();
        dashboard.pause().resume();
        assertEquals(View.VISIBLE, tile(dash, "Lamp").findViewById(R.id.rules).getVisibility());
    }

    @Test
    public void aLightShowsItsRuleFromTheGatewayAndKeepsItWhenAnotherIsSaved() throws Exception {
        // Logs in with the light driver's events and one stored Bulb rule, turned_off, seeded on
        // the gateway.
        DeviceDashboardActivity dash = connectedHome(loginAtHome(
                "driver:light:events", "[{\"group\":\"Light\",\"events\":[{\"name\":\"turned_off\",\"label\":\"Turned off\",\"desc\":\"The light is turned off\",\"attr\":[]},"
                        + "{\"name\":\"standby\",\"label\":\"Standby too long\",\"desc\":\"The light stays in standby\",\"attr\":[]}]}]",
                "device:2:ifttt", "[{\"enabled\":true,\"if\":\"turned_off\",\"then\":[{\"target\":\"device\",\"target_id\":\"1\",\"name\":\"relay\",\"label\":\"Switch\","
                        + "\"params\":[{\"type\":\"onoff\",\"name\":\"state\",\"label\":\"State\"}],\"args\":{\"state\":\"on\"}}]}]").get());
        DevicePreferencesEventsActivity rules = devicePreferences(dash, "Bulb", R.string.DeviceRulesAndEvents, DevicePreferencesEventsActivity.class);
        waitFor(() -> texts(rules).contains("Standby too long"));
        // Opening the stored event shows its saved action.
        tap(rules, "Turned off");
        idleFor(100);
        assertTrue(texts(rules).contains("Lamp (switch): Switch"));

        // Going back returns to the list of events, where the second event can be chosen.
        rules.onBackPressed();
        idleFor(100);
        tap(rules, "Standby too long");
        idleFor(100);
        for (String row : List.of(rules.getString(R.string.AddAction), "Lamp", "Switch")) {
            tap(rules, row);
            idleFor(100);
        }
        // The first save keeps the new action and the second save stores the rules.
        shadowOf(rules).clickMenuItem(R.id.item_save);
        idleFor(100);
        shadowOf(rules).clickMenuItem(R.id.item_save);
        waitFor(() -> gateway.get("device:2:ifttt").contains("standby"));
        JSONArray saved = new JSONArray(gateway.get("device:2:ifttt"));
        // The new standby rule is added after the existing one, which keeps its place.
        assertEquals(2, saved.length());
        assertEquals("turned_off", saved.getJSONObject(0).getString("if"));
    }

    @Test
    public void aRuleWithAnEmptyFieldIsNotSaved() {
        DeviceDashboardActivity dash = connectedHome(loginAtHome().get());
        DevicePreferencesEventsActivity rules = devicePreferences(dash, "Lamp", R.string.DeviceRulesAndEvents, DevicePreferencesEventsActivity.class);
        waitFor(() -> texts(rules).contains("Power above"));
        tap(rules, "Power above");
        waitFor(() -> texts(rules).contains("100"));
        ((EditText) rules.findViewById(R.id.value_edittext)).setText("");
        shadowOf(rules).clickMenuItem(R.id.item_save);
        idleFor(100);
        // The save is refused with a dialog, and the rule's summary never appears.
        assertEquals(rules.getString(R.string.FormFieldsNotFilled), dialogMessage());
        assertFalse(texts(rules).contains("The power goes above a threshold")); // the rule's summary
    }

    @Test
    public void technicalInfoShowsTheDevicesData() {
        DeviceDashboardActivity dash = connectedHome(loginAtHome().get());
        TechnicalDeviceInfoActivity info = devicePreferences(dash, "Lamp", R.string.TechnicalDeviceInfos, TechnicalDeviceInfoActivity.class);
        // Takes the rows from the device name to the end, so anything shown above does not matter.
        // The rows come as label and value pairs.
        assertEquals(List.of("Lamp", "MAC ADDRESS", "0A:0B:0C:0D:0E:01", "MODEL", "Plug", "FIRMWARE", "1.0", "VENDOR", "Stand-in"),
                texts(info).subList(texts(info).indexOf("Lamp"), texts(info).size()));
    }
}
