/*
 * Tests a device's graph screens. Helpers walk from login through Connected Home to a tile, then
 * open GraphsDashboardActivity. pick chooses a period on a graph tile and waits for its progress
 * bar to clear. frame draws the chart into an offscreen canvas so the recorded texts and circles
 * can be read. The gateway object from AppTestBase does two jobs: it records the commands the app
 * sends, read through lastAsked, and it changes device state or stored history so tests can force
 * new readings.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.GraphsDashboardActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.tilesettings.TileSettingsActivity;
import com.weldenor.aladdinmobile.tile.TilesFactory;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** A device's graphs: opened from its tile, history asked of the gateway per period, drawn, and touched. */
@GraphicsMode(GraphicsMode.Mode.LEGACY) // a frame drawn into a canvas records what it drew
public class GraphsTest extends AppTestBase {

    /**
     * Each graph tile id is the device id, the graph tile kind and the data type joined by dashes;
     * these are device 1's two graphs, in the order the dashboard builds them.
     */
    private static final String POWER = "1-QBee-GraphTile-QBee-power", CONSUMPTION = "1-QBee-GraphTile-QBee-consumption";

    private static ActivityController<DeviceDashboardActivity> connectedHome(Activity home) {
        tap(home, home.getString(R.string.ConnectedHome));
        return opened(DeviceDashboardActivity.class);
    }

    /** Taps the switch "Lamp" on a dashboard: the graphs of device 1 open. */
    private static GraphsDashboardActivity lampGraphs(Activity dashboard) {
        tap(dashboard, "Lamp");
        // The intent extra is checked before the activity is built, so the graphs that open are
        // those of device 1.
        assertEquals("1", shadowOf(app()).peekNextStartedActivity().getStringExtra(GraphsDashboardActivity.currentDeviceIdString));
        return opened(GraphsDashboardActivity.class).get();
    }

    /** Connected Home, then the switch's graphs. */
    private static GraphsDashboardActivity lampGraphs() {
        return lampGraphs(connectedHome(loginAtHome().get()).get());
    }

    /** A tile's view on the screen (tagged with the tile's id). */
    private static View tile(Activity a, String id) {
        return a.getWindow().getDecorView().findViewWithTag(id);
    }

    /** Long-presses a tile and chooses this entry of its menu. */
    private static void tileMenu(Activity a, String tileId, int entry) {
        View tile = tile(a, tileId), face = tile.findViewById(R.id.layout); // a swipeable tile's face takes the press
        (face != null ? face : tile).performLongClick();
        idleFor(100);
        // The long press opens an AlertDialog whose list is the tile's menu; entries are matched
        // by the text of the resource string, and a missing entry fails the test.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (a.getString(entry).equals(String.valueOf(list.getItemAtPosition(i)))) {
                // Passes the position as both position and row id; no row view is needed for the
                // click to reach the listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + a.getString(entry));
    }

