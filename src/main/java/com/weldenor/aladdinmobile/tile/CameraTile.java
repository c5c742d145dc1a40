/*
 * Shows one camera as a dashboard tile: a SurfaceView for live video, with overlays for offline,
 * privacy, connecting and recording states, plus a menu of record, snapshot, siren, privacy, talk
 * and listen actions. The constructor builds the views and then calls updateStatus, which sets
 * every overlay from the camera's flags and ends with refreshCamera, which syncs the selected
 * state of each button. Video needs createRenderer(activity) first: it attaches the surface and
 * builds the AladdinPlayer that onPause, onResume and destroyPreview use. Menu taps go through
 * onClick, while a swipe on the root toggles privacy through Redis. The enablePrivacy and
 * isTileMenuVisible flags gate the swipe and the menu across these paths.
 */
package com.weldenor.aladdinmobile.tile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinPlayer;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.enums.TileSizeType;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.aladdinmobile.model.UpgradeState;
import com.weldenor.aladdinmobile.view.CameraMenuAnimation;
import com.weldenor.aladdinmobile.view.RecordIndicatorView;
import com.weldenor.aladdinmobile.view.SwipeableFrameLayout;
import com.weldenor.aladdinmobile.view.TileBackground;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;
import com.weldenor.gridlayouttiles.tileengine.TileSize;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraTile extends BasicDeviceTile {
    private static final String TAG = "CameraTile";
    private static final String OPEN_GL_VIEW = "OpenGLView";
    /**
     * Flipped by onLayoutClick and forced to false when the camera is offline, in privacy, or the
     * tile is resized, so the menu never stays open over an overlay.
     */
    private boolean isTileMenuVisible;
    private View recordView;
    private View talkButtonView;
    private View listenButtonView;
    private View snapshotView;
    private View sirenView;
    private View privacyButtonView;
    private ImageView tileCorner;
    private SurfaceView openGLView;
    private FrameLayout frameLayout;
    private LinearLayout nameWrapper;
    private LinearLayout menuImageWrapper;
    private RelativeLayout offline;
    private View privacy;
    /**
     * Gate for setSwipeEnabled, changed only by blockPrivateMode. While it is false, requests to
     * enable or disable the swipe are ignored.
     */
    private boolean enablePrivacy = false;
    private TextView offlineLabel;
    private ProgressBar mProgress;
    private RelativeLayout connectingView;
    private View.OnTouchListener onTouchListener;
    /**
     * Stays null until createRenderer runs, so onPause and onResume must not be called before it.
     */
    private AladdinPlayer aladdinPlayer;
    private AladdinApplication app;
    /**
     * showCamera refuses to start a stream while this is true.
     */
    private boolean isDestroyed;
    private CommonCamera camera;
    private Context context;
    private CameraMenuAnimation menuAnimation;
    private RecordIndicatorView recordIndicator;
    /**
     * True for tiles built by getCameraTileCopy. It only changes the idle corner colour in
     * refreshCorner.
     */
    private boolean isCopy;

    public CameraTile(AladdinApplication app, Device device, Context context, ViewGroup parent, TileSize size) {
        this(app, device, context, parent, size, false);
    }

    /**
     * Fields are assigned before initRootView because prepareMenu, reached from it, calls
     * setCameraSize, which reads size and context. updateStatus needs the views that initRootView
     * finds.
     */
    public CameraTile(AladdinApplication app, Device device, Context context, ViewGroup parent, TileSize size, boolean isCopy) {
        super(device, app, context, parent,false);
        this.size = size;
        this.context = context;
        this.app = app;
        this.isDestroyed = false;
        // The device must be a CommonCamera, otherwise this cast throws ClassCastException.
        this.camera = (CommonCamera)device;
        this.isCopy = isCopy;

        initRootView(context, parent);
        updateStatus();
    }

    /**
     * Does nothing in local mode or when the id belongs to another camera. For example, with id 5
     * on a camera whose privacy is on and which is streaming, the else branch stops the video.
     */
    public void updateImageView(int cameraID) {
        if (camera != null) {
            if (!app.isLocalMode() && camera.getCameraId() == cameraID) {
                if (camera.isReady() && !camera.isPrivacyOn()) {
                    showCamera();
                } else if (camera.isStreaming()) {
                    app.stopVideo(camera);
                }
            }
        }

    }

    /**
     * The isStreaming check and the flag set afterwards make this idempotent: a second call while
     * streaming does not start a second stream.
     */
    public void showCamera() {
        CrashlyticsLog.d(TAG, "Video showCamera");
        if (camera.isReady() && !isDestroyed && !camera.isStreaming()) {
            Log.d(TAG, "Video startVideo");
            app.startVideo(camera, true);
            camera.setStreaming(true);
        }
    }

    @Override
    protected void initRootView(final Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        this.type = TileType.CAMERA;
        // Gives the label strip the camera label colour from resources.
        this.rootView.findViewById(R.id.label).setBackgroundColor(context.getResources().getColor(R.color.camera_label_background));
        offline = (RelativeLayout) rootView.findViewById(R.id.tile_offline);
        privacy = rootView.findViewById(R.id.tile_privacy);
        recordIndicator = rootView.findViewById(R.id.record_indicator);

        ((TextView) privacy.findViewById(R.id.privacy_label)).setText(getLabel());

        frameLayout = (FrameLayout) rootView.findViewById(R.id.camera_view_frame);
        // Asks the window to keep a transparent region over the frame so the video surface
        // underneath stays visible.
        frameLayout.requestTransparentRegion(frameLayout);

        nameWrapper = rootView.findViewById(R.id.name_wrapper);
        menuImageWrapper = rootView.findViewById(R.id.menu_image_wrapper);

        // Runs while isTileMenuVisible is still false, so both wrappers start INVISIBLE and the
        // size styling is applied before the first layout.
        prepareMenu();

        menuAnimation = new CameraMenuAnimation(nameWrapper, menuImageWrapper);

        tileCorner = rootView.findViewById(R.id.tile_corner);

        offlineLabel = rootView.findViewById(R.id.offline_label);
        mProgress = (ProgressBar) rootView.findViewById(R.id.connection_progress);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The surface is created here but only added to frameLayout in createRenderer. The tag is
        // how createRenderer finds an earlier copy to remove.
        openGLView = new SurfaceView(context);
        openGLView.setVisibility(View.VISIBLE);
        openGLView.setTag(OPEN_GL_VIEW);
        setupCameraView(openGLView);

        refreshCorner(tileCorner);
        this.frameLayout.setOnClickListener(this);
        this.rootView.setOnClickListener(this);
        this.rootView.setOnLongClickListener(this);

        ((SwipeableFrameLayout) rootView).setOffStateText(R.string.DeactivatePrivacyCap);
        ((SwipeableFrameLayout) rootView).setOnStateText(R.string.ActivatePrivacyCap);

        ((SwipeableFrameLayout) rootView).setSwipeListener(new SwipeableFrameLayout.SwipeListener() {
            // Sets the swipe's target state to the opposite of the current privacy, so the swipe
            // shows the Activate text when privacy is off and the Deactivate text when it is on.
            @Override
            public void onSwipeStart() {
                ((SwipeableFrameLayout) rootView).setOn(!isPrivacyOn());
            }

            @Override
            public void onSwipeDone() {
                // Tells a finished swipe apart from a tap. A tap resets the swipe container and
                // toggles the menu instead.
                if (((SwipeableFrameLayout) rootView).wasSwipping()) {
                    RedisInterface redis = app.getRedis();
                    // Without a Redis connection privacy is not toggled, but the status is still
                    // redrawn.
                    if (redis != null)
                        camera.togglePrivacy(redis);
                    updateStatus();
                    ((SwipeableFrameLayout) rootView).clearSwipping();
                } else {
                    resetSwipe();
                    onLayoutClick();
                }
            }

            @Override
            public void onClick() {
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Forwards touches to the externally set listener, reporting the root as the view.
                // Returns false when no listener is set, so the event is not consumed.
                return onTouchListener != null ? onTouchListener.onTouch(rootView, event) : false;
            }

            @Override
            public void onScrollStart() {
                if (onDashboardScrollListener != null) {
                    onDashboardScrollListener.startScrolling();
                }
            }

            @Override
            public void onScrollStop() {
                if (onDashboardScrollListener != null) {
                    onDashboardScrollListener.stopScrolling();
                }
            }
        });

        setForegroundColor(theme.getForegroundColor());
    }

    /**
     * Ignored in privacy, when offline, or mid-animation. Skipping mid-animation keeps the flag
     * and the animation direction from falling out of step. The measured height sets how far the
     * menu animates.
     */
    protected void onLayoutClick() {
        if (!camera.isPrivacyOn() && camera.isOnline() && !menuAnimation.isAnimating()) {
            isTileMenuVisible = !isTileMenuVisible;
            menuAnimation.start(rootView.getMeasuredHeight(), isTileMenuVisible);
        }
    }

    private void setupCameraView(SurfaceView openGLView) {

    }

    /**
     * An offline camera reports privacy as off, whatever its stored flag says.
     */
    protected boolean isPrivacyOn() {
        return camera.isOnline() && camera.isPrivacyOn();
    }

    /**
     * Called again from refreshOnResize, so every listener and size style is reapplied after a
     * resize.
     */
    private void prepareMenu() {
        menuImageWrapper.setVisibility(isTileMenuVisible ? View.VISIBLE : View.INVISIBLE);
        nameWrapper.setVisibility(isTileMenuVisible ? View.VISIBLE : View.INVISIBLE);
        recordView = rootView.findViewById(R.id.rec_image);
        recordView.setOnClickListener(this);
        snapshotView = rootView.findViewById(R.id.snapshot_image);
        snapshotView.setOnClickListener(this);
        sirenView = rootView.findViewById(R.id.siren_image);
        sirenView.setOnClickListener(this);
        privacyButtonView = rootView.findViewById(R.id.privacy_image);
        privacyButtonView.setOnClickListener(this);
        rootView.findViewById(R.id.layout).setOnClickListener(this);
        talkButtonView = rootView.findViewById(R.id.talk_image);
        talkButtonView.setOnClickListener(this);
        listenButtonView = rootView.findViewById(R.id.listen_image);
        listenButtonView.setOnClickListener(this);
        setCameraSize();
    }

    /**
     * Big tiles show talk and listen, with no drawable padding and dark grey text. Small tiles
     * remove talk and listen (GONE) and use text colour 0, which is fully transparent ARGB, so
     * only the icons show.
     */
    private void setCameraSize() {
        int talkListenVisibility;
        int compoundPadding;
        int textColor;

        if (isBigTile()) {
            talkListenVisibility = View.VISIBLE;
            compoundPadding = 0;
            textColor = context.getResources().getColor(R.color.dark_grey);
        } else {
            talkListenVisibility = View.GONE;
            compoundPadding = context.getResources().getDimensionPixelSize(R.dimen.camera_action_item_small_padding);
            textColor = 0;
        }

        talkButtonView.setVisibility(talkListenVisibility);
        listenButtonView.setVisibility(talkListenVisibility);

        ((TextView) sirenView).setCompoundDrawablePadding(compoundPadding);
        ((TextView) recordView).setCompoundDrawablePadding(compoundPadding);
        ((TextView) snapshotView).setCompoundDrawablePadding(compoundPadding);
        ((TextView) privacyButtonView).setCompoundDrawablePadding(compoundPadding);
        ((TextView) sirenView).setTextColor(textColor);
        ((TextView) recordView).setTextColor(textColor);
        ((TextView) snapshotView).setTextColor(textColor);
        ((TextView) privacyButtonView).setTextColor(textColor);
    }

    private void refreshCorner(final ImageView corner) {
        // Offline gives the offline colour. Online with no active app gives white for a copy and
        // grey otherwise. Any active app id gives the running colour.
        int color = !device.isOnline() ?  R.color.offline_tile_corner : device.getActiveAppID() == null ? (isCopy ? R.color.white : R.color.grey_background) : R.color.running_app_tile_corner;
        TileBackground background = new TileBackground(context, context.getResources().getColor(android.R.color.transparent), color);
        corner.setImageDrawable(background);
    }

    @Override
    public void updateStatus() {
        boolean isOnline = camera.isOnline();

        // The spinner means the camera is waiting for video: it is online, privacy is off, and no
        // stream has started yet.
        if (!camera.isStreaming() && camera.isOnline() && !camera.isPrivacyOn()) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.bringToFront();
        } else {
            mProgress.setVisibility(View.GONE);
        }
        setSwipeEnabled((isOnline));
        // Uses GONE here, while prepareMenu uses INVISIBLE, so a hidden name strip takes no space
        // after a status refresh.
        nameWrapper.setVisibility(isTileMenuVisible ? View.VISIBLE : View.GONE);
        if (isOnline) {
            offline.setVisibility(View.GONE);
            openGLView.setVisibility(View.VISIBLE);
            setSwipeEnabled(true);
            // Privacy hides the video and the action menu, closes the menu, and leaves only the
            // name strip and the privacy overlay.
            if (camera.isPrivacyOn()) {
                menuImageWrapper.setVisibility(View.GONE);
                isTileMenuVisible = false;
                nameWrapper.setVisibility(View.VISIBLE);
                privacy.setVisibility(View.VISIBLE);
                openGLView.setVisibility(View.GONE);
            } else {
                privacy.setVisibility(View.GONE);
                openGLView.setVisibility(View.VISIBLE);
                openGLView.invalidate();
            }
            // In local mode, record and snapshot are disabled and drawn at half opacity. The other
            // actions stay active.
            if (app.isLocalMode()) {
                recordView.setEnabled(false);
                recordView.setAlpha(0.5f);
                snapshotView.setEnabled(false);
                snapshotView.setAlpha(0.5f);
            } else {
                recordView.setEnabled(true);
                recordView.setAlpha(1f);
                snapshotView.setEnabled(true);
                snapshotView.setAlpha(1f);
            }
            // Re-attaches the click listeners and turns the swipe on directly. This skips the move
            // and isEnabled checks that setSwipeEnabled applies.
            blockPrivateMode(false);
        } else {
            offline.setVisibility(View.VISIBLE);
            openGLView.setVisibility(View.GONE);
            privacy.setVisibility(View.GONE);
            offlineLabel.setText(device.getName());
            isTileMenuVisible = false;
            // Offline removes the click listeners and the swipe, so only the offline overlay with
            // the device name responds.
            blockPrivateMode(true);
        }

        refreshCorner(tileCorner);

        refreshCamera(camera);
    }

    /**
     * Turns talk off before the renderer goes away, so talk is not left active without a visible
     * tile. The button states are redrawn before the stream is stopped.
     */
    public void destroyPreview() {
        if (camera.isTalkToCamera()) {
            camera.toggleTalkToCamera();
            refreshCamera(camera);
        }

        destroyRenderer();
    }

    /**
     * Stops the stream through the application first, then detaches the camera from the player
     * before stopping the player.
     */
    private void destroyRenderer() {
        if (camera != null) {
            app.stopVideo(camera);
        }

        if (aladdinPlayer != null) {
            aladdinPlayer.setCamera(null);
        }
        if (aladdinPlayer != null) {
            aladdinPlayer.playerStop();
        }
    }

    public void onPause() {
        aladdinPlayer.playerStop();
    }

    public void onResume() {
        aladdinPlayer.playerStart();
    }

    /**
     * Unlike showCamera, there is no readiness, destroyed or streaming check here, and the
     * streaming flag is left untouched.
     */
    public void startVideoStreaming() {
        Log.d(TAG, "Video startVideoStreaming");
        app.startVideo(camera, true);
    }

    /**
     * May be called more than once. Each call re-parents the same surface and builds a new player
     * bound to this camera.
     */
    public void createRenderer(Activity activity) {
        // On a repeat call this finds the surface added by the previous call.
        View previousOpenGLView = frameLayout.findViewWithTag(OPEN_GL_VIEW);
        if (previousOpenGLView != null) {
            frameLayout.removeView(previousOpenGLView);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        // Detaches the surface from any other parent. Android's addView throws
        // IllegalStateException for a child that already has one.
        BaseUtils.removeViewParent(openGLView);
        frameLayout.addView(openGLView, params);
        // The callback re-raises the overlays after each render so they stay above the video.
        aladdinPlayer = new AladdinPlayer(app, activity, openGLView, new OpenGLRenderCallback());
        aladdinPlayer.setCamera(camera);
    }

    public int getCameraId() {
        return this.camera.getCameraId();
    }

    private boolean isSurfaceDestroyed() {
        return isDestroyed && camera != null && !camera.isStreaming() && aladdinPlayer != null && openGLView != null;
    }

    @Override
    public String getLabel() {
        return camera.getName();
    }

    @Override
    public void setBackgroundColor(int color) {
    }

    @Override
    public void setForegroundColor(int color) {
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.camera_tile;
    }

    /**
     * The copy shares this tile's camera object, so state changes made through either tile affect
     * both. For a big 400x400 tile the copy becomes 200x200, while a small tile's copy keeps full
     * size. The sizes come from this tile's current width and height, which are 0 before layout.
     * The copy's layout params must be RelativeLayout.LayoutParams.
     */
    public CameraTile getCameraTileCopy(RelativeLayout parent) {
        CameraTile camera = new CameraTile(app, this.camera, context, parent, size ,true);
        View root = camera.getRootView();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
        if (isBigTile()) {
            layoutParams.width = rootView.getWidth() / 2;
            layoutParams.height = rootView.getHeight() / 2;
        } else {
            layoutParams.width = rootView.getWidth();
            layoutParams.height = rootView.getHeight();
        }
        root.setLayoutParams(layoutParams);

        return camera;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // Stores BIG or SMALL under "Size". A JSONException is only printed, and the base JSON
            // is still returned.
            json.put("Size", getTileSizeType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean isBigTile() {
        // Only the width is compared with the BIG size, so any tile that wide counts as big.
        return size.getWidth() == BIG.getWidth();
    }

    private String getTileSizeType() {
        return isBigTile() ? TileSizeType.BIG.name() : TileSizeType.SMALL.name();
    }

    @Override
    public void onClick(View v) {
        // An unselected button means the action is off, so this tap turns it on.
        boolean startAction = !v.isSelected();
        // Taps are ignored during a firmware upgrade unless the state is NONE or DONE.
        if (upgradeState == UpgradeState.NONE || upgradeState == UpgradeState.DONE) {
            RedisInterface redis = app.getRedis();
            // The swipe being enabled stands for "online and not blocked". Otherwise no action
            // runs, but the status is still refreshed.
            if (((SwipeableFrameLayout)rootView).isSwipeEnabled()) {
                switch (v.getId()) {
                    case R.id.rec_image:
                        if (redis != null)
                            camera.toggleRecord(redis);
                        break;
                    case R.id.talk_image:
                        // Turning talk on first turns off listen and the siren. The three audio
                        // actions exclude each other.
                        if (startAction)
                            stopCameraAction(v);
                        // Talk and listen toggle locally and need no Redis, unlike record,
                        // privacy, siren and snapshot.
                        camera.toggleTalkToCamera();
                        refreshCamera(camera);
                        break;
                    case R.id.listen_image:
                        if (startAction)
                            stopCameraAction(v);
                        camera.toggleMute();
                        refreshCamera(camera);
                        break;
                    case R.id.privacy_image:
                        if (redis != null)
                            camera.togglePrivacy(redis);
                        break;
                    case R.id.siren_image:
                        if (startAction)
                            stopCameraAction(v);
                        if (redis != null) {
                            camera.toggleSirenAlarm(redis);
                        }
                        break;
                    case R.id.snapshot_image:
                        if (redis != null)
                            camera.toggleSnapshot(redis);
                        break;
                    // Returns early, so a tap on the layout only toggles the menu and skips
                    // updateStatus.
                    case R.id.layout:
                        Log.i(TAG, "from on click");
                        onLayoutClick();

                        return;
                }
            }

            updateStatus();

        }
    }

    /**
     * Turns off the two audio actions that conflict with the one being turned on. Each is toggled
     * only if it is currently active.
     */
    private void stopCameraAction(View v) {
        RedisInterface redis = app.getRedis();
        switch (v.getId()) {
            // if talk is selected, need to stop listen and siren
            case R.id.talk_image:
                if (camera.isListening()) {
                    camera.toggleMute();
                }
                if (camera.isSirenOn()) {
                    camera.toggleSirenAlarm(redis);
                }
                break;
            // if listen is selected, need to stop talk and siren
            case R.id.listen_image:
                if (camera.isTalkToCamera()) {
                    camera.toggleTalkToCamera();
                }
                if (camera.isSirenOn()) {
                    camera.toggleSirenAlarm(redis);
                }
                break;
            // if siren is selected, need to stop listen and talk
            case R.id.siren_image:
                if (camera.isTalkToCamera()) {
                    camera.toggleTalkToCamera();
                }
                if (camera.isListening()) {
                    camera.toggleMute();
                }
                break;
        }

        refreshCamera(camera);
    }

    /**
     * Mirrors the camera flags into the buttons' selected state, which onClick later reads as on
     * or off. The record indicator appears only while online, outside privacy, and recording.
     */
    private void refreshCamera(CommonCamera cam) {
        privacyButtonView.setSelected(cam.isPrivacyOn());
        listenButtonView.setSelected(cam.isListening());
        talkButtonView.setSelected(cam.isTalkToCamera());
        recordView.setSelected(cam.isRecording());
        sirenView.setSelected(cam.isSirenOn());
        if (cam.isOnline() && !cam.isPrivacyOn() && cam.isRecording()) {
            recordIndicator.bringToFront();
            recordIndicator.show();
        } else {
            recordIndicator.hide();
        }
    }

    /**
     * Hiding also disables the wrappers and the root and removes the frame's click listener, so
     * taps on the frame stop opening the menu.
     */
    public void hideCameraMenu(boolean hide) {
        if (hide) {
            menuImageWrapper.setVisibility(View.GONE);
            menuImageWrapper.setEnabled(false);
            nameWrapper.setVisibility(View.GONE);
            nameWrapper.setEnabled(false);
            frameLayout.setOnClickListener(null);
            getRootView().setEnabled(false);
        } else {
            menuImageWrapper.setVisibility(View.VISIBLE);
            menuImageWrapper.setEnabled(true);
            nameWrapper.setVisibility(View.VISIBLE);
            nameWrapper.setEnabled(true);
            frameLayout.setOnClickListener(this);
            getRootView().setEnabled(true);
        }
    }

    /**
     * Besides the listeners and the swipe, this sets enablePrivacy, which decides whether
     * setSwipeEnabled has any effect.
     */
    public void blockPrivateMode(boolean block) {
        if (block) {
            enablePrivacy = false;
            frameLayout.setOnClickListener(null);
            rootView.setOnClickListener(null);
            final SwipeableFrameLayout swipeView = (SwipeableFrameLayout) getRootView();
            swipeView.setSwipeEnabled(false);
        } else {
            enablePrivacy = true;
            frameLayout.setOnClickListener(this);
            rootView.setOnClickListener(this);
            final SwipeableFrameLayout swipeView = (SwipeableFrameLayout) getRootView();
            swipeView.setSwipeEnabled(true);
        }
    }

    /**
     * Turns the swipe off while dragging, so a drag cannot be read as a privacy swipe.
     */
    @Override
    public void startDrag() {
        super.startDrag();
        setSwipeEnabled(false);
    }

    @Override
    public void stopDrag() {
        // Only asks for the swipe again. setSwipeEnabled still requires online, the move handle
        // hidden and the tile enabled.
        super.stopDrag();
        setSwipeEnabled(true);
    }

    /**
     * Closes the menu, re-runs the size styling, and resets the animation, the swipe and the
     * record indicator. refreshCamera brings the indicator back on the next status update.
     */
    public void refreshOnResize() {
        isTileMenuVisible = false;
        prepareMenu();
        menuAnimation.reset();
        resetSwipe();
        recordIndicator.hide();
        rootView.invalidate();
    }

    private void resetSwipe() {
        ((SwipeableFrameLayout) rootView).resetContainerWidth();
    }

    @Override
    public void setTileSettingMode(boolean on) {
        super.setTileSettingMode(on);
        ((SwipeableFrameLayout) rootView).clearSwipe();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setSwipeEnabled(enabled);
    }

    /**
     * Has no effect while enablePrivacy is false. Otherwise the swipe is on only when all of these
     * hold: requested, camera online, move handle hidden, and tile enabled.
     */
    private void setSwipeEnabled(boolean enabled) {
        if (enablePrivacy) {
            ((SwipeableFrameLayout) rootView).setSwipeEnabled(
                    enabled
                    && camera.isOnline()
                    && move.getVisibility() == View.GONE
                    && isEnabled());
        }
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    /**
     * Restyles the menu items for the new size but leaves the menu's visibility and animation as
     * they are, unlike refreshOnResize.
     */
    @Override
    public void setSize(TileSize size) {
        this.size = size;
        setCameraSize();
    }

    /**
     * Runs after each rendered frame. Among views with the same parent, later bringToFront calls
     * end up on top, so the record indicator is raised last.
     */
    private class OpenGLRenderCallback implements AladdinPlayer.HomeMonitorClientRendererCallback {

        @Override
        public void onPostRender() {
            if (device != null) {
                nameWrapper.bringToFront();
                offline.bringToFront();
                privacy.bringToFront();
                rootView.findViewById(R.id.layout).bringToFront();
                menuImageWrapper.bringToFront();
                rootView.findViewById(R.id.layout_to_swipe).bringToFront();
                tileCorner.bringToFront();
                move.bringToFront();
                disabledOverlay.bringToFront();
                firmwareUpgradeView.bringToFront();
                recordIndicator.bringToFront();
            }
        }
    }
}
