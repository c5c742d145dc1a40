/*
 * Each test logs demo in at home with a second camera added to the gateway, opens Cameras, and
 * drives the tiles, the full screen reached by rotating to landscape, and the camera grid. Results
 * are checked in three places: the gateway's recorded command list and state keys, the
 * ShadowHomeMonitor flags for streaming, talking and muting, and the visible screen texts. The
 * helpers go and rotate move between screens with the lifecycle calls Android would make, so each
 * test depends on those calls running in order.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weldenor.aladdinmobile.activity.CameraGridActivity;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.FullscreenCameraActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.application.Prefs;
import com.weldenor.aladdinmobile.model.MenuItem;
import com.weldenor.aladdinmobile.tile.CameraTile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import hosts.natives.ShadowHomeMonitor;

/**
 * Camera tiles, actions, full screen, grid, status poll and the climate tile. The gateway has camera 5
 * ("Camera", the cloud's 101) and, added here, camera 7 ("Garden", the cloud's 102, with climate sensors).
 */
public class CamerasTest extends AppTestBase {

    /**
     * The gateway key under which camera 5's commands are recorded; the tests count or inspect
     * what was heard there.
     */
    private static final String COMMANDS = "device:5:command";

    /** Demo logs in at home with both cameras on the gateway, and opens Cameras from the left menu. */
    private static ActivityController<DeviceDashboardActivity> openCameras() {
        resetGateway();
        for (String kv : List.of("meta:class=camera", "meta:name=Garden", "meta:address=001122334466", "driver:address=127.0.0.1:8555",
                "meta:capabilities=[\"temperature\",\"humidity\",\"illumination\"]", "state:online=true", "state:privacy=off",
                "state:temperature=21.5", "state:humidity=40", "state:illumination=300")) {
            // Each entry is split at its first '=': "meta:class=camera" sets "device:7:meta:class"
            // to "camera". A value may itself contain '=' or ':', as the driver address does, and
            // it stays intact.
            gateway.set("device:7:" + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        setWifi(true);
        logIn("demo", "Demo1234");
        MainMenuActivity home = opened(MainMenuActivity.class).get();
        // Home has loaded the tiles and scenes before the menu is used, because cameraTile reads
        // app().getDeviceTiles().
        waitFor(() -> app().getDeviceTiles() != null && !app().getScenes().isEmpty());
        leftMenu(home, R.string.Cameras);
        return opened(DeviceDashboardActivity.class);
    }

    /** Opens the left menu and taps its item with this name. */
    static void leftMenu(Activity screen, int name) {
        screen.findViewById(R.id.settings_icon).performClick();
        ListView menu = screen.findViewById(R.id.left_drawer);
        for (int i = 0; i < menu.getCount(); i++) {
            // There is no break here, so every item with the matching name string is tapped.
            if (((MenuItem) menu.getItemAtPosition(i)).getNameId() == name) shadowOf(menu).performItemClick(i);
        }
    }

    private static View cameraTile(String deviceId) {
        // get() throws NoSuchElementException when no camera tile carries this device id.
        return app().getDeviceTiles().stream().filter(t -> t instanceof CameraTile && ((CameraTile) t).getDevice().getID().equals(deviceId))
                .map(t -> ((CameraTile) t).getRootView()).findFirst().get();
    }

    /** The video surface gets its size, as Android does once it is laid out: from then on frames are shown. */
    private static void surfaceReady(SurfaceView surface) {
        // Emits a surface change with format 0 and a size of 320 by 240.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
    }

    /** The user leaves a screen for the one it opened, as Android runs it (the one left stops, or ends if it finished). */
    private static <T extends Activity> ActivityController<T> go(ActivityController<?> from, Class<T> to) {
        from.pause().stop();
        // Only a finishing activity is destroyed here; one that is merely left stays stopped, as
        // it would in Android.
        if (from.get().isFinishing()) from.destroy();
        return opened(to);
    }

    private static <T extends Activity> ActivityController<T> rotate(ActivityController<?> screen, String qualifier, Class<T> opens) {
        // A qualifier starting with "+" is added to the current ones, as "+land" is, while "port"
        // replaces them.
        RuntimeEnvironment.setQualifiers(qualifier);
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        // A null target only applies the change, so the caller can then check whether the screen
        // finished.
        return opens == null ? null : go(screen, opens);
    }

    private static boolean shown(View root, int id) {
        // The view must exist in this tree; a missing id makes this throw NullPointerException.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tileShowsVideoAndTheClimateReadings() {
        DeviceDashboardActivity cameras = openCameras().get();
        View tile = cameraTile("5");
        assertTrue(shown(tile, R.id.connection_progress));
        surfaceReady(tile.findViewWithTag("OpenGLView"));
        // The spinner hides only after the surface has a size.
        waitFor(() -> !shown(tile, R.id.connection_progress));
        // Camera 5 streams as the cloud's 101 and Garden as 102, so both tiles have started their
        // video.
        assertTrue(ShadowHomeMonitor.isStreaming(101) && ShadowHomeMonitor.isStreaming(102));
        // The seeded 21.5 degrees is expected to show as "22 °C".
        assertTrue(texts(cameras).containsAll(List.of("Garden", "22 °C", "40%", "300 lx")));
    }

    @Test
    public void viewerErrorStopsTheVideoAndAnOfflineCameraBlocksItsTile() {
        openCameras();
        View tile = cameraTile("5");
        waitFor(() -> ShadowHomeMonitor.isStreaming(101));
        ShadowHomeMonitor.fail(101, "connection lost");
        idleFor(100);
        assertFalse(ShadowHomeMonitor.isStreaming(101));
        // After the failure, the app's camera for 101 reports that it is not ready as well.
        assertFalse(app().getCameraByHmId(101).isReady());

        gateway.setState("5", "online", "false");
        waitFor(() -> shown(tile, R.id.tile_offline));
        tile.findViewById(R.id.siren_image).performClick();
        idleFor(500);
        // After half a second, the siren tap on the offline tile has still produced no command.
        assertTrue(gateway.heard(COMMANDS).isEmpty());
    }

    @Test
    public void tileActionsGoToTheGatewayAndItsStateShowsOnTheTile() {
        openCameras();
        View tile = cameraTile("5");
        tile.findViewById(R.id.layout).performClick();
        tile.findViewById(R.id.rec_image).performClick();
        tile.findViewById(R.id.siren_image).performClick();
        tile.findViewById(R.id.snapshot_image).performClick();
        // Four taps are made, but the wait expects three commands, from the record, siren and
        // snapshot buttons, along with the record and siren state keys set to true.
        waitFor(() -> "true".equals(gateway.get("device:5:state:recording")) && "true".equals(gateway.get("device:5:state:siren"))
                && gateway.heard(COMMANDS).size() == 3);
        // Commands are JSON with a name and its args, and a snapshot is sent as enable true.
        assertTrue(gateway.heard(COMMANDS).contains("{\"name\":\"snapshot\",\"args\":{\"enable\":true}}"));
        assertTrue(shown(tile, R.id.record_indicator));

        tile.findViewById(R.id.privacy_image).performClick();
        // Privacy is checked through the gateway's state key and the tile's privacy cover, not
        // through the command list.
        waitFor(() -> "on".equals(gateway.get("device:5:state:privacy")) && shown(tile, R.id.tile_privacy));
    }

    @Test
    public void landscapeOpensFullScreenWithActionsAndNavigation() {
        ActivityController<FullscreenCameraActivity> full = rotate(openCameras(), "+land", FullscreenCameraActivity.class);
        assertTrue(texts(full.get()).contains("Camera"));
        full.get().findViewById(R.id.talk_image).performClick();
        assertTrue(ShadowHomeMonitor.isTalking(101));
        full.get().findViewById(R.id.listen_image).performClick();
        assertFalse(ShadowHomeMonitor.isTalking(101));
        assertFalse(ShadowHomeMonitor.isMuted(101));
        full.get().findViewById(R.id.siren_image).performClick();
        waitFor(() -> "true".equals(gateway.get("device:5:state:siren")));

        // With two cameras, next goes from 5 to Garden and then wraps back to 5.
        full.get().findViewById(R.id.action_next).performClick();
        ActivityController<FullscreenCameraActivity> garden = go(full, FullscreenCameraActivity.class);
        assertTrue(texts(garden.get()).contains("Garden"));
        garden.get().findViewById(R.id.action_next).performClick();
        ActivityController<FullscreenCameraActivity> first = go(garden, FullscreenCameraActivity.class);
        assertTrue(texts(first.get()).contains("Camera"));
        rotate(first, "port", null);
        // Returning to portrait finishes the full screen.
        assertTrue(first.get().isFinishing());
    }

    @Test
    public void fullScreenShowsTheCameraGoingOfflineAndBackAndSendsNothingWithoutTheGatewayLink() {
        FullscreenCameraActivity full = rotate(openCameras(), "+land", FullscreenCameraActivity.class).get();
        View screen = full.getWindow().getDecorView();
        gateway.setState("5", "online", "false");
        waitFor(() -> shown(screen, R.id.tile_offline));
        gateway.setState("5", "online", "true");
        waitFor(() -> !shown(screen, R.id.tile_offline));

        // This drops the app's gateway link, so none of the four taps that follow should reach the
        // gateway within 1.5 seconds.
        app().clearRedis();
        for (int id : new int[] {R.id.rec_image, R.id.siren_image, R.id.snapshot_image, R.id.privacy_image}) {
            full.findViewById(id).performClick();
        }
        idleFor(1500);
        assertTrue(gateway.heard(COMMANDS).isEmpty());
    }

    @Test
    public void gridShowsTheCamerasAndOpensOneFullScreen() {
        ActivityController<FullscreenCameraActivity> full = rotate(openCameras(), "+land", FullscreenCameraActivity.class);
        full.get().findViewById(R.id.grid_image).performClick();
        ActivityController<CameraGridActivity> grid = go(full, CameraGridActivity.class);
        // Opening the grid stores grid as the default view, and picking a camera from it later
        // stores full screen again.
        assertFalse(new Prefs(app()).isFullscreenDefault());
        assertEquals(List.of("Camera", "Garden"), texts(grid.get()));
        waitFor(() -> ShadowHomeMonitor.isStreaming(102));

        grid.pause();
        // Pausing the grid stops Garden's stream, and resuming starts it again.
        assertFalse(ShadowHomeMonitor.isStreaming(102));
        grid.resume();
        waitFor(() -> ShadowHomeMonitor.isStreaming(102));

        gateway.setState("7", "privacy", "on");
        // The lambda needs an effectively final reference, while grid is reassigned further down.
        CameraGridActivity shown = grid.get();
        waitFor(() -> texts(shown).contains(shown.getString(R.string.PrivacyCap)));

        grid.get().onBackPressed();
        full = go(grid, FullscreenCameraActivity.class);
        assertTrue(texts(full.get()).contains("Camera"));
        full.get().findViewById(R.id.grid_image).performClick();
        grid = go(full, CameraGridActivity.class);
        ((ViewGroup) grid.get().findViewById(R.id.grid)).getChildAt(1).performClick();
        assertTrue(texts(go(grid, FullscreenCameraActivity.class).get()).contains("Garden"));
        assertTrue(new Prefs(app()).isFullscreenDefault());
    }

    @Test
    public void recordingStartedElsewhereShowsWithinAPoll() throws IOException {
        openCameras();
        View tile = cameraTile("5");
        assertFalse(shown(tile, R.id.record_indicator));
        try {
            cloudRecording(true); // the user's other phone starts a recording on camera 101
            // This advances the looper clock by fifteen seconds so that the status poll comes due;
            // waitFor then lets its reply arrive.
            idleFor(15000);
            waitFor(() -> shown(tile, R.id.record_indicator));
        } finally {
            // The shared cloud keeps this state across tests, so the recording is switched off
            // even when the wait fails.
            cloudRecording(false);
        }
    }

    private static void cloudRecording(boolean on) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("aladdin.server.url")
                + "/app/hm/ld/101/recording?isRecording=" + on).openConnection();
        // The app's session cookie lets the cloud accept the request for demo's camera.
        c.setRequestProperty("Cookie", "JSESSIONID=" + app().getSessionId());
        assertEquals(200, c.getResponseCode());
    }
}
