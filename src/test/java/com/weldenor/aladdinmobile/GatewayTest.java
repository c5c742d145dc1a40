/*
 * Tests of the app's link to the home gateway, driven through Robolectric against the test
 * gateway. Logging in must fill the app's model and the home tiles from the gateway, and later
 * state changes on the gateway must reach the screen. New-user tests unregister the gateway, turn
 * Wi-Fi on and follow WpsGatewayActivity until it adds the gateway or gives up. The last tests
 * drop the link, by hiding the UI or by a connectivity broadcast, check that getRedis is null, and
 * then expect a reconnect that shows the gateway's latest data.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.RemoteActivity;
import com.weldenor.aladdinmobile.activity.WpsGatewayActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

/** The link to the home gateway: discovery, webdis, live state, adding a gateway, remote keys, losing and finding the link. */
public class GatewayTest extends AppTestBase {

    @Test
    public void loginFindsTheGatewayAndHomeShowsItsTiles() {
        MainMenuActivity home = loginAtHome().get();
        // The power tile's value shows that the gateway's states have arrived, so the checks after
        // it can read them.
        waitFor(() -> texts(home).contains("120 W"));
        List<String> shown = texts(home);
        assertTrue(shown.toString(), shown.containsAll(List.of("Paris", home.getString(R.string.ConnectedHome), home.getString(R.string.Remote))));
        assertEquals("NET1", app().getNetworkId());
        assertEquals("Lamp", app().findDeviceByID("1").getName());
        assertEquals("Camera", app().getCameraByHmId(101).getName()); // the gateway's camera is the cloud's camera 101
        assertEquals("Evening", app().getScenes().get(0).getName());
    }

    @Test
    public void stateChangesOnTheGatewayShowOnHome() {
        MainMenuActivity home = loginAtHome().get();
        // Takes device id, attribute and value triples, here the total power of device 4 and the
        // city of device 3.
        gateway.setStates("4", "total_power", "250", "3", "location_city", "Lyon");
        waitFor(() -> texts(home).containsAll(List.of("250 W", "Lyon")));
    }

    @Test
    public void newUserAddsTheGatewayFoundOnWifi() {
        // With the gateway unregistered, logging in must lead to the gateway-adding screen.
        resetGateway().unregister();
        setWifi(true);
        logIn("newbie", "Newbie123");
        opened(WpsGatewayActivity.class);
        opened(MainMenuActivity.class);
        // Adding the gateway stores its network id on the gateway and in the app.
        assertEquals("GW0A0B0C0D0E00", gateway.get("LAN:networkid"));
        assertEquals("GW0A0B0C0D0E00", app().getNetworkId());
    }

    @Test
    public void addingTheNewGatewayFoundShowsItsProgress() {
        resetGateway().unregister();
        setWifi(true);
        logIn("newbie", "Newbie123");
        WpsGatewayActivity wps = opened(WpsGatewayActivity.class).get();
        TextView message = wps.findViewById(R.id.label2);
        waitFor(() -> wps.getString(R.string.AddingGatewayMessage).equals(message.getText().toString()));
        assertTrue(message.isShown());
    }

    @Test
    public void noGatewayAnsweringEndsInTheNoGatewayDialog() {
        // A silent gateway never answers discovery.
        resetGateway().setSilent(true);
        setWifi(true);
        logIn("newbie", "Newbie123");
        WpsGatewayActivity wps = opened(WpsGatewayActivity.class).get();
        // Allows up to 40000 ms, as the dialog appears only once discovery gives up.
        waitFor(40000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(wps.getString(R.string.NoGatewayFoundMessage),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // No gateway link exists after the failure.
        assertNull(app().getRedis());
    }

    @Test
    public void remoteKeysArePublishedOnTheRemoteChannel() {
        MainMenuActivity home = loginAtHome().get();
        tap(home, home.getString(R.string.Remote));
        RemoteActivity remote = opened(RemoteActivity.class).get();
        idleFor(1000);
        // The keys are clicked in this order, and each one must publish the name at the same place
        // in the expected list.
        int[] keys = {R.id.remote_ok, R.id.remote_up, R.id.remote_down, R.id.remote_left, R.id.remote_right, R.id.remote_qbee,
                R.id.remote_back, R.id.remote_play, R.id.remote_options, R.id.remote_favourite, R.id.remote_volume_up, R.id.remote_volume_down};
        for (int key : keys) {
            remote.findViewById(key).performClick();
            idleFor(100);
        }
        // A long press on OK publishes its own name, enter_long.
        remote.findViewById(R.id.remote_ok).performLongClick();
        List<String> expected = List.of("enter", "up", "down", "left", "right", "qbee", "back", "play", "menu", "favs", "volup", "voldown", "enter_long");
        // Waits for the full count first and then compares the order.
        waitFor(() -> gateway.heard("remote").size() == expected.size());
        assertEquals(expected, gateway.heard("remote"));
    }

    @Test
    public void linkStopsInTheBackgroundAndComesBackWithTheLatestState() throws Exception {
        ActivityController<MainMenuActivity> home = loginAtHome();
        home.pause().stop();
        // Hiding the UI must drop the link.
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(app().getRedis());
        new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.getInteger("aladdin.udp.port"))).close(); // discovery's port is free
        // Changed while the link is down, so only a fresh read after the restart can show it.
        gateway.setState("4", "total_power", "300");
        home.restart().start().resume();
        waitFor(() -> texts(home.get()).contains("300 W"));
    }

    @Test
    public void deviceDeletedOnTheGatewayWhileOfflineIsGoneFromHomeAfterReconnect() {
        MainMenuActivity home = loginAtHome().get();
        waitFor(() -> texts(home).contains("Paris"));
        network(false);
        assertNull(app().getRedis());
        // Device 3, whose city shows as "Paris", is deleted while the phone is offline.
        gateway.deleteDevice("3");
        network(true);
        // After reconnecting, the device's city must be gone from home and the device gone from
        // the app's list.
        waitFor(() -> app().getRedis() != null && !texts(home).contains("Paris") && app().getDevices().stream().noneMatch(d -> d.getID().equals("3")));
    }

    /** The phone loses its networks (Wi-Fi and mobile) or gets its Wi-Fi back. */
    private static void network(boolean wifi) {
        setWifi(wifi);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is cleared in both cases, so after this Wi-Fi is the only network, if any.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The broadcast lets the app's connectivity receivers react, and the idle time lets them
        // run.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(100);
    }
}
