/*
 * Plays one camera full screen and lets the user act on it. onCreate picks the camera named by the
 * "deviceId" extra from the app's devices, keeping only cameras, then builds the views and the
 * player, and refreshCamera copies the camera's state (online, privacy, recording, listen, talk,
 * siren) onto those views. Taps go through onClick, which may first end clashing audio actions in
 * stopCameraAction, then toggles the camera, often through the app's Redis connection, and
 * redraws. Status broadcasts and event-bus events also trigger redraws. onPause unregisters
 * everything, stops the player and ends talk and listen; onResume rebuilds what onPause tore down.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.Prefs;
import com.weldenor.aladdinmobile.http.RedisConnection;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.aladdinmobile.tile.BasicDeviceTile;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.aladdinmobile.view.CameraMenuAnimation;
import com.weldenor.aladdinmobile.view.RecordIndicatorView;
import com.weldenor.commoninterface.utils.BaseMobileUtils;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FullscreenCameraActivity extends AladdinActivity implements View.OnClickListener, EventListener {
    private static final String TAG = null;
    /**
     * Guards registering and unregistering the status receiver so each happens once per pairing;
     * Android throws if a receiver that is not registered gets unregistered.
     */
    private boolean registeredCameraStatusBroadcastReceiver = false;
    public static final String EXTRA_URI = "EXTRA_URI";
    /**
     * Holds only the CommonCamera devices, in the app's order; positions in this list drive
     * prev/next navigation and viewedCameraIndex.
     */
    private List<CommonCamera> cameras;
    private View nextView;
    private View actionsBar;
    private View prevView;
    private CameraMenuAnimation menuAnimation;
    private TextView label_tv;
    private View listenView;
    private View talkView;
    private View offlineView;
    private View sirenView;
    private View recordView;
    /**
     * Whether the label, actions bar and arrows should be showing; refreshCamera checks it before
     * it changes the actions bar.
     */
    private boolean actionsVisible;
    private SurfaceView glView;
    private AladdinPlayer renderer;
    private CommonCamera camera;
    /**
     * Position of camera in cameras, or -1 when the requested device id matched nothing; it is set
     * only in onCreate.
     */
    private int viewedCameraIndex;
    private RecordIndicatorView recordIndicator;
    private View privacyView;
    private View privacyButtonView;
    private View snapshotView;
    private View gridView;
    private View rootView;
    /**
     * Set when onCreate found no camera; no layout or views exist then, and onResume closes the
     * screen.
     */
    private boolean finish;
    /**
     * Handle returned by AladdinEventBus.register in onResume, needed to unregister in onPause.
     */
    private int registerID;
    /**
     * Set in onPause after the player is destroyed, so that onResume builds a fresh one.
     */
    private boolean rendererStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forceOrientationChangeForActivity = true;
        // The camera list must exist before findViewedCamera and the bounds check below use it.
        this.setCameras();
        final String deviceId = getIntent().getStringExtra("deviceId");
        CrashlyticsLog.d(TAG, "deviceId: " + deviceId);

        this.viewedCameraIndex = deviceId != null ? findViewedCamera(deviceId) : -1;
        CrashlyticsLog.d(TAG, "viewedCameraIndex: " + viewedCameraIndex);

        // Layout, controls and the first redraw happen only for a valid index; otherwise closing
        // is deferred to onResume via the finish flag.
        if (viewedCameraIndex >= 0 && viewedCameraIndex < cameras.size()) {
            this.camera = cameras.get(viewedCameraIndex);
            CrashlyticsLog.d(TAG, "camera: " + camera);

            this.actionsVisible = false;
            setContentView(R.layout.camera_fullscreen);
            prepareControls();
            refreshCamera(this.camera);
        }else {
            this.finish = true;
        }
    }

    /**
     * Must run after setContentView. The label is raised above the video surface, and this method
     * also assigns the views that the later methods read.
     */
    private void prepareControls() {
        this.label_tv = (TextView) findViewById(R.id.label);
        this.label_tv.setText(this.camera.getName());
        this.label_tv.setVisibility(View.VISIBLE);

        this.label_tv.bringToFront();

        this.offlineView = findViewById(R.id.tile_offline);
        this.rootView = findViewById(R.id.layout);
        this.rootView.setOnClickListener(this);

        prepareCameraView();
        prepareActionBar();

        // Built last because it needs actionsBar, prevView and nextView, which prepareActionBar
        // assigns.
        this.menuAnimation = new CameraMenuAnimation(this.label_tv,
                this.actionsBar, this.prevView, this.nextView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the inherited redirect flag set, camera setup and closing are both skipped, but the
        // event bus registration below still happens.
        if(!this.redirect){
            if (!this.finish) {
                if(camera != null){
                    // Only remote cameras get the status receiver, which also starts the app's
                    // camera status check.
                    if (!this.camera.isLocal()) {
                        registerCameraStatusBroadcastReceiver();
                    }
                    // After onPause destroyed the player, the camera view and player are created
                    // again here.
                    if (this.rendererStopped) {
                        this.rendererStopped = false;
                        prepareCameraView();
                    }
                    // Every resume shows the overlay at once, without animation.
                    this.setActionsVisible(true, false);
                }
            } else {
                finish();
            }
        }
        // Runs on every resume, paired with the unregister in onPause.
        registerID = AladdinEventBus.register(this);
    }

    /**
     * The bar shows only while the camera is online with privacy off, and the arrows only with
     * more than one camera. For example, visible=true with privacy on and 3 cameras gives bar GONE
     * and arrows VISIBLE. With animation, the root's measured height and both conditions go to
     * CameraMenuAnimation; without it, visibilities are set directly.
     */
    private void setActionsVisible(boolean visible, boolean withAnimation) {
        this.actionsVisible = visible;
        boolean withMenu = !this.camera.isPrivacyOn() && this.camera.isOnline();
        boolean withNavigation = this.cameras.size() > 1;

        int actionsBarVisibility = visible && withMenu ? View.VISIBLE : View.GONE;
        int navigationVisibility = visible && withNavigation ? View.VISIBLE : View.GONE;

        if (withAnimation) {
            this.menuAnimation.start(this.rootView.getMeasuredHeight(), visible,
                    withMenu, withNavigation);
        } else {
            this.label_tv.setVisibility(visible ? View.VISIBLE : View.GONE);
            this.actionsBar.setVisibility(actionsBarVisibility);
            this.prevView.setVisibility(navigationVisibility);
            this.nextView.setVisibility(navigationVisibility);
        }
    }

    /**
     * Rebuilds cameras from app.getDevices(), keeping each CommonCamera in its original order and
     * dropping every other device type.
     */
    public void setCameras() {
        this.cameras = new ArrayList<CommonCamera>();
        for(ListIterator<Device> iterator = app.getDevices().listIterator(); iterator.hasNext();) {
            Device device = iterator.next();
            if(device instanceof CommonCamera) {
                cameras.add((CommonCamera) device);
            }
        }
    }
    /****************************************************************************/
    /*** 															    	***/
    /*** 							HANDLER	METHODS							    ***/
    /*** 																	    ***/
    /****************************************************************************/

    @Override
    public void onClick(View v) {
        // A selected button means its action is on. Tapping an unselected one (startAction true)
        // first ends clashing actions through stopCameraAction and then toggles.
        boolean startAction = !v.isSelected();
        RedisConnection redis = app.getRedis();
        // Current camera's position for prev/next; switchToCamera wraps it around the list ends.
        int index = this.cameras.indexOf(this.camera);

        switch (v.getId()) {
            // Tapping the video area toggles the overlay with animation.
            case R.id.layout:
                setActionsVisible(!actionsVisible, true);
                break;
            case R.id.action_prev:
                if(startAction)
                    this.stopCameraAction(v);
                switchToCamera(index - 1);
                break;
            case R.id.listen_image:
                if(startAction)
                    this.stopCameraAction(v);
                camera.toggleMute();
                // Redraws the camera at viewedCameraIndex, which is the same object as camera,
                // since both are set only in onCreate.
                refreshCamera(this.cameras.get(this.viewedCameraIndex));
                break;

            case R.id.siren_image:
                if(startAction)
                    this.stopCameraAction(v);
                // Siren, snapshot, record and privacy toggles need a Redis connection; when
                // app.getRedis() returns null the toggle is skipped, but any redraw still runs.
                if (redis != null)
                    camera.toggleSirenAlarm(redis);
                refreshCamera(this.cameras.get(this.viewedCameraIndex));
                break;
            // Snapshot neither ends other actions nor redraws.
            case R.id.snapshot_image:
                if (redis != null)
                    camera.toggleSnapshot(redis);
                break;
            case R.id.rec_image:
                if (redis != null)
                    camera.toggleRecord(redis);
                refreshCamera(this.cameras.get(this.viewedCameraIndex));
                break;
            case R.id.privacy_image:
            case R.id.privacy_button:
                // The Handler is bound to this thread, so the delayed redraw runs on the UI
                // thread.
                final Handler updateHandler = new Handler();
                if (redis != null)
                    camera.togglePrivacy(redis);
                // Device tiles are updated right away, while the full-screen redraw waits 1000 ms.
                updateCameraTile();
                updateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshCamera(cameras.get(viewedCameraIndex));
                    }
                }, 1000);

                break;
            case R.id.grid_image:
                if(startAction)
                    this.stopCameraAction(v);
                // Opening the grid closes this screen.
                this.toggleCameraGrid();
                break;
            case R.id.talk_image:
                if(startAction)
                    this.stopCameraAction(v);
                camera.toggleTalkToCamera();
                refreshCamera(this.cameras.get(this.viewedCameraIndex));
                break;
            case R.id.action_next:
                if(startAction)
                    this.stopCameraAction(v);
                // Next wraps past the last camera back to the first.
                switchToCamera(index + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Ends actions that clash with the one being started. Talk ends listen and siren; listen ends
     * talk and siren; siren, grid and camera switching end talk and listen. The siren is only
     * turned off when Redis is available, and every path redraws at the end.
     */
    private void stopCameraAction(View v) {
        RedisInterface redis = app.getRedis();
        switch (v.getId()) {
            /* talk state */
            case R.id.talk_image:
                if (camera.isListening())
                    camera.toggleMute();
                if(this.camera.isSirenOn() && redis != null)
                    this.camera.toggleSirenAlarm(redis);
                break;
            /* listen state */
            case R.id.listen_image:
                if(camera.isTalkToCamera())
                    camera.toggleTalkToCamera();
                if(this.camera.isSirenOn() && redis != null)
                    this.camera.toggleSirenAlarm(redis);
                break;
            /* other (siren, grid, prev, next) */
            case R.id.action_prev:
            case R.id.siren_image:
            case R.id.grid_image:
            case R.id.action_next:
                if(camera.isTalkToCamera())
                    camera.toggleTalkToCamera();
                if(camera.isListening())
                    camera.toggleMute();
                break;
            default:
                break;
        }
        refreshCamera(camera);
    }

    /**
     * Saves false as the full-screen default preference, then replaces this screen with
     * CameraGridActivity.
     */
    private void toggleCameraGrid() {
        Prefs prefs = new Prefs(this);
        prefs.saveFullscreenDefault(false);
        Intent intent = new Intent(this, CameraGridActivity.class);
        startActivity(intent);
        finish();
    }

    /****************************************************************************/
    /*** 															    	***/
    /*** 							UPDATE VIEWS								***/
    /*** 																	    ***/
    /****************************************************************************/

    public void showCamera() {
        // Starts video only once, because the streaming flag set afterwards stops repeated status
        // updates from starting it again.
        if (camera.isReady() && !camera.isStreaming()) {
            app.startVideo(camera, false);
            camera.setStreaming(true);
        }
    }

    /**
     * In local mode, or with no camera, nothing happens, and other camera ids are ignored. For the
     * viewed camera, video starts when it is ready with privacy off; otherwise an active stream is
     * stopped.
     */
    public void updateImageView(int cameraId) {
        if ((camera != null) && (!app.isLocalMode())) {
            if (camera.getCameraId() == cameraId) {
                if (camera.isReady() && !camera.isPrivacyOn()) {
                    showCamera();
                } else if (camera.isStreaming()) {
                    app.stopVideo(camera);
                }
            }
        }
    }

    /**
     * Registers once for the recording, illumination, frame, status and privacy actions and starts
     * the app's status check. Repeated onResume calls do nothing until unregisterReceiver clears
     * the flag.
     */
    public void registerCameraStatusBroadcastReceiver() {
        if (!registeredCameraStatusBroadcastReceiver) {
            registeredCameraStatusBroadcastReceiver = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Broadcasts.RECORDING_BROADCAST_ACTION);
            filter.addAction(Broadcasts.ILLUMINATION_BROADCAST_ACTION);
            filter.addAction("com.weldenor.aladdinmobile.nextFrame");
            filter.addAction("com.weldenor.aladdinmobile.cameraStatus");
            filter.addAction("com.weldenor.aladdinmobile.cameraPrivacy");
            registerReceiver(this.cameraStatusBroadcastReceiver, filter);
            app.startCameraStatusCheck();
        }
    }
    private BroadcastReceiver cameraStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to -1 when the broadcast carries no camera id.
            int cameraId = intent.getIntExtra("cameraId", -1);
            // Status and privacy broadcasts pass the id to app.findCamera and then start or stop
            // video; recording broadcasts only redraw the overlay.
            if (action.equals("com.weldenor.aladdinmobile.cameraStatus") || action.equals("com.weldenor.aladdinmobile.cameraPrivacy")) {
                app.findCamera(cameraId);
                updateImageView(cameraId);
            } else if (action.equals(Broadcasts.RECORDING_BROADCAST_ACTION)) {
                refreshCamera(camera);
            } else if (action.equals(Broadcasts.ILLUMINATION_BROADCAST_ACTION)) {
            } else if (action.equals("com.weldenor.aladdinmobile.nextFrame")) {
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 1 is Configuration.ORIENTATION_PORTRAIT, so turning to portrait closes the full-screen
        // view.
        if(newConfig.orientation == 1){
            finish();
        }
    }

    /**
     * Stops the app's video for the camera, detaches the camera from the player and stops the
     * player. The null checks let onPause call it even when onCreate found no camera.
     */
    public void destroyRenderer() {
        if(this.camera != null){
            app.stopVideo(this.camera);
        }

        if (this.renderer!= null)
            this.renderer.setCamera(null);

        if(renderer != null) {
            renderer.playerStop();
        }
    }

    /**
     * Wraps the index: with 3 cameras, -1 becomes (-1+3)%3 = 2 and 3 becomes 0. With a single
     * camera the result equals the current index, so nothing happens. Otherwise talk is ended, the
     * target camera opens in a new full-screen activity and this one finishes.
     */
    private void switchToCamera(int cameraIndex) {
        final int num = this.cameras.size();
        cameraIndex = (cameraIndex + num) % num;
        if(cameraIndex != this.viewedCameraIndex) {
            if(this.camera.isTalkToCamera()){
                this.camera.toggleTalkToCamera();
                refreshCamera(this.cameras.get(this.viewedCameraIndex));
            }
            final CommonCamera cam = this.cameras.get(cameraIndex);
            this.openCameraFullScreen(cam.getID());
            finish();
        }
    }
    /**
     * Unregisters only if registered, then clears the flag so a later onResume can register again.
     */
    private void unregisterReceiver() {
        if (registeredCameraStatusBroadcastReceiver) {
            registeredCameraStatusBroadcastReceiver = false;
            unregisterReceiver(cameraStatusBroadcastReceiver);
        }
    }

    /**
     * Matches ids ignoring case, so "ABC" finds a camera with id "abc". Returns the first match's
     * position, or -1.
     */
    private int findViewedCamera(String deviceId) {
        int index = -1;

        for (CommonCamera cam : this.cameras) {
            if (cam.getID().equalsIgnoreCase(deviceId)) {
                index = this.cameras.indexOf(cam);
                break;
            }
        }

        return index;
    }
    /**
     * Requires camera to be set, because the streaming flag is written outside the null checks.
     */
    public void startRenderer() {
        if (renderer != null) {
            if(this.camera != null){
                renderer.setCamera(this.camera);
            }
        }
        this.camera.setStreaming(true);
    }

    /**
     * Copies cam's state onto the views: each toggle button's selected state follows listen, talk,
     * record and siren. When offline, the video is hidden and the offline panel shown. When
     * privacy is on, the privacy panel shows and the privacy button is selected. The actions bar
     * changes only while actionsVisible, so a hidden overlay stays hidden.
     */
    private void refreshCamera(CommonCamera cam){
        this.label_tv.setText(cam.getName());

        this.listenView.setSelected(cam.isListening());
        this.talkView.setSelected(cam.isTalkToCamera());
        this.recordView.setSelected(cam.isRecording());
        this.sirenView.setSelected(cam.isSirenOn());

        if(cam.isOnline()){
            this.offlineView.setVisibility(View.GONE);
            if(cam.isPrivacyOn()){
                this.privacyButtonView.setSelected(true);
                this.privacyView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the surface's layout space.
                this.glView.setVisibility(View.INVISIBLE);
                if (this.actionsVisible) {
                    this.actionsBar.setVisibility(View.GONE);
                }
            } else {
                this.privacyButtonView.setSelected(false);
                this.privacyView.setVisibility(View.GONE);
                this.glView.setVisibility(View.VISIBLE);
                if (this.actionsVisible) {
                    this.actionsBar.setVisibility(View.VISIBLE);
                }
            }
        } else {
            this.glView.setVisibility(View.INVISIBLE);
            this.offlineView.setVisibility(View.VISIBLE);
            this.privacyView.setVisibility(View.GONE);
            if (this.actionsVisible) {
                this.actionsBar.setVisibility(View.GONE);
            }
        }

        // The record indicator shows only when recording could be seen, meaning online, privacy
        // off and recording.
        if(cam.isOnline() && !cam.isPrivacyOn() && cam.isRecording()){
            this.recordIndicator.bringToFront();
            this.recordIndicator.show();
        }else{
            this.recordIndicator.hide();
        }

    }

    /**
     * The map keeps insertion order and holds JSESSIONID only when an authorized session exists;
     * otherwise it is empty.
     */
    public Map<String, String> createMapForJSON() {
        Map<String, String> map = new LinkedHashMap<String, String>();

        if (this.app.getAuthorizedSession() != null) {
            map.put("JSESSIONID", this.app.getSessionId());
        }

        return map;
    }

    @Override
    public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
        // Only climate-camera dashboard events whose id matches the viewed camera cause a redraw.
        if(eventId == EventConstants.DASHBOARD_CLIMATE_CAMERA) {
            String id = params.getString("EXTRA_BUNDLED_ID");
            CommonCamera cam = cameras.get(this.viewedCameraIndex);
            if(id.equals(cam.getID())){
                refreshCamera(cam);
            }
        }
    }
    /****************************************************************************/
    /*** 															    	***/
    /*** 							LIFE CYCLE									***/
    /*** 																	    ***/
    /****************************************************************************/

    @Override
    protected void onPause() {
        // Order matters: receivers are removed and the player is destroyed and marked stopped for
        // onResume, then any open talk or listen session is ended, and last the bus handle from
        // onResume is unregistered.
        unregisterReceiver();
        destroyRenderer();
        this.rendererStopped = true;
        if(this.camera != null){
            if(this.camera.isTalkToCamera())
                this.camera.toggleTalkToCamera();
            if(this.camera.isListening())
                this.camera.toggleMute();
        }
        AladdinEventBus.unregister(registerID);
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // In landscape, back goes to MainMenuActivity through
        // BaseNavigationUtils.changeActivityClearTop; in portrait it just closes.
        if (BaseMobileUtils.isLandscape(this)) {
            BaseNavigationUtils.changeActivityClearTop(this, MainMenuActivity.class);
        } else {
            this.finish();
        }
    }

    /**
     * Calls updateStatus on every BasicDeviceTile in the app's device tiles, not only this
     * camera's; it does nothing when the list or camera is null.
     */
    public void updateCameraTile() {
        List<Tile> tiles = app.getDeviceTiles();
        if (tiles != null) {
            for (int i = 0; i < tiles.size(); i++) {
                Tile tmpTile = tiles.get(i);
                if (tmpTile instanceof BasicDeviceTile) {
                    BasicDeviceTile tmpBasicDeviceTile = (BasicDeviceTile) tmpTile;
                    if (camera != null) {
                        tmpBasicDeviceTile.updateStatus();
                    }
                }
            }
        }
    }
    /**
     * After each render the overlay views are raised above the video surface; the last one raised
     * ends on top, so the arrows stay uppermost.
     */
    private class OpenGLRenderCallback implements AladdinPlayer.HomeMonitorClientRendererCallback {
        @Override
        public void onPostRender() {
            actionsBar.bringToFront();
            offlineView.bringToFront();
            privacyView.bringToFront();
            label_tv.bringToFront();
            recordIndicator.bringToFront();
            prevView.bringToFront();
            nextView.bringToFront();
        }
    }
    /**
     * Starts the app's video for the camera and builds a new AladdinPlayer on the surface with the
     * render callback. It runs from onCreate and again from onResume after a pause.
     */
    private void prepareCameraView(){
        app.startVideo(camera, false);// glView=Video displayed on this surfaceview..
        this.glView = (SurfaceView) findViewById(R.id.camera_view_surface);
        renderer = new AladdinPlayer(app, this, glView, new OpenGLRenderCallback());
        renderer.setCamera(this.camera);
    }

    private void prepareActionBar(){
        this.actionsBar = findViewById(R.id.actions_bar);
        ViewGroup cameraActions = (ViewGroup) this.actionsBar.findViewById(R.id.camera_actions);

        // Every child of camera_actions reports to this activity, so onClick dispatches by view
        // id.
        for (int i = 0; i < cameraActions.getChildCount(); i++) {
            cameraActions.getChildAt(i).setOnClickListener(this);
        }

        this.privacyView = findViewById(R.id.tile_privacy);
        this.listenView = findViewById(R.id.listen_image);
        this.recordView = findViewById(R.id.rec_image);
        this.snapshotView = findViewById(R.id.snapshot_image);
        this.sirenView = findViewById(R.id.siren_image);
        this.privacyButtonView = findViewById(R.id.privacy_image);
        this.gridView = findViewById(R.id.grid_image);
        this.talkView = findViewById(R.id.talk_image);
        this.prevView = findViewById(R.id.action_prev);
        this.nextView = findViewById(R.id.action_next);

        this.prevView.setOnClickListener(this);
        this.nextView.setOnClickListener(this);


        // The privacy panel's own button is shown and wired to the same handler as the bar's
        // privacy button.
        View privacyButton = privacyView.findViewById(R.id.privacy_button);
        privacyButton.setVisibility(View.VISIBLE);
        privacyButton.setOnClickListener(this);

        this.recordIndicator = (RecordIndicatorView) findViewById(R.id.record_indicator);

        // Local mode disables record and snapshot and dims them to half opacity; otherwise both
        // are enabled at full opacity.
        if (this.app.isLocalMode()) {
            this.recordView.setEnabled(false);
            this.recordView.setAlpha(0.5f);
            this.snapshotView.setEnabled(false);
            this.snapshotView.setAlpha(0.5f);
        } else {
            this.recordView.setEnabled(true);
            this.recordView.setAlpha(1f);
            this.snapshotView.setEnabled(true);
            this.snapshotView.setAlpha(1f);
        }

        // With at most one camera the grid button is hidden and the arrows are made INVISIBLE;
        // setActionsVisible later turns the arrows GONE in that case too.
        final boolean onlyOneCam = this.cameras.size() <= 1;
        if (onlyOneCam) {
            this.gridView.setVisibility(View.GONE);
            this.prevView.setVisibility(View.INVISIBLE);
            this.nextView.setVisibility(View.INVISIBLE);
        }
    }
}
