package com.weldenor.aladdinmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdinmobile.activity.LoginActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.http.HttpClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hosts.CloudServer;
import hosts.GatewayResponder;
import hosts.StorageServer;

/**
 * Starts the cloud and storage stand-ins once (on the ports the pom gives the app) and waits on the
 * app's own threads. The gateway (redis-server from stubs/hosts/gateway.sh, its responder and HTTP
 * front started here on first use): {@link #loginAtHome()} gives a logged-in app connected to it with the
 * home screen open.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static CloudServer cloud;
    protected static GatewayResponder gateway;
    protected static StorageServer storage;

    @BeforeClass
    public static void startCloud() {
        // Started once; later test classes reuse the same server.
        if (cloud == null) {
            cloud = CloudServer.start(URI.create(System.getProperty("aladdin.server.url")).getPort());
        }
    }

    /** Each test is a fresh app process: the last one's gateway link, bus receivers and client singleton go. */
    @After
    public void endProcess() {
        // Order matters: the gateway link and UDP go before the bus receivers and the client they
        // belong to.
        app().clearRedis();
        app().getHttpClient().stopUdpConnection();
        AladdinEventBus.unregisterAll();
        // The next test's app then builds its own client; the field name has to match
        // HttpClient's.
        ReflectionHelpers.setStaticField(HttpClient.class, "instance", null);
    }

    /**
     * The gateway back to its seeded keys (stubs/hosts/gateway/seed.txt), answering discovery. Its hosts are
     * those of stubs/hosts/gateway.sh (.ci/run, README); when they are not up, the script is started here.
     */
    protected static GatewayResponder resetGateway() {
        try {
            if (gateway == null) {
                // A missing property unboxes null and throws, which the catch below turns into the
                // log hint.
                int redisPort = Integer.getInteger("aladdin.redis.port");
                // Hosts already up, such as those started outside the tests, are reused; the
                // script runs only when nothing answers on the Redis port.
                if (!listening(redisPort)) {
                    ProcessBuilder hosts = new ProcessBuilder("stubs/hosts/gateway.sh").redirectErrorStream(true)
                            .redirectOutput(new File("target/gateway-hosts.log"));
                    hosts.environment().put("GW_REDIS_PORT", String.valueOf(redisPort));
                    Process p = hosts.start();
                    // The script lives until the JVM ends, so later test classes reuse its hosts.
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                    waitFor(() -> listening(redisPort));
                }
                gateway = GatewayResponder.start(System.getProperty("aladdin.udp.address"), Integer.getInteger("aladdin.udp.port"),
                        System.getProperty("aladdin.gw.address"), Integer.getInteger("aladdin.webdis.port"), Integer.getInteger("aladdin.redis.port"));
            }
            // The responder is shared by all tests, so each reset makes it answer again and
            // restores the seeded keys.
            gateway.setSilent(false);
            gateway.reseed();
            return gateway;
        } catch (Exception e) {
            throw new AssertionError("no gateway host (redis-server): see target/gateway-hosts.log", e);
        }
    }

    private static boolean listening(int port) {
        // Connecting on loopback succeeds only while something accepts on that port; the socket is
        // closed at once.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Wi-Fi connected or not, as the app sees it (discovery is sent on Wi-Fi only). */
    protected static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Types the user's name and password on the login screen and taps log in. */
    protected static LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.log_btn).performClick();
        return login;
    }

    /** Waits until the app starts an activity of this class (skipping others started before it) and opens it. */
    protected static <T extends Activity> ActivityController<T> opened(Class<T> type) {
        // 30 seconds, twice the default, for the login round trip.
        waitFor(30000, () -> {
            Intent next;
            // Intents ahead of the wanted class are dropped for good, so the queue's head is the
            // match when this returns true.
            while ((next = shadowOf(app()).peekNextStartedActivity()) != null && !type.getName().equals(next.getComponent().getClassName())) {
                shadowOf(app()).getNextStartedActivity();
            }
            return next != null;
        });
        // Takes the matched intent off the queue; setup() runs create, start, resume and makes it
        // visible.
        return Robolectric.buildActivity(type, shadowOf(app()).getNextStartedActivity()).setup();
    }

    /**
     * A fresh install, user demo logs in on the home Wi-Fi: the seeded gateway (with these keys and
     * values set on it) is found and home opens with the devices and scenes loaded from it
     * (app().getDevices(), getScenes(), getRedis()).
     */
    protected static ActivityController<MainMenuActivity> loginAtHome(String... keyValues) {
        resetGateway();
        // Arguments go in key, value pairs, set after reseeding so they override seeded values; an
        // odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            gateway.set(keyValues[i], keyValues[i + 1]);
        }
        setWifi(true);
        logIn("demo", "Demo1234");
        ActivityController<MainMenuActivity> home = opened(MainMenuActivity.class);
        // Home is returned only once tiles and at least one scene have loaded.
        waitFor(() -> app().getDeviceTiles() != null && !app().getScenes().isEmpty());
        return home;
    }

    /** The texts visible on the activity's screen, in layout order. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps what shows this text (its nearest clickable parent or list row, as a finger would). */
    protected static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // orElse evaluates found.get(0) even when an exact match exists, so no view containing the
        // text always throws; findViewsWithText also matches parts of texts ignoring case, hence
        // the exact-text filter first.
        View v = found.stream().filter(f -> text.equals(((TextView) f).getText().toString())).findFirst().orElse(found.get(0));
        // With neither a click listener nor a list parent on the way up, the walk passes the decor
        // view, whose parent is not a View, and the cast throws.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int i = list.getPositionForView(v);
            list.performItemClick(v, i, list.getItemIdAtPosition(i));
        } else {
            v.performClick();
        }
    }

    /**
     * Clicks the first view under v (depth first) that shows exactly this text, through its nearest
     * parent with a click listener; false when none is found or clicked.
     */
    protected static boolean click(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // Stops at the root, whose parent is not a View.
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
                if (x.hasOnClickListeners()) {
                    // The result of performClick, which is true here since a listener exists.
                    return x.performClick();
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @BeforeClass
    public static void startStorage() {
        // Runs only when the build passes aladdin.nas.port.
        if (storage == null && Integer.getInteger("aladdin.nas.port") != null) {
            storage = StorageServer.start(Integer.getInteger("aladdin.nas.port"));
        }
    }

    protected static AladdinApplication app() {
        return (AladdinApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish in real time. */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(15000, condition);
    }

    protected static void waitFor(long millis, BooleanSupplier condition) {
        // The condition is checked before any waiting, so one that already holds returns without
        // idling.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round runs 20 ms of main-looper time and sleeps 20 ms for real, so background
            // threads advance and what they post to the main thread runs.
            idleFor(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
