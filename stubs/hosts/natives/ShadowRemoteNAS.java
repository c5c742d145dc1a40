// Stand-in for the closed native library CommClientJNI (JNI side of
// com.weldenor.commonclient.RemoteNAS), used under Robolectric. Its "tunnel" is the local storage
// stand-in whose port is the system property aladdin.nas.port (absent: the account has no NAS).
// Callbacks go to RemoteNAS's private callback methods on the main looper.
package hosts.natives;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.weldenor.commonclient.RemoteNAS;
import com.weldenor.commonclient.model.Device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(RemoteNAS.class)
public class ShadowRemoteNAS {

    public static final String PORT_PROPERTY = "aladdin.nas.port";
    public static final int DEVICE_ID = 1;

    private static volatile String cacheDir, cacheDatabase, sessionId;
    private static volatile long availableRam, cacheMaxDiskSpace;

    @RealObject private RemoteNAS realRemoteNAS;

    /** The storage stand-in's port, or null when none is configured. */
    public static Integer port() {
        return Integer.getInteger(PORT_PROPERTY);
    }

    @Implementation
    protected void setupRnas(String cacheDirectory, String cacheDb, long availRam) {
        cacheDir = cacheDirectory;
        cacheDatabase = cacheDb;
        availableRam = availRam;
    }

    @Implementation
    protected void setCacheMaxDiskSpace(long maxDiskSpace) {
        cacheMaxDiskSpace = maxDiskSpace;
    }

    @Implementation
    protected void init(String session) {
        sessionId = session;
        if (port() != null) {
            post("activeCallback", new Class<?>[] {int.class, int.class}, 1, DEVICE_ID);
            post("configurationCallback", new Class<?>[] {int.class}, 1);
        }
    }

    @Implementation
    protected void stop() {
    }

    @Implementation
    protected int deviceCount() {
        return port() != null ? 1 : 0;
    }

    @Implementation
    protected Device deviceWithId(int id) {
        Integer port = port();
        // The app reaches the device at http://127.0.0.1:<port> (RemoteNASController.getUrlOfDevice).
        return port != null && id == DEVICE_ID ? new Device(id, "NAS", port, false, null, true) : null;
    }

    @Implementation
    protected void refreshDeviceList() {
    }

    @Implementation
    protected int getUploadBlockSize(int id) {
        return 65536;
    }

    @Implementation
    protected boolean isLocalTunnelType(int id) {
        return true;
    }

    @Implementation
    protected boolean isSupportSortingByDate(int id) {
        return false;
    }

    /**
     * Moves a folder to another disk on the storage stand-in: GET
     * /<srcdisk>/<path>/<name>?action=move&to=<enc(/dstdisk/dstpath)>/<enc(name)>&replace=0
     * (the same request the app sends for a file), then moveFolderCallback(reply hc is 200).
     */
    @Implementation
    protected void moveFolder(int id, final String from, final String to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post("moveFolderCallback", new Class<?>[] {boolean.class}, move(from, to));
            }
        }, "rnas-moveFolder").start();
    }

    private static boolean move(String from, String to) {
        Integer port = port();
        if (port == null) {
            return false;
        }
        String dir = to.endsWith("/") ? to.substring(0, to.length() - 1) : to;
        String name = from.substring(from.lastIndexOf('/') + 1);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + Uri.encode(from, "/")
                    + "?action=move&to=" + Uri.encode(dir) + "/" + Uri.encode(name) + "&replace=0").openConnection();
            try {
                if (c.getResponseCode() != 200) {
                    return false;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        body.write(buf, 0, n);
                    }
                }
                return new JSONObject(body.toString("UTF-8")).optInt("hc") == 200;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void post(final String name, final Class<?>[] types, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ShadowHomeMonitor.callback(realRemoteNAS, name, types, args);
            }
        });
    }

    public static String lastSessionId() {
        return sessionId;
    }

    public static String cacheDirectory() {
        return cacheDir;
    }

    public static long cacheLimit() {
        return cacheMaxDiskSpace;
    }
}
