/*
 * Bridges the HomeMonitor singleton to the app for live camera viewing. The constructor registers
 * library callbacks and then initialises the viewer. Connection and error callbacks update the
 * camera status in the app and broadcast a status intent when updateCameraStatus returns true.
 * Frame callbacks decode the bytes into a Bitmap, store it as the camera's last image and send a
 * next-frame broadcast. Renderer callbacks hand off to the OpenGL and hardware H.264 render entry
 * points. The other public methods forward to the singleton, with startViewer and stopViewer
 * guarded by a flag so repeated calls reach the library only once.
 */
package com.weldenor.aladdinmobile.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.weldenor.aladdinmobile.activity.AladdinPlayer;
import com.weldenor.aladdinmobile.activity.AladdinRenderer;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.commonclient.HomeMonitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HomeMonitorController extends BasicController {

    private static final String TAG = "HomeMonitorController";

    /**
     * True from the moment startViewer reaches the library until stopViewer clears it.
     */
    private boolean viewerStarted = false;

    public HomeMonitorController(AladdinApplication app) throws IOException {
        super(app);
        initHomeMonitor();
        initViewer();
    }

    private void initHomeMonitor() {
        Log.d(TAG, "initHomeMonitor");

        HomeMonitor homeMonitor = getHomeMonitor();

        homeMonitor.setConnectionStatusCallbackReference(new HomeMonitor.ConnectionStatusCallback() {
            @Override
            public void call(int ldId, boolean connected) {
                Log.d(TAG, "setConnectionStatusCallbackReference");
                // The ldId from the library is used as the camera id everywhere in this class.
                onCameraStatusChange(ldId, connected);
            }
        });

        homeMonitor.setNextVideoFrameCallbackReference(new HomeMonitor.NextVideoFrameCallback() {
            @Override
            public void call(byte[] frame, int ldId) {
                Log.d(TAG, "setNextVideoFrameCallbackReference");
                onNextVideoFrame(frame, ldId);

            }
        });

        // Command results are only logged; the boolean returned by sendCommand is the only result
        // callers receive here.
        homeMonitor.setSendCommandCallbackReference(new HomeMonitor.SendCommandCallback() {
            @Override
            public void call(String correlator, boolean result) {
                Log.d(TAG, "setSendCommandCallbackReference");
            }
        });

        // Any reported error is treated as a disconnect and goes through the same status path, so
        // the app and broadcast receivers see the camera's status set to false.
        homeMonitor.setErrorCallbackReference(new HomeMonitor.ErrorCallback() {
            @Override
            public void call(String message, int ldId) {
                Log.d(TAG, "setErrorCallbackReference");
                onCameraStatusChange(ldId, false);
            }
        });

        // Both renderer callbacks call static render methods and use no state of this instance.
        homeMonitor.setOpenGLRendererCallbackReference(new HomeMonitor.OpenGLRendererCallback() {
            @Override
            public void call(int rendererId) {
                AladdinRenderer.render(rendererId);
            }
        });

        homeMonitor.setHwH264RendererCallbackReference(new HomeMonitor.HwH264RendererCallback() {
            @Override
            public void call(int rendererId, byte[] frame) {
                AladdinPlayer.render(rendererId, frame);
            }
        });

        Log.d(TAG, "initHomeMonitorEnd");
    }

    /**
     * The status broadcast is sent only when app.updateCameraStatus returns true for the new
     * state.
     */
    private void onCameraStatusChange(int cameraId, boolean state) {
        if (app.updateCameraStatus(state, cameraId)) {
            broadcastCameraStatusIntent(cameraId);
        }
    }

    /**
     * A null frame is ignored, and a frame BitmapFactory cannot decode is logged with a warning
     * and dropped. A frame for a camera the app cannot find is also dropped, with no broadcast.
     */
    private void onNextVideoFrame(byte[] image, int cameraId) {
        if (image != null) {
            try {
                InputStream bis = new ByteArrayInputStream(image);
                Bitmap bmp = BitmapFactory.decodeStream(bis);
                bis.close();
                if(bmp == null) {
                    Log.w(TAG, "Bitmap frame is null!");
                } else {
                    CommonCamera camera = app.findCamera(cameraId);
                    if(camera != null) {
                        app.findCamera(cameraId).setLastImage(bmp);
                        sendNextFrameBroadcast(cameraId);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void broadcastCameraStatusIntent(int cameraId) {
        Log.d(TAG, "Video send broadcast CAMERA_STATUS_CHANGE_ACTION");
        app.sendCameraBroadcast(cameraId, "com.weldenor.aladdinmobile.cameraStatus");
    }

    private HomeMonitor getHomeMonitor() {
        return HomeMonitor.getInstance();
    }

    public void sendNextFrameBroadcast(int cameraId) {
        app.sendCameraBroadcast(cameraId, "com.weldenor.aladdinmobile.nextFrame");
    }

    public void initViewer() {
        Log.d(TAG, "initViewer");
        getHomeMonitor().initViewer();
        Log.d(TAG, "initViewerEnd");
    }

    /**
     * The flag is set before the library call, so further calls are ignored until stopViewer
     * clears it.
     */
    public void startViewer(String sessionId) {
        if (!viewerStarted) {
            viewerStarted = true;
            getHomeMonitor().startViewer(sessionId);
        }
    }

    /**
     * Does nothing unless the viewer was started, so it can be called on teardown whether or not
     * startViewer ran.
     */
    public void stopViewer() {
        if (viewerStarted) {
            viewerStarted = false;
            getHomeMonitor().stopViewer();
        }
    }

    public boolean startVideo(int cameraId, boolean smallRes) {
        return getHomeMonitor().startVideo(cameraId, smallRes);
    }

    public void stopVideo(int cameraId) {
        getHomeMonitor().stopVideo(cameraId);
    }

    public boolean sendCommand(int cameraId, String payload) {
        return getHomeMonitor().sendCommand(cameraId, payload);
    }

    public boolean getSingleImages(int cameraId, boolean smallRes, float interval) {
        return getHomeMonitor().getSingleImages(cameraId, smallRes, interval);
    }

    public long getTotalUsage() {
        return getHomeMonitor().getTotalUsage();
    }

    public int requestOpenGLRenderer(int cameraId) {
        return getHomeMonitor().requestOpenGLRenderer(cameraId);
    }

    public boolean initOpenGLRenderer(int rendererId, int width, int height, boolean cropImage) {
        return getHomeMonitor().initOpenGLRenderer(rendererId, width, height, cropImage);
    }

    public void stopOpenGLRenderer(int rendererId) {
        getHomeMonitor().stopOpenGLRenderer(rendererId);
    }

    public boolean renderOpenGL(int rendererId) {
        return getHomeMonitor().renderOpenGL(rendererId);
    }

    public boolean renderOpenGLToImage(int rendererId) {
        return getHomeMonitor().renderOpenGLToImage(rendererId);
    }

    /**
     * Lock and unlock are separate calls, so a caller that locks must reach unlockOpenGLMutex on
     * every path, exceptions included.
     */
    public void lockOpenGLMutex() {
        getHomeMonitor().lockOpenGLMutex();
    }

    public void unlockOpenGLMutex() {
        getHomeMonitor().unlockOpenGLMutex();
    }

    public int requestHwH264Renderer(int cameraId) {
        return getHomeMonitor().requestHwH264Renderer(cameraId);
    }

    public boolean initHwH264Renderer(int rendererId, int width, int height, boolean cropImage) {
        return getHomeMonitor().initHwH264Renderer(rendererId, width, height, cropImage);
    }

    public void stopHwH264Renderer(int rendererId) {
        getHomeMonitor().stopHwH264Renderer(rendererId);
    }

    public boolean renderHwH264(int rendererId) {
        return getHomeMonitor().renderHwH264(rendererId);
    }

    public boolean renderHwH264ToImage(int rendererId) {
        return true;
    }

    public void muteAll() {
        getHomeMonitor().muteAll();
    }

    public void unmuteAll() {
        getHomeMonitor().unmuteAll();
    }

    public void mute(int cameraId) {
        getHomeMonitor().mute(cameraId);
    }

    public void unmute(int cameraId) {
        getHomeMonitor().unmute(cameraId);
    }


    public int startVideoLocal(String url) {
        return getHomeMonitor().startVideoLocal(url);
    }

    public boolean startTwoWayAudio(int cameraId) {
        return getHomeMonitor().startTwoWayAudio(cameraId);
    }

    public boolean stopTwoWayAudio(int cameraId) {
        return getHomeMonitor().stopTwoWayAudio(cameraId);
    }

    /**
     * The gain is passed through without range checks here; any limits are left to the library.
     */
    public boolean setMicrophoneGain(int cameraId, float gain) {
        return getHomeMonitor().setMicrophoneGain(cameraId, gain);
    }


}
