package com.weldenor.aladdinmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldenor.aladdinmobile.application.AladdinApplication;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import hosts.CloudServer;
import hosts.StorageServer;

/**
 * Starts the cloud and storage stand-ins once (on the ports the pom gives the app) and waits on the
 * app's own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static CloudServer cloud;
    protected static StorageServer storage;

    @BeforeClass
    public static void startCloud() {
        if (cloud == null) {
            cloud = CloudServer.start(URI.create(System.getProperty("aladdin.server.url")).getPort());
        }
    }

    @BeforeClass
    public static void startStorage() {
        if (storage == null && Integer.getInteger("aladdin.nas.port") != null) {
            storage = StorageServer.start(Integer.getInteger("aladdin.nas.port"));
        }
    }

    protected static AladdinApplication app() {
        return (AladdinApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish in real time. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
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
