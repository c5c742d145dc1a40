// Stand-in for the closed native library CommClientJNI (JNI side of
// com.weldenor.commonclient.HomeMonitor), used under Robolectric. Every camera connects at once,
// and each live hardware renderer of a streaming camera gets a small H.264 key frame every second.
// Callbacks go to HomeMonitor's private callback methods on the main looper, after the call returns.
package hosts.natives;

import android.os.Handler;
import android.os.Looper;

import com.weldenor.commonclient.HomeMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(HomeMonitor.class)
public class ShadowHomeMonitor {

    /** A 16x16 grey picture, Annex-B with 4-byte start codes: SPS (7), PPS (8), IDR slice (5). */
    static final byte[] KEY_FRAME = {
        0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x0a, (byte) 0xda, 0x7b, 0x01, 0x10, 0, 0, 3, 0,
        0x10, 0, 0, 3, 3, 0x20, (byte) 0xf1, 0x22, 0x6a,
        0, 0, 0, 1, 0x68, (byte) 0xce, 0x0f, (byte) 0xc8,
        0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x3a, 0x26, 0x28, 0x0e};
    static final long FRAME_INTERVAL_MS = 1000;

    private static final AtomicInteger nextLocalId = new AtomicInteger(1000);
    private static final AtomicInteger nextRendererId = new AtomicInteger(1);
    private static final Set<Integer> streaming = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, Integer> renderers = new ConcurrentHashMap<>(); // rid -> camera
    private static final Set<Integer> muted = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> unmuted = ConcurrentHashMap.newKeySet(); // unmuted after muteAll
    private static final Set<Integer> talking = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, Float> microphoneGain = new ConcurrentHashMap<>();
    private static volatile boolean allMuted, viewerInitialized;
    private static volatile String viewerSessionId;

    @RealObject private HomeMonitor realHomeMonitor;

    @Implementation
    protected void initViewer() {
        viewerInitialized = true;
    }

    @Implementation
    protected void startViewer(String sessionId) {
        viewerSessionId = sessionId;
    }

    @Implementation
    protected void stopViewer() {
        viewerSessionId = null;
    }

    @Implementation
    protected boolean startVideo(int cameraId, boolean lowRes) {
        connect(cameraId);
        return true;
    }

    @Implementation
    protected int startVideoLocal(String url) {
        int cameraId = nextLocalId.getAndIncrement();
        connect(cameraId);
        return cameraId;
    }

    @Implementation
    protected void stopVideo(int cameraId) {
        streaming.remove(cameraId);
    }

    @Implementation
    protected int requestHwH264Renderer(int cameraId) {
        int rendererId = nextRendererId.getAndIncrement();
        renderers.put(rendererId, cameraId);
        return rendererId;
    }

    @Implementation
    protected boolean initHwH264Renderer(final int rendererId, int width, int height, boolean blackAndWhite) {
        if (!renderers.containsKey(rendererId)) {
            return false;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                Integer cameraId = renderers.get(rendererId);
                if (cameraId == null) {
                    return; // renderer stopped: no more frames
                }
                if (streaming.contains(cameraId)) {
                    callback(realHomeMonitor, "hwH264RendererCallback", new Class<?>[] {int.class, byte[].class},
                            rendererId, KEY_FRAME.clone());
                }
                main.postDelayed(this, FRAME_INTERVAL_MS);
            }
        });
        return true;
    }

    @Implementation
    protected void stopHwH264Renderer(int rendererId) {
        renderers.remove(rendererId);
    }

    @Implementation
    protected void mute(int cameraId) {
        muted.add(cameraId);
        unmuted.remove(cameraId);
    }

    @Implementation
    protected void unmute(int cameraId) {
        muted.remove(cameraId);
        unmuted.add(cameraId);
    }

    @Implementation
    protected void muteAll() {
        allMuted = true;
        unmuted.clear();
    }

    @Implementation
    protected void unmuteAll() {
        allMuted = false;
        muted.clear();
    }

    @Implementation
    protected boolean startTwoWayAudio(int cameraId) {
        talking.add(cameraId);
        return true;
    }

    @Implementation
    protected boolean stopTwoWayAudio(int cameraId) {
        talking.remove(cameraId);
        return true;
    }

    @Implementation
    protected boolean setMicrophoneGain(int cameraId, float gain) {
        microphoneGain.put(cameraId, gain);
        return true;
    }

    /** Each test is a fresh process: no camera streams, talks or is muted. */
    @Resetter
    public static void reset() {
        streaming.clear();
        renderers.clear();
        muted.clear();
        unmuted.clear();
        talking.clear();
        microphoneGain.clear();
        allMuted = false;
    }

    /** For tests: the camera goes offline, as the library reports it (errorCallback(message, cameraId)). */
    public static void fail(int cameraId, String message) {
        streaming.remove(cameraId);
        callback(HomeMonitor.getInstance(), "errorCallback", new Class<?>[] {String.class, int.class},
                message, cameraId);
    }

    public static boolean isStreaming(int cameraId) {
        return streaming.contains(cameraId);
    }

    public static boolean isMuted(int cameraId) {
        return muted.contains(cameraId) || allMuted && !unmuted.contains(cameraId);
    }

    public static boolean isTalking(int cameraId) {
        return talking.contains(cameraId);
    }

    public static boolean isViewerInitialized() {
        return viewerInitialized;
    }

    public static String getViewerSessionId() {
        return viewerSessionId;
    }

    private void connect(final int cameraId) {
        streaming.add(cameraId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback(realHomeMonitor, "connectionStatusCallback", new Class<?>[] {int.class, boolean.class},
                        cameraId, true);
            }
        });
    }

    static void callback(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(name + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + name, e);
        }
    }
}
