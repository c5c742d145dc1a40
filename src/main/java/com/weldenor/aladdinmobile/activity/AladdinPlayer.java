/*
 * Plays one camera's H.264 stream onto a SurfaceView through Android's MediaCodec. The first
 * surfaceChanged creates a PlayerThread for the view's surface. setCamera asks the application for
 * a renderer id and stores this player in a static id-to-player map. Incoming frames arrive by
 * renderer id through the static render method. requestRender then moves to the UI thread, where
 * postFrame reads SPS and PPS units to set up the decoder and queues IDR and P slices, with the
 * decoded output drawn straight onto the surface. PlayerThread's own run loop only waits for an
 * interrupt, then stops and releases the decoder.
 */
package com.weldenor.aladdinmobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 *
 * Exports surface view for specified client
 */
public class AladdinPlayer implements SurfaceHolder.Callback {
    private static final String LOGGER_TAG = "AladdinPlayer";
    /**
     * Static registry, shared by all players: setupHMCRenderer adds to it, stopHwH264Renderer
     * removes from it, and render looks players up in it.
     */
    private static  Map<Integer, AladdinPlayer> renderers = new HashMap<>();

    private SurfaceView view;
    private PlayerThread mPlayer = null;
    private int width = 0;
    private int height = 0;
    private boolean cropImage = false;
    private CommonCamera camera;
    private Activity activity;
    private AladdinApplication aladdinApp;
    /**
     * Set through setWidth and setHeight and read only by takeScreenshot.
     */
    private int captureHeight, captureWidth;
    private boolean rendererInitialized = false;
    /**
     * 0 means no renderer is currently requested from the application.
     */
    private int rendererId = 0;

    /**
     * Belongs to the outer object but is created, fed and released only by PlayerThread methods.
     */
    private MediaCodec decoder;
    private Surface surface ;

    /**
     * Log labels indexed by NAL unit type; the type is masked to 5 bits, so it falls between 0 and
     * 31 and fits these 32 entries.
     */
    String[] naluTypesStrings = {
            "0: Unspecified (non-VCL)",
            "1: Coded slice of a non-IDR picture (VCL)",
            "2: Coded slice data partition A (VCL)",
            "3: Coded slice data partition B (VCL)",
            "4: Coded slice data partition C (VCL)",
            "5: Coded slice of an IDR picture (VCL)",
            "6: Supplemental enhancement information (SEI) (non-VCL)",
            "7: Sequence parameter set (non-VCL)",
            "8: Picture parameter set (non-VCL)",
            "9: Access unit delimiter (non-VCL)",
            "10: End of sequence (non-VCL)",
            "11: End of stream (non-VCL)",
            "12: Filler data (non-VCL)",
            "13: Sequence parameter set extension (non-VCL)",
            "14: Prefix NAL unit (non-VCL)",
            "15: Subset sequence parameter set (non-VCL)",
            "16: Reserved (non-VCL)",
            "17: Reserved (non-VCL)",
            "18: Reserved (non-VCL)",
            "19: Coded slice of an auxiliary coded picture without partitioning (non-VCL)",
            "20: Coded slice extension (non-VCL)",
            "21: Coded slice extension for depth view components (non-VCL)",
            "22: Reserved (non-VCL)",
            "23: Reserved (non-VCL)",
            "24: STAP-A Single-time aggregation packet (non-VCL)",
            "25: STAP-B Single-time aggregation packet (non-VCL)",
            "26: MTAP16 Multi-time aggregation packet (non-VCL)",
            "27: MTAP24 Multi-time aggregation packet (non-VCL)",
            "28: FU-A Fragmentation unit (non-VCL)",
            "29: FU-B Fragmentation unit (non-VCL)",
            "30: Unspecified (non-VCL)",
            "31: Unspecified (non-VCL)",
    };

    public interface HomeMonitorClientRendererCallback {
        void onPostRender();
    }

    private HomeMonitorClientRendererCallback callback;