    /** Picks a period in the power graph's menu and waits until the gateway's answer is shown. */
    private static View pick(Activity graphs, int period) {
        View power = tile(graphs, POWER);
        power.findViewById(period).performClick();
        // A hidden progress bar is taken to mean the gateway's answer has arrived and been drawn.
        waitFor(() -> power.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return power;
    }

    private static View chart(View tile) {
        // The chart is the first child of graph_layout, or null when no chart was made, as in the
        // too-little-data case.
        return ((ViewGroup) tile.findViewById(R.id.graph_layout)).getChildAt(0);
    }

    /** A frame of the tile's chart as the screen draws it. */
    private static ShadowCanvas frame(View tile) {
        idleFor(20); // a new chart view is laid out first
        View chart = chart(tile);
        // Bitmap.createBitmap throws on a zero width or height, which is why the chart must be
        // laid out first.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return shadowOf(canvas);
    }

    private static List<String> texts(ShadowCanvas frame) {
        List<String> out = new ArrayList<>();
        // Texts come back in drawing order, so index 0 is the first label and the last entry is
        // the last text drawn.
        for (int i = 0; i < frame.getTextHistoryCount(); i++) out.add(frame.getDrawnTextEvent(i).text);
        return out;
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static String lastAsked() {
        // The newest command the app sent on the gateway's command channel.
        return last(gateway.heard("gateway:command"));
    }

    /** A reading now, far above the others: its key's change reloads the device, and both graphs ask again. */
    private static void newReading(Activity graphs) {
        Device lamp = app().findDeviceByID("1");
        // 2000 W is far above the lamp's other readings. The wait requires a new Device object for
        // id 1, and both graph tiles finished loading.
        gateway.setState("1", "power", "2000");
        waitFor(() -> app().findDeviceByID("1") != lamp && Stream.of(POWER, CONSUMPTION)
                .allMatch(t -> tile(graphs, t).findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE));
    }

    private static void touch(View tile, int action, float x, float y) {
        // Arguments are downTime 0, eventTime 0, the action, x, y and metaState 0.
        chart(tile).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        frame(tile); // the screen draws the chart again between touches
    }

    @Test
    public void theSwitchTileOpensItsGraphsOnConnectedHomeAndOnHome() {
        // Before login no devices are loaded, so device 1 cannot have graph tiles yet.
        assertFalse(GraphsDashboardActivity.hasTiles("1", app())); // no devices loaded yet
        ActivityController<MainMenuActivity> home = loginAtHome();
        ActivityController<DeviceDashboardActivity> devices = connectedHome(home.get());
        // Home is paused and stopped as it would be behind the dashboard, so the later restart
        // replays a return to it.
        home.pause().stop();
        tileMenu(devices.get(), "1-QBee-SwitchTile", R.string.TilePreferences); // the switch gets an alias on home
        TileSettingsActivity settings = opened(TileSettingsActivity.class).get();
        ((CompoundButton) settings.findViewById(R.id.dashboard_alias_switch)).setChecked(true);
        // Accepting stores the alias; the final lampGraphs on home depends on the switch tile now
        // being there.
        shadowOf(settings).clickMenuItem(R.id.item_accept);

        GraphsDashboardActivity graphs = lampGraphs(devices.get());
        List<Tile> tiles = TilesFactory.getManager().getTiles();
        assertEquals(List.of(POWER, CONSUMPTION), tiles.stream().map(Tile::getId).collect(Collectors.toList()));
        assertEquals(1, tiles.indexOf(tiles.get(1))); // the two graphs of the device are told apart
        waitFor(() -> chart(tile(graphs, POWER)) != null && chart(tile(graphs, CONSUMPTION)) != null);
        // The tile title and both axis titles in watts must appear among the screen's texts.
        assertTrue(texts(graphs).toString(), texts(graphs).containsAll(List.of("Lamp", "Power W", "Consumption W")));

        devices.pause().stop().destroy(); // back home
        // Restart, start and resume replay the return to home after the dashboard is destroyed.
        home.restart().start().resume();
        lampGraphs(home.get());
    }

    @Test
    public void eachPeriodAsksTheGatewayForHistoryAndDrawsItsAnswer() {
        GraphsDashboardActivity graphs = lampGraphs();
        newReading(graphs);
        // Each row holds a menu id, the aggregate the request must name, and how the first axis
        // label begins. For example, the week view asks for daily values and its labels start with
        // a weekday such as Sun.
        Object[][] periods = {{R.id.graph_menu_week, "day", "Sun"}, {R.id.graph_menu_month, "week", "01."},
                {R.id.graph_menu_year, "week", "Jan"}, {R.id.graph_menu_day, "hour", "12 AM"}};
        for (Object[] period : periods) {
            View power = pick(graphs, (int) period[0]);
            // The pattern checks the tail of the command: device 1, data type power, a request id
            // r followed by digits, an integer start date, and the period's aggregate. The double
            // closing brace means these parameters are nested in an outer object.
            assertTrue(lastAsked(), lastAsked().matches(".*\\{\"deviceid\":\"1\",\"datatype\":\"power\",\"requestid\":\"r\\d+\",\"startdate\":\\d+,\"aggregate\":\"" + period[1] + "\"}}"));
            if (period[2].equals("01.") && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1) continue; // the month starts now: no readings yet
            ShadowCanvas frame = frame(power);
            assertTrue(texts(frame).toString(), texts(frame).get(0).startsWith((String) period[2])); // the first period label
            assertTrue(frame.getCirclePaintHistoryCount() > 0); // the points
        }
        assertTrue(Double.parseDouble(last(texts(frame(tile(graphs, POWER))))) >= 1); // the highest: its hour's mean, in kW
        // After the 2000 W reading the axis title switches from W to kW.
        assertTrue(texts(graphs).contains("Power kW"));

        View power = pick(graphs, R.id.graph_menu_float); // the last 24 hours
        assertEquals(View.VISIBLE, power.findViewById(R.id.selected_float).getVisibility());
        // Pulls the start date's digits out of the last command.
        long start = Long.parseLong(lastAsked().replaceAll(".*\"startdate\":(\\d+).*", "$1"));
        // The start is in seconds: now minus 86400, the last 24 hours, within 60 s. For example,
        // at now = 1,000,086,400 the expected start is 1,000,000,000, and anything from
        // 999,999,940 to 1,000,000,060 passes.
        assertEquals(System.currentTimeMillis() / 1000 - 86400, start, 60);
        // The float period labels by clock time, such as 03:15 PM.
        assertTrue(texts(frame(power)).get(0).matches("\\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void aDragOnTheChartHighlightsTheNearestPointAndShowsItsValue() {
        GraphsDashboardActivity graphs = lampGraphs();
        newReading(graphs); // the latest point is the highest
        View power = pick(graphs, R.id.graph_menu_float);
        ShadowCanvas frame = frame(power);
        // The highest value is the last text drawn, the same rule the period test relies on.
        String highest = last(texts(frame));
        ShadowCanvas.CirclePaintHistoryEvent latest = frame.getDrawnCircle(0);
        // The rightmost circle is the latest point, which the new reading made the highest.
        for (int i = 0; i < frame.getCirclePaintHistoryCount(); i++) {
            if (frame.getDrawnCircle(i).centerX > latest.centerX) latest = frame.getDrawnCircle(i);
        }
        // The press starts 40 px left of the point and moves onto it; touch redraws after each
        // event, as the screen would.
        touch(power, MotionEvent.ACTION_DOWN, latest.centerX - 40, latest.centerY);
        touch(power, MotionEvent.ACTION_MOVE, latest.centerX, latest.centerY);
        // While the finger is down, the nearest point's value is drawn with its unit and the time
        // view is shown; releasing hides both.
        assertTrue(texts(frame(power)).contains(highest + " kW"));
        TextView time = power.findViewById(R.id.current_date);
        assertEquals(View.VISIBLE, time.getVisibility());
        touch(power, MotionEvent.ACTION_UP, latest.centerX, latest.centerY);
        assertEquals(View.GONE, time.getVisibility());
        assertFalse(texts(frame(power)).contains(highest + " kW"));
    }

    @Test
    public void aClimateCamerasTileOpensItsGraphsWhichWithoutReadingsShowTooLittleData() {
        resetGateway(); // camera 7 (the cloud's 102) with climate sensors, set up without readings
        for (String kv : List.of("meta:class=camera", "meta:name=Garden", "meta:address=001122334466", "driver:address=127.0.0.1:8555",
                "meta:capabilities=[\"temperature\",\"humidity\",\"illumination\"]", "state:online=true", "state:temperature=21.5", "state:humidity=40")) {
            // Splits each entry at its first '=': "meta:name=Garden" becomes key
            // device:7:meta:name with value Garden.
            gateway.set("device:7:" + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        setWifi(true);
        logIn("demo", "Demo1234");
        MainMenuActivity home = opened(MainMenuActivity.class).get();
        // Device tiles and scenes must be loaded before Connected Home can show the camera's tile.
        waitFor(() -> app().getDeviceTiles() != null && !app().getScenes().isEmpty());
        DeviceDashboardActivity devices = connectedHome(home).get();
        tile(devices, "7-QBee-CameraParametersTile").performClick();
        GraphsDashboardActivity graphs = opened(GraphsDashboardActivity.class).get();
        assertEquals(List.of("7-QBee-GraphTile-QBee-temperature", "7-QBee-GraphTile-QBee-humidity", "7-QBee-GraphTile-QBee-illumination"),
                TilesFactory.getManager().getTiles().stream().map(Tile::getId).collect(Collectors.toList()));
        View humidity = tile(graphs, "7-QBee-GraphTile-QBee-humidity");
        humidity.findViewById(R.id.graph_menu_week).performClick();
        // With no stored history for humidity, the tile shows its too-little-data layout instead
        // of a chart, which is why chart returns null.
        waitFor(() -> humidity.findViewById(R.id.relativeLayoutTooLittleDataText).getVisibility() == View.VISIBLE);
        assertTrue(lastAsked().contains("\"deviceid\":\"7\",\"datatype\":\"humidity\""));
        assertNull(chart(humidity));
        // The 40% comes from state:humidity=40 set above.
        assertTrue(texts(graphs).containsAll(List.of("Garden", "40%", graphs.getString(R.string.NoDataForGraph))));
    }

    /** A command to the gateway's redis-server, as its own software would send it. */
    private static void redis(String command) throws IOException {
        // The port comes from the system property aladdin.redis.port; if it is unset, unboxing its
        // null value throws.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("aladdin.redis.port"))) {
            // An inline command ends with CRLF.
            s.getOutputStream().write((command + "\r\n").getBytes());
            // Reading one byte blocks until the server answers, so the change is applied before
            // the test goes on; the rest of the reply is dropped when the socket closes.
            s.getInputStream().read(); // its reply: done
        }
    }

    @Test
    public void aReadingAtTheVeryStartOfTheDayWeekOrYearIsDrawn() throws IOException {
        GraphsDashboardActivity graphs = lampGraphs();
        for (int period : new int[] {R.id.graph_menu_day, R.id.graph_menu_week, R.id.graph_menu_year}) {
            pick(graphs, period);
            // The start of the period the app just asked for.
            String start = lastAsked().replaceAll(".*\"startdate\":(\\d+).*", "$1");
            // Adds a reading of 1,000,000 W timestamped exactly at the period's start; the member
            // is the start and the value joined by a colon.
            redis("ZADD history:1:power " + start + " " + start + ":1000000"); // far above the others: kW
            // Asks again so the boundary reading is fetched.
            pick(graphs, period);
            // kW shows only if the reading at the very start was included and drawn.
            assertTrue(texts(graphs).toString(), texts(graphs).contains("Power kW"));
            // Removes the reading so the next period starts from the same history.
            redis("ZREM history:1:power " + start + ":1000000");
        }
    }

    @Test
    public void theMonthStartsAtMidnightOnTheFirst() {
        pick(lampGraphs(), R.id.graph_menu_month);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        // Milliseconds are left as they are, but the division by 1000 drops them. For example,
        // 1,700,000,000,123 ms becomes 1,700,000,000.
        first.set(Calendar.SECOND, 0);
        assertTrue(lastAsked(), lastAsked().contains("\"startdate\":" + first.getTimeInMillis() / 1000 + ","));
    }

    @Test
    public void aPowerGraphsPreferencesShowItsValue() {
        GraphsDashboardActivity graphs = lampGraphs();
        tileMenu(graphs, POWER, R.string.TilePreferences);
        TileSettingsActivity settings = opened(TileSettingsActivity.class).get();
        // The preview in the tile settings shows the power value with its unit, in the view whose
        // id is humidity.
        assertEquals("12.5W", ((TextView) settings.findViewById(R.id.tile_wrapper).findViewById(R.id.humidity)).getText().toString());
    }
}
