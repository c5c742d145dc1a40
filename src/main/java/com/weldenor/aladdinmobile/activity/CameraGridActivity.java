/*
 * Shows up to four cameras as tiles, each a CameraGridItem sized to a quarter of the real display.
 * While the activity is resumed, a broadcast receiver sends camera status, privacy and recording
 * updates to the tile matching the camera id in the intent, and the app is asked to start checking
 * camera status. Pausing unregisters the receiver, mutes all audio and pauses every tile. Pressing
 * back or turning the device to portrait ends the activity.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.aladdinmobile.view.CameraGridItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CameraGridActivity extends AladdinActivity {

	private static final String TAG = "CameraGridActivity";

	/**
	 * Keyed by camera id. A LinkedHashMap is used so iteration follows the order in which tiles
	 * were added.
	 */
	private HashMap<Integer, CameraGridItem> cameraViews;

	private boolean registeredCameraStatusBroadcastReceiver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forceOrientationChangeForActivity = true;

		setContentView(R.layout.camera_grid);
		ViewGroup grid = (ViewGroup) findViewById(R.id.grid);
		cameraViews = new LinkedHashMap<Integer, CameraGridItem>();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		int space = getResources().getDimensionPixelSize(R.dimen.tile_margin);
		float scale = getResources().getDisplayMetrics().density;
		// Each tile is half the real display minus two margins, and the height also loses 12dp
		// converted to pixels. For example, a 1920x1080 display at density 2 with a 10px margin
		// gives 960-20=940 wide and 540-20-24=496 high.
		int width = metrics.widthPixels / 2 - 2 * space;
		int height = metrics.heightPixels / 2 - 2 * space - (int) (12 * scale + 0.5f);
		List<CommonCamera> cameras = app.getCameras();
		int limit = Math.min(cameras.size(), 4);
		for(int i = 0; i < limit; i++) {
			CommonCamera camera = cameras.get(i);
			// The two flags split the indices 0..3 by row (i < 2) and by whether i is even, and
			// are passed along with the margin and the tile size.
			CameraGridItem item = new CameraGridItem(app, camera, grid, CameraGridActivity.this, i < 2, i % 2 == 0, space, width, height);
			cameraViews.put(camera.getCameraId(), item);
			grid.addView(item.getRootView());
		}
	}

    public void registerCameraStatusBroadcastReceiver() {
        // The flag stops the receiver from being registered twice and lets unregisterReceiver act
        // only when it is registered.
        if(!registeredCameraStatusBroadcastReceiver) {
            registeredCameraStatusBroadcastReceiver = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Broadcasts.RECORDING_BROADCAST_ACTION);
            intentFilter.addAction(Broadcasts.ILLUMINATION_BROADCAST_ACTION);
            intentFilter.addAction("com.weldenor.aladdinmobile.nextFrame");
            intentFilter.addAction("com.weldenor.aladdinmobile.cameraStatus");
            intentFilter.addAction("com.weldenor.aladdinmobile.cameraPrivacy");
            registerReceiver(cameraStatusBroadcastReceiver, intentFilter);

            app.startCameraStatusCheck();
        }
    }

	private BroadcastReceiver cameraStatusBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing id becomes -1, and the null checks below then skip the update when no tile
			// has that id.
			int cameraId = intent.getIntExtra("cameraId", -1);
			// Status and privacy broadcasts refresh both the tile's image and its status;
			// recording broadcasts refresh only the status.
			if(action.equals("com.weldenor.aladdinmobile.cameraStatus") || action.equals("com.weldenor.aladdinmobile.cameraPrivacy")) {
				CameraGridItem item = cameraViews.get(cameraId);
				if(item != null) {
					item.updateImageView();
					item.updateStatus();
				}
			}
			else if(action.equals(Broadcasts.RECORDING_BROADCAST_ACTION)) {
				if(cameraViews.get(cameraId) != null) cameraViews.get(cameraId).updateStatus();
			}
			else if(action.equals(Broadcasts.ILLUMINATION_BROADCAST_ACTION)) {
			}
			else if(action.equals("com.weldenor.aladdinmobile.nextFrame")) {
				if(!app.isLocalMode()) {
					CameraGridItem item = cameraViews.get(cameraId);
				}
			}
		}

	};

	@Override
	public void onBackPressed() {
		// Back opens the first camera full screen before this grid closes.
		openFirstCameraFullScreen();
		finish();
	}

	private void unregisterReceiver() {
		if(registeredCameraStatusBroadcastReceiver) {
			registeredCameraStatusBroadcastReceiver = false;
			unregisterReceiver(cameraStatusBroadcastReceiver);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Finish activity if orientation is portrait (landscape only)
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerCameraStatusBroadcastReceiver();
		// After a pause (the grid is still attached) the items start their video again.
		for (CameraGridItem item : cameraViews.values()) if (findViewById(R.id.grid).isAttachedToWindow()) item.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver();
		for(int i = 0; i < 4; i++) {
			app.getAladdinController().getHomeMonitorController().muteAll();
			for (Map.Entry<Integer, CameraGridItem> cameraView : cameraViews.entrySet()) {
				CameraGridItem item = cameraView.getValue();
				item.onPause();
			}
		}
	}
}