    public AladdinPlayer(AladdinApplication app, Activity owner, SurfaceView view, HomeMonitorClientRendererCallback callback)
    {
        aladdinApp = app;
        this.view = view;
        this.callback = callback;
        this.activity = owner;
        // Registering here makes the holder call surfaceChanged, and that call creates the player
        // thread.
        view.getHolder().addCallback(this);
    }
    public int getId() {
        return rendererId;
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Only the first surfaceChanged creates a thread; later size changes keep the original
        // width and height.
        if( mPlayer == null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the UI thread, so mPlayer stays null until then and
                    // requestRender drops any frame that arrives in between.
                    mPlayer = new PlayerThread(holder.getSurface(),width, height);
                    mPlayer.start();
                }
            });

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if( mPlayer != null)
        {
            // Ends the run loop, which then stops and releases the decoder.
            mPlayer.interrupt();
        }
    }
    public void playerStart(){
        Log.e("AladdinPlayer","player Started !!!!!");
        if( mPlayer != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A Thread can only be started once, and a second start() throws
                    // IllegalThreadStateException, so only a NEW thread is started.
                    if (mPlayer.getState() == Thread.State.NEW) {
                        mPlayer.start();
                    }
                }
            });
        }
    }

    public void playerStop()
    {
        if( mPlayer != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayer.interrupt();
                }
            });
        }
    }
    public void setPrintOption(boolean option)
    {
        isPrintOptionEnabled = option;
    }
    /**
     * Volatile because requestRender clears it after a frame, possibly on another thread than the
     * one calling setPrintOption.
     */
    private volatile boolean isPrintOptionEnabled;
    public void setWidth(int width)
    {
        captureWidth = width;
    }
    public void setHeight(int height)
    {
        captureHeight = height;
    }

    /**
     * The map entry is removed first, so render stops routing frames here before the application
     * tears the renderer down. Resetting the id to 0 makes a repeat call do nothing.
     */
    private void stopHwH264Renderer() {
        if  (rendererId != 0)
        {
            Log.i(LOGGER_TAG, "stopping renderer " + rendererId);
            renderers.remove(rendererId);

            int previousRendererId = rendererId;
            aladdinApp.stopHwH264Renderer(previousRendererId);
            rendererId = 0;
        }
    }

    public Bitmap getLastImage() {

        return ( camera != null) ? camera.getLastImage() : null;
    }


    public synchronized void setCamera(CommonCamera camera)
    {
        Log.i(LOGGER_TAG, "setting camera object to LD " + ((camera != null) ? camera.getCameraId() : null) + ", hiding OpenGL view");
        // The renderer is rebuilt only when the camera changes. A new object with the same camera
        // id keeps the current renderer. A null camera, or a null stored camera, always goes
        // through the stop step, and setup runs only for a non-null new camera.
        if (this.camera == null || camera == null || camera.getCameraId() != this.camera.getCameraId()) {
            stopHwH264Renderer();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });

            this.camera = camera;

            if (camera != null) {
                setupHMCRenderer();
            }
        }
    }

    /**
     * Precondition: camera is non-null. An init failure is only logged, and the id stays
     * registered so frames keep being routed to this player.
     */
    private void setupHMCRenderer() {
        int id = camera.getCameraId();
        rendererId = aladdinApp.requestHwH264Renderer(id);
        renderers.put(rendererId, this);

        rendererInitialized = false;
        if (!aladdinApp.initHwH264Renderer(rendererId, width, height, cropImage)) {
            Log.w(LOGGER_TAG, "failed to init OpenGL renderer");
        }
        Log.i(LOGGER_TAG, "created renderer " + rendererId);
    }

    /**
     * Thread for rendering frames
     */

    private class PlayerThread extends Thread {
        int frames;
        private Surface surface;
        int w, h;

        /**
         * True only between a successful initDecoder and either a failed input dequeue or thread
         * shutdown. While it is false, postFrame only acts on frames that start with an SPS.
         */
        Boolean codecInited;
        /**
         * Marks the first frame after initialisation, which gets the longer input-buffer retry in
         * postFrame.
         */
        Boolean justInited;
        ByteBuffer[] outputBuffers, inputBuffers;
        /**
         * Starts true, so P slices are dropped until an IDR slice has been queued.
         */
        boolean skipPFrame = true;

        @SuppressLint("NewApi")
        public PlayerThread(Surface surface, int w, int h) {
            this.surface = surface;
            codecInited = false;
            this.w = w;
            this.h = h;
        }

        /**
         * Returns 1 on success and -1 on failure. Any existing decoder is released first, and
         * errors from that release are ignored. On configure or start failure the new decoder is
         * released and nulled, and codecInited is left unchanged.
         */
        public int initDecoder(byte[] sps, byte[] pps, int w, int h) {

            int res = -1;

            try {
                if (AladdinPlayer.this.decoder != null) {
                    AladdinPlayer.this.decoder.release();
                }
            } catch (Exception e) {
            }

            try {
                inputBuffers = null;
                outputBuffers = null;
                AladdinPlayer.this.decoder = MediaCodec.createDecoderByType("video/avc");
            } catch (Exception e) {
                Log.e(LOGGER_TAG, "Failed to create decoder by type");
                return res;
            }

            if (AladdinPlayer.this.decoder == null) {
                Log.e("DecodeActivity", "Can't find video info!");
                return res;
            }

            MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
            // sps and pps come from postFrame with their 4-byte start codes still in front.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 400000);
            format.setInteger(MediaFormat.KEY_DURATION, 634467202);

            try {
                // Decoded frames go straight to the surface given to the thread; there is no
                // crypto object and the flags are 0 for decoding.
                AladdinPlayer.this.decoder.configure(format, surface, null, 0);
            } catch (Exception e) {
                Log.e(LOGGER_TAG, "Failed to configure codec");
                AladdinPlayer.this.decoder.release();
                AladdinPlayer.this.decoder = null;
                return res;
            }

            frames = 0;

            try {
                AladdinPlayer.this.decoder.start();
                // Cached arrays that later dequeue indices point into.
                inputBuffers = AladdinPlayer.this.decoder.getInputBuffers();
                outputBuffers = AladdinPlayer.this.decoder.getOutputBuffers();
            } catch (Exception e) {
                Log.e(LOGGER_TAG, "Failed to start or get buffers");
                AladdinPlayer.this.decoder.release();
                AladdinPlayer.this.decoder = null;
                return res;
            }

            codecInited = true;
            justInited = true;

            res = 1;

            Log.d(LOGGER_TAG, "CodecInited!");

            return res;
        }

        @SuppressLint("NewApi")
        public synchronized void postFrame(byte[] frame) {

            byte[] decoded = null;

            boolean iFrame = false;

            int index = 0;

            // sizes of the SPS and PPS payloads, without their start codes
            int spsIdx, ppsIdx;
            spsIdx = 0;
            ppsIdx = 0;

            int size = 0;

            int naluType;

            Log.i(LOGGER_TAG, "Posted frame of " + frame.length + " bytes");

            // Frames of 32 bytes or less are skipped without a log line.
            if (frame.length > 32) {

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long now = System.currentTimeMillis();

                // The lower 5 bits of the NAL header byte give the unit type.
                naluType = frame[4] & 0x1F;
                Log.i(LOGGER_TAG, "~~~~~~~ Received NALU Type \"%@\" ~~~~~~~~" + naluTypesStrings[naluType]);

                // Before the decoder exists, only frames that open with an SPS are processed; all
                // others fall through to the log at the end.
                if (naluType == 7 || codecInited) {

                    if (naluType == 7) {
                        index += 4;

                        // Searches for the next start code, which marks the end of the SPS.
                        // Example: an SPS payload of 10 bytes puts the next start code at 14, so
                        // spsIdx = 14 - 4 = 10.
                        for (int i = index; i < Math.min(40, frame.length - 3); i++) {
                            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 0
                                    && frame[i + 3] == 1) {
                                spsIdx = i - 4;
                                break;
                            }
                        }

                        // index now points at the PPS start code, 14 in the example.
                        index = spsIdx + 4;

                        // Keeps frame[index + 4], the next NAL header, inside the array.
                        if (index + 4 >= frame.length) {
                            Log.e(LOGGER_TAG, "Frame too short for NALU header at " + (index + 4));
                            return;
                        }

                        naluType = frame[index + 4] & 0x1F;
                        Log.i(LOGGER_TAG, "~~~~~~~ Received NALU Type \"%@\" ~~~~~~~~" + naluTypesStrings[naluType]);
                    }

                    if (naluType == 8) {
                        index += 4;

                        // Example: index is now 18, the PPS header; a 4-byte PPS puts the next
                        // start code at 22, so ppsIdx = 22 - 18 = 4.
                        for (int i = index; i < Math.min(index + 36, frame.length - 3); i++) {
                            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 0
                                    && frame[i + 3] == 1) {
                                ppsIdx = i - index;
                                break;
                            }
                        }

                        // Both arrays keep their start codes. In the example, sps is frame[0..14)
                        // and pps is frame[14..22).
                        byte[] sps = new byte[spsIdx + 4];
                        byte[] pps = new byte[ppsIdx + 4];

                        System.arraycopy(frame, 0, sps, 0, spsIdx + 4);
                        System.arraycopy(frame, 0 + spsIdx + 4, pps, 0, ppsIdx + 4);

                        if (codecInited == false) {
                            // Once initialised, later SPS and PPS units in the stream are stepped
                            // over and not passed to the decoder again.
                            initDecoder(sps, pps, w, h);
                        }

                        // index now points at the start code after the PPS, 22 in the example.
                        index += ppsIdx;

                        if (index + 4 >= frame.length) {
                            Log.e(LOGGER_TAG, "Frame too short for NALU header at " + (index + 4));
                            return;
                        }

                        naluType = frame[index + 4] & 0x1F;
                        Log.i(LOGGER_TAG, "~~~~~~~ Received NALU Type \"%@\" ~~~~~~~~" + naluTypesStrings[naluType]);
                    }

                    if (codecInited) {
                        if (naluType == 5) {
                            // Copying from index + 1 drops the first of the four start-code bytes,
                            // so the buffer starts with 00 00 01. Example: index 22 in a 1000-byte
                            // frame gives size 977, copied from byte 23.
                            size = frame.length - index - 1;
                            decoded = new byte[size];
                            System.arraycopy(frame, index + 1, decoded, 0, size);

                            iFrame = true;
                            // A received IDR lets the following P slices through.
                            skipPFrame = false;
                        } else if (naluType == 1) {
                            iFrame = false;
                            if( skipPFrame )
                            {
                                Log.d(LOGGER_TAG, "Skipping P-frames, due to unsent i-frame");
                                return;
                            }
                            // A P slice is taken from byte 1 of the frame, which is the same
                            // one-byte trim with index at 0.
                            size = frame.length - 1;
                            decoded = new byte[size];
                            System.arraycopy(frame, 1, decoded, 0, size);
                        }

                        // Other NAL types, such as SEI, leave decoded null and are only logged.
                        if (decoded != null) {
                            int inputBufIndex = -100;

                            try {
                                // Waits up to 10000 microseconds (10 ms); an exception leaves the
                                // index at -100.
                                inputBufIndex = decoder.dequeueInputBuffer(10000);
                            } catch (Exception e) {
                            }

                            // Happens only once per initialisation: up to 10 polls of 1
                            // microsecond, each followed by a 100 ms sleep, so about 1 s at most.
                            if (justInited && inputBufIndex < 0) {
                                justInited = false;
                                inputBufIndex = -100;
                                int cnt = 0;

                                while (inputBufIndex < 0 && cnt < 10) {
                                    try {
                                        inputBufIndex = decoder.dequeueInputBuffer(1);
                                        sleep(100);
                                    } catch (Exception e) {
                                        inputBufIndex = -100;
                                    }
                                    cnt++;
                                }
                            }

                            if (inputBufIndex >= 0) {
                                Log.v(LOGGER_TAG, "Queing frame of " + size + " bytes.");

                                ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                                try {
                                    inputBuffer.clear();
                                    inputBuffer.put(decoded);
                                    decoder.queueInputBuffer(inputBufIndex, 0, size,
                                            computePresentationTime(frames), 0);
                                    frames++;
                                } catch (Exception e) {
                                    if(iFrame)
                                    {
                                        // A lost IDR means the next P slices would have no
                                        // reference, so they are skipped again.
                                        skipPFrame = true;
                                    }
                                    Log.e(LOGGER_TAG, "Failed to add buffer!!!");
                                }
                            } else {
                                Log.e(LOGGER_TAG, "Failed to get input buffer (" + inputBufIndex + ") !!!!");

                                if(iFrame)
                                {
                                    skipPFrame = true;
                                }
                                // Clearing this makes the next frame that opens with an SPS
                                // rebuild the decoder through initDecoder.
                                codecInited = false;
                            }
                        } else {
                            Log.e(LOGGER_TAG, "Have no data to post to Codec!!");
                        }

                        if( codecInited){
                            // At most one output buffer is drained per posted frame, with a 1 ms
                            // wait.
                            int outputBufIndex = -1;
                            try {
                                outputBufIndex = decoder.dequeueOutputBuffer(info, 1000);
                            } catch (Exception e) {
                            }

                            switch (outputBufIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    Log.d(LOGGER_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                    try {
                                        outputBuffers = decoder.getOutputBuffers();
                                    } catch (Exception e2) {
                                        codecInited = false;
                                    }
                                    break;
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    Log.d(LOGGER_TAG, "New format " + decoder.getOutputFormat());
                                    break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    Log.d(LOGGER_TAG, "dequeueOutputBuffer timed out!");
                                    break;
                                default:
                                    ByteBuffer outputBuffer = outputBuffers[outputBufIndex];
                                    Log.v(LOGGER_TAG, "We can't use this buffer but render it due to the API limit, " + outputBuffer);
                                    try {
                                        // true renders the buffer to the configured surface as it
                                        // is released.
                                        decoder.releaseOutputBuffer(outputBufIndex, true);
                                    } catch (Exception e2) {
                                        if(iFrame)
                                        {
                                            skipPFrame = true;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                } else {
                    Log.i(LOGGER_TAG, "Video error: Frame is not an I Frame and format description is null");
                }
            }
        }

        private long computePresentationTime(int frameIndex)
        {
            // Timestamps in microseconds at 25 frames per second plus a fixed offset. Example:
            // frame 3 gives 1000000 * 3 / 25 + 132 = 120132.
            return 1000000L * frameIndex / 25 + 132 * 1;
        }

        @Override
        public void run() {

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            long startTime = System.currentTimeMillis();

            // While the codec is down this loop spins without sleeping. Once the codec is up it
            // sleeps 40 ms per pass. An interrupt during sleep is caught, the interrupt flag is
            // already cleared, and the loop is left through break.
            while (!Thread.interrupted()) {
                if (!codecInited) {
                    continue;
                }
                try {
                    sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

            }
            // Decoder shutdown happens only on this thread, after the loop ends; any Throwable
            // from stop or release is logged.
            if (codecInited) {
                codecInited = false;

                if (decoder != null) {
                    try {
                        decoder.stop();
                        decoder.release();
                    } catch (Throwable e) {
                        CrashlyticsLog.d(LOGGER_TAG, "decoder release exception " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Each step is posted to the UI thread. runOnUiThread runs a step at once when already on that
     * thread and queues it otherwise, so the steps keep their order relative to each other.
     */
    private synchronized void requestRender(final byte[] frame) {
        if( mPlayer != null )
        {
            if (camera != null) {
                if (view.getVisibility() != View.VISIBLE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(LOGGER_TAG, "showing Surface view with renderer " + rendererId);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // The runnable checks privacy on the camera that was current at request time, even
                // if setCamera swaps cameras before it runs.
                final CommonCamera frameCamera = camera;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!frameCamera.isPrivacyOn()) {
                            mPlayer.postFrame( frame );
                        }
                    }
                });

                // Sent once the frame is handed off, without waiting for it to be decoded.
                aladdinApp.sendNextFrameBroadcast(camera.getCameraId());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        view.bringToFront();

                        if (callback != null) {
                            callback.onPostRender();
                        }
                        ((View) view.getParent()).invalidate();
                    }
                });

                if (isPrintOptionEnabled) {
                    isPrintOptionEnabled = false;
                }

                Log.i(LOGGER_TAG, "request render for renderer " + rendererId);
            }
        }
    }

    private static AladdinPlayer findRenderer(int rendererId) {
        return  renderers.get(rendererId);
    }

    /**
     * Entry point for incoming frames; ids with no registered player are ignored.
     */
    public static void render(int rendererId, byte[] frame) {
        AladdinPlayer renderer = findRenderer(rendererId);
        if (renderer != null) {
            renderer.requestRender(frame);
        }
    }

    public void setCropImage(boolean cropImage)
    {
        this.cropImage = cropImage;
    }

    public void requestRenderIfPicturePresent() {
        if (rendererId != 0 && rendererInitialized) {
        }
    }

    /**
     * createBitmap throws IllegalArgumentException when either size is 0, so setWidth and
     * setHeight must be called first. copyPixelsFromBuffer needs width * height * 4 bytes, which
     * an IntBuffer of width * height ints provides.
     */
    public Bitmap takeScreenshot() {
        //Fetching current width and height.
        int mWidth = captureWidth;
        int mHeight = captureHeight;

        IntBuffer ib = IntBuffer.allocate(mWidth * mHeight);
        IntBuffer ibt = IntBuffer.allocate(mWidth * mHeight);

        Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mBitmap.copyPixelsFromBuffer(ibt);

        return mBitmap;
    }

    private void saveBitmap(Bitmap lastImage) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/qbee_camera_images");
        // mkdirs returns false when the folder already exists, and the result is not checked.
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        // Names are random from 0 to 9999, so a new image can replace an older file with the same
        // number.
        n = generator.nextInt(n);
        String fname = "Image-" + n + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90; any exception, including opening the file, is only printed.
            lastImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
