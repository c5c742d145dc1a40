// Stand-in for the closed native libraries gnustl_shared, ffmpeg-hm and CommClientJNI (JNI side of
// com.weldenor.commonclient.CommClient), used under Robolectric. Replaces the static initializer so
// System.loadLibrary never runs, and remembers what the app hands to the natives it calls.
package hosts.natives;

import com.weldenor.commonclient.CommClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CommClient.class)
public class ShadowCommClient {

    private static volatile boolean started;
    private static volatile String serverUrl;
    private static volatile String caCertificatePath;
    private static final List<String> dlnaControlPaths = new CopyOnWriteArrayList<>();

    /**
     * Robolectric calls this instead of CommClient's own static initializer, so the empty body
     * means none of that initializer runs, its static field initializers included.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void start() {
        started = true;
    }

    @Implementation
    protected static void setServerUrl(String url) {
        serverUrl = url;
    }

    @Implementation
    protected static void setCACertificatePath(String path) {
        caCertificatePath = path;
    }

    @Implementation
    protected static void setDLNAControlPath(String path) {
        dlnaControlPaths.add(path);
    }

    public static boolean isStarted() {
        return started;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getCACertificatePath() {
        return caCertificatePath;
    }

    /** Every control path given, oldest first; the last one is the one in use. */
    public static List<String> getDLNAControlPaths() {
        return dlnaControlPaths;
    }
}
