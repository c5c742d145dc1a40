/*
 * Builds and drives one tile of a camera grid. The constructor inflates the tile, sizes it and
 * anchors it to one corner of its RelativeLayout parent, fills in the overlay views and appends a
 * SurfaceView for video. The caller adds getRootView() to the parent; attaching to a window, or
 * onResume, then runs createRenderer, which asks the application to start video and binds a new
 * AladdinPlayer to the surface, while onPause stops both. updateStatus and updateImageView use the
 * camera's online, privacy, recording, ready and streaming flags to toggle overlays and start or
 * stop streaming, and a click opens the camera full screen.
 */
package com.weldenor.aladdinmobile.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinPlayer;
import com.weldenor.aladdinmobile.activity.FullscreenCameraActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.application.Prefs;
import com.weldenor.aladdinmobile.model.CommonCamera;

public class CameraGridItem implements View.OnAttachStateChangeListener {
    private CommonCamera camera;

    private TextView name;
    private TextView offline;

    private SurfaceView openGLView;
    private AladdinPlayer openGLRenderer;

    private RecordIndicatorView recordIndicator;

    private Context context;
    private View rootView;
    private View privacy;
    private boolean isDestroyed;
    private AladdinApplication app;

    /**
     * The context must be an Activity because createRenderer casts it. Root is used only to build
     * layout params and is not attached to; the caller must add getRootView() to its parent
     * itself.
     */
    public CameraGridItem(AladdinApplication app, CommonCamera camera, ViewGroup root, Context context,
                          boolean isTop, boolean isLeft, int padding, int width, int height) {
        this.camera = camera;
        this.context = context;
        this.app = app;
        initRootView(root, isTop, isLeft, padding, width, height);
    }

    private void initRootView(ViewGroup root, boolean isTop, boolean isLeft, int padding, int width, int height) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.camera_grid_element, root, false);

        // Inflating with a root and attachToRoot false yields LayoutParams of the root's type, so
        // this cast needs root to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        // The two flags pick the corner, and padding becomes a margin only on the anchored sides.
        // For example, isTop false and isLeft true anchor the tile bottom-left, with bottomMargin
        // and leftMargin set to padding.
        if (isTop) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.topMargin = padding;
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.bottomMargin = padding;
        }

        if (isLeft) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.leftMargin = padding;
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.rightMargin = padding;
        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFullscreen();
            }
        });
        offline = (TextView) rootView.findViewById(R.id.camera_offline);
        privacy = rootView.findViewById(R.id.tile_privacy);
        recordIndicator = (RecordIndicatorView) rootView.findViewById(R.id.record_indicator);

        name = (TextView) rootView.findViewById(R.id.name);
        name.setText(camera.getName());

        // The surface is added after the inflated children, so it is drawn over them;
        // OpenGLRenderCallback raises the overlays again after each render.
        openGLView = new SurfaceView(context);
        openGLView.setVisibility(View.VISIBLE);
        ((FrameLayout) rootView).addView(openGLView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setupCameraView(openGLView);

        // Attaching rootView to a window calls onViewAttachedToWindow, which creates the renderer.
        rootView.addOnAttachStateChangeListener(this);
    }

    protected void showFullscreen() {
        // Records that full screen is the default view, then starts the activity with the camera
        // ID under the "deviceId" extra.
        new Prefs(context).saveFullscreenDefault(true);

        Intent intent = new Intent(context, FullscreenCameraActivity.class);
        intent.putExtra("deviceId", camera.getID());
        context.startActivity(intent);
    }

    private void setupCameraView(SurfaceView v) {}


    /**
     * Refreshes the overlays first, so a newly fetched view reflects the camera's current flags.
     */
    public View getRootView() {
        updateStatus();
        return rootView;
    }

    /**
     * An offline camera shows the offline label and always hides the privacy cover. An online
     * camera shows the cover only while privacy is on. The record indicator appears only when the
     * camera is online, privacy is off and it is recording.
     */
    public void updateStatus() {
        if (camera.isOnline()) {
            offline.setVisibility(View.GONE);

            int visibility = camera.isPrivacyOn() ? View.VISIBLE : View.GONE;
            privacy.setVisibility(visibility);
        } else {
            offline.setVisibility(View.VISIBLE);
            privacy.setVisibility(View.GONE);
        }

        if (camera.isOnline() && !camera.isPrivacyOn() && camera.isRecording()) {
            recordIndicator.bringToFront();
            recordIndicator.show();
        } else {
            recordIndicator.hide();
        }

        name.setText(camera.getName());
    }

    /**
     * Does nothing for a null camera or in local mode. A ready camera without privacy starts
     * streaming; otherwise a stream still running is stopped.
     */
    public void updateImageView() {
        if (camera == null || app.isLocalMode()) {
            return;
        }

        if (camera.isReady() && !camera.isPrivacyOn()) {
            showCamera();
        } else if (camera.isStreaming()) {
            app.stopVideo(camera);
        }
    }

    private void showCamera() {
        // These guards keep a second startVideo from being issued while the camera is not ready,
        // the tile is destroyed, or a stream is already flagged.
        if (!camera.isReady() || isDestroyed || camera.isStreaming()) return;

        app.startVideo(camera, false);
        camera.setStreaming(true);
    }

    public void onPause() {
        destroyRenderer();
    }

    /**
     * Stops the application's video for the camera, detaches the camera from the player, and then
     * stops the player. The player object is kept, so a later createRenderer stops it again before
     * replacing it.
     */
    private void destroyRenderer() {
        if (camera != null) {
            app.stopVideo(camera);
        }
        if (openGLRenderer != null) {
            openGLRenderer.setCamera(null);
        }
        if (openGLRenderer != null) {
            openGLRenderer.playerStop();
        }
    }

    public void onResume() {
        createRenderer();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        createRenderer();
    }

    /**
     * Stops any existing player first, so each call replaces it. Unlike showCamera, it starts
     * video without checking or setting the streaming flag.
     */
    private void createRenderer() {
        if (openGLRenderer != null) {
            openGLRenderer.setCamera(null);
            openGLRenderer.playerStop();
        }
        app.startVideo(camera, false);
        openGLRenderer = new AladdinPlayer(app, (Activity) context, openGLView, new OpenGLRenderCallback());
        openGLRenderer.setCamera(camera);
    }

    /**
     * Detaching does not stop video in this class; only onPause does.
     */
    @Override
    public void onViewDetachedFromWindow(View view) {
    }

    /**
     * Keeps the name, offline, privacy and record overlays above the video surface after every
     * rendered frame.
     */
    private class OpenGLRenderCallback implements AladdinPlayer.HomeMonitorClientRendererCallback {
        @Override
        public void onPostRender() {
            if (camera != null) {
                name.bringToFront();
                offline.bringToFront();
                privacy.bringToFront();
                recordIndicator.bringToFront();
            }
        }
    }
}
