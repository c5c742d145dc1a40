/*
 * setSource ends any current playback and starts a worker thread bound to the new stream. The
 * worker reads frames until running is cleared or the source is replaced, and draws each decoded
 * frame only while the surface exists. Surface callbacks record readiness and size in volatile
 * fields read by the worker; displayMode and showFps take effect on the next frame drawn.
 * destination places every frame according to the display mode.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.IOException;

/**
 * Plays an MJPEGInputStream: a worker thread reads its frames and draws each one on the surface.
 * Display modes: 1 draws the frame at its own size, centred; 4 fits it to the view keeping its
 * aspect ratio; 8 stretches it over the whole view.
 */
public class MJPEGSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "MJPEGSurfaceView";
    private static final int SIZE_STANDARD = 1;
    private static final int SIZE_BEST_FIT = 4;
    private static final int SIZE_FULLSCREEN = 8;

    /**
     * The worker compares this with its own stream by identity, so replacing or clearing it ends
     * that worker's loop.
     */
    private volatile MJPEGInputStream source;
    private volatile boolean running;
    private volatile boolean surfaceReady;
    private volatile boolean showFps;
    /**
     * Values other than 4 and 8 fall through to the centred, unscaled placement of mode 1.
     */
    private volatile int displayMode = SIZE_STANDARD;
    private volatile int surfaceWidth;
    private volatile int surfaceHeight;
    /**
     * Only touched inside the synchronized setSource and stopPlayback.
     */
    private Thread thread;

    public MJPEGSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * May be called from any thread; a null source only stops what was playing.
     */
    public synchronized void setSource(MJPEGInputStream source) {
        // Clears running and the old source first; the old worker then sees that source is not its
        // stream and leaves its loop after the frame it is reading, even though running is set
        // again below.
        stopPlayback();
        this.source = source;
        if (source != null) {
            running = true;
            thread = new Thread(new PlaybackRunnable(source), TAG);
            thread.start();
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void showFps(boolean showFps) {
        this.showFps = showFps;
    }

    public synchronized void stopPlayback() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        source = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private Rect destination(Bitmap frame) {
        // Size from surfaceChanged is used once known; before that callback the view's laid-out
        // size stands in.
        int width = surfaceWidth > 0 ? surfaceWidth : getWidth();
        int height = surfaceHeight > 0 ? surfaceHeight : getHeight();
        if (displayMode == SIZE_FULLSCREEN) {
            return new Rect(0, 0, width, height);
        }
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        if (displayMode == SIZE_BEST_FIT) {
            // The smaller ratio makes the whole frame fit; e.g. 640x480 in 1080x1920 gives
            // min(1.6875, 4) = 1.6875, so 1080x810 with top (1920 - 810) / 2 = 555.
            float scale = Math.min((float) width / frameWidth, (float) height / frameHeight);
            frameWidth = Math.round(frameWidth * scale);
            frameHeight = Math.round(frameHeight * scale);
        }
        // In standard mode a frame larger than the view gets a negative left or top and is cropped
        // evenly on both sides.
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    private class PlaybackRunnable implements Runnable {
        private final MJPEGInputStream stream;
        private final Paint paint = new Paint();

        PlaybackRunnable(MJPEGInputStream stream) {
            this.stream = stream;
            paint.setColor(Color.WHITE);
            paint.setTextSize(24);
        }

        @Override
        public void run() {
            long secondStart = System.currentTimeMillis();
            int frames = 0;
            String fps = "";
            try {
                // Ends when playback is stopped or when another stream has taken this one's place.
                while (running && source == stream) {
                    Bitmap frame = stream.readMjpegFrame();
                    // A frame that does not decode is skipped and not counted toward the rate.
                    if (frame == null) {
                        continue;
                    }
                    frames++;
                    long now = System.currentTimeMillis();
                    // The rate text changes once at least a second has passed, showing the frames
                    // counted in that window; before the first second it stays empty.
                    if (now - secondStart >= 1000) {
                        fps = frames + " fps";
                        frames = 0;
                        secondStart = now;
                    }
                    draw(frame, fps);
                }
            } catch (IOException e) {
                // Both EOFException at the stream's end and read errors end playback here.
                CrashlyticsLog.d(TAG, "stream ended: " + e.getMessage());
            } finally {
                try {
                    // The worker closes its stream on every exit, so a stream passed to setSource
                    // is owned by the view from then on.
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        private void draw(Bitmap frame, String fps) {
            // Without a surface the frame is dropped, not queued for later.
            if (!surfaceReady) {
                return;
            }
            SurfaceHolder holder = getHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                // Black first, so the bars around a fitted or centred frame do not keep pixels of
                // the previous frame.
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, null, destination(frame), null);
                if (showFps) {
                    canvas.drawText(fps, 10, 30, paint);
                }
            } finally {
                // In finally so the locked canvas is always released and posted, even when drawing
                // throws.
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
