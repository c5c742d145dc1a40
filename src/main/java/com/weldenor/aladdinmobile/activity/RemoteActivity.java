/*
 * Turns the phone into a remote: each button tap or long press becomes an HTTP GET to a Webdis URL
 * that publishes a command word on the Redis channel "remote". From KitKat on, the buttons arrive
 * through a scene transition, and they are bound only once it ends or is cancelled; older devices
 * inflate the button layout directly and bind it in onStart. An orientation sensor listener keeps
 * the button groups upright without recreating the activity. It maps sensor readings to four
 * target angles, rotates both groups by the difference, and hides the status bar and toolbar in
 * landscape.
 */
package com.weldenor.aladdinmobile.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.weldenor.aladdincore.redis.RedisConnection;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.util.Utils;
import com.weldenor.commoninterface.utils.BaseMobileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteActivity extends AladdinActivityWithLeftMenu implements View.OnClickListener, View.OnLongClickListener {

	private static final String WEBDIS_REMOTE = "/PUBLISH/remote/";
	
	private ImageButton mUp;
	private ImageButton mDown;
	private ImageButton mLeft;
	private ImageButton mRight;
	private ImageButton mOptions;
	private Button mOk;
	private ImageButton mBack;
	private ImageButton mVolumeUp;
	private ImageButton mVolumeDown;
	private ImageButton mQbee;
	private ImageButton mPlay;

	private View remoteFirstGroup;
	private View remoteSecondGroup;
	
	private ImageButton mFavourites;
    private ViewGroup mSceneRoot;
    private Scene mInitScene;
    private Scene mNormalScene;
    
	/**
	 * Target sensor angles for each device pose; they are not final because
	 * setNormalDevicePositionParameters shifts all four by 90 on landscape-native tablets.
	 */
	private static int ORIENTATION_PORTRAIT = 0;
	private static int ORIENTATION_LANDSCAPE = 90;
	private static int ORIENTATION_PORTRAIT_REVERSE = 180;
	private static int ORIENTATION_LANDSCAPE_REVERSE = 270;
	/**
	 * Each target angle matches sensor readings within 45 degrees either side. Readings near 360
	 * are measured across the wrap, so they match a target at 0.
	 */
	private static final int TOLERANCE = 45;
	private static final  int ROTATION_ANIMATION_DURATION = 500;
	private OrientationEventListener orientationListener;
	private int orientation;
	/**
	 * Accumulated rotation applied to both button groups; it is seeded in bindView and each
	 * orientation change adds to it.
	 */
	private float currentViewRotation;
	
	  /**
	   * On a tablet whose natural orientation is landscape, the sensor reads 90 when held upright,
	   * so every target moves 90 degrees on; otherwise the phone defaults are restored.
	   */
	  private void setNormalDevicePositionParameters()
	    {
	        if(isTabletDevice() && getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE) 
	        {
	            ORIENTATION_PORTRAIT = 90;
	            ORIENTATION_LANDSCAPE = 180;
	            ORIENTATION_PORTRAIT_REVERSE = 270;
	            ORIENTATION_LANDSCAPE_REVERSE = 0;
	        }
	        else
	        {
	        	ORIENTATION_PORTRAIT = 0;
	        	ORIENTATION_LANDSCAPE = 90;
	        	ORIENTATION_PORTRAIT_REVERSE = 180;
	        	ORIENTATION_LANDSCAPE_REVERSE = 270;
	        }        
	    }

	    /**
	     * Derives the natural orientation from the current rotation and configuration: an
	     * unrotated (0 or 180) display showing landscape, or a rotated (90 or 270) one showing
	     * portrait, means the device is landscape-native.
	     */
	    public int getDeviceDefaultOrientation() 
	    {
	        WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);

	        Configuration config = getResources().getConfiguration();

	        int rotation = windowManager.getDefaultDisplay().getRotation();

	        if (   ( (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
	                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	            || ( (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
	                config.orientation == Configuration.ORIENTATION_PORTRAIT)) 
	        {
	          return Configuration.ORIENTATION_LANDSCAPE;
	        }
	        else 
	        {
	          return Configuration.ORIENTATION_PORTRAIT;
	        }
	    }

	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The targets must be set before orientation is seeded with ORIENTATION_PORTRAIT below, so
		// the initial value matches this device.
		globalOrientationChange = false;
		
		setNormalDevicePositionParameters();
		
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Lets the window extend under the system bars; the toolbar and drawer are then padded by
		// the status bar height so their content stays below it.
		attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		getWindow().setAttributes(attrs);
		
		mSceneRoot = (ViewGroup) findViewById(R.id.scene_root);
		// The first scene is the starting layout and the second holds the buttons;
		// animateRemoteOnStart moves from one to the other.
		if(useNewAnimation()){
			mInitScene = Scene.getSceneForLayout(mSceneRoot, R.layout.remote_first_scene,
	                this);
			mNormalScene = Scene.getSceneForLayout(mSceneRoot, R.layout.remote_second_scene, this);
		}
		else{
			mSceneRoot.removeAllViews();
			View.inflate(this, R.layout.remote_second_scene, mSceneRoot);
		}
		
		findViewById(R.id.toolbar).setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
		findViewById(R.id.left_drawer).setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
		
		orientation = ORIENTATION_PORTRAIT;
		
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int degreeOrientation) {
				// Orientation cannot be determined (e.g. device lying flat)
				if (degreeOrientation == -1) {
					return;
				}
				// Buttons are unbound until bindView runs, and rotateButtons reads their
				// positions, so readings before then are ignored.
				if(mBack == null){
					return;
				}
				int newOrientation = getOrientation(degreeOrientation);
				if (orientation != newOrientation ) {
					Log.i("Remote", "Orientation: " + orientation + " NewOrientation: " + newOrientation);
					// The difference is old minus new, wrapped into a quarter turn: portrait 0 to
					// landscape 90 gives -90; 0 to 270 gives -270, changed to 90; 270 to 0 gives
					// 270, changed to -90. A 180 flip stays at plus or minus 180.
					float rotation = orientation - newOrientation;
					if(rotation == 270){
						rotation = -90;
					}
					else if(rotation == -270){
						rotation = 90;
					}
					currentViewRotation += rotation;
					orientation = newOrientation;
					
					updateBarsVisibility();
					rotateButtons(rotation, currentViewRotation);
				} 

			}
			// Tests landscape, reverse landscape and reverse portrait in that order and falls back
			// to portrait, so a reading within tolerance of no target, such as exactly 45, counts
			// as portrait.
			private int getOrientation(int degreeOrientation) {
				return checkOrientation(degreeOrientation, ORIENTATION_LANDSCAPE) ? ORIENTATION_LANDSCAPE
						: checkOrientation(degreeOrientation, ORIENTATION_LANDSCAPE_REVERSE) ? ORIENTATION_LANDSCAPE_REVERSE
						: checkOrientation(degreeOrientation, ORIENTATION_PORTRAIT_REVERSE) ? ORIENTATION_PORTRAIT_REVERSE : ORIENTATION_PORTRAIT;
			}
			private boolean checkOrientation(int degreeOrientation, int checkedOrientation) {
				int diff = Math.abs(degreeOrientation - checkedOrientation);
				return Math.min(diff, 360 - diff) < TOLERANCE;
			}
		};
		// The listener is enabled only when a sensor can report orientation; otherwise the buttons
		// never rotate.
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}
	
	@Override
	protected int getToolbarTitleId() {
		return R.string.Remote;
	}
	

	@Override
	protected int getLayoutId() {
		return R.layout.remote_layout;
	}
	
	/**
	 * Must run after the button layout is in the scene root, since findViewById only finds views
	 * currently attached.
	 */
	private void bindView(){
		mOk = (Button) findViewById(R.id.remote_ok);
		mUp = (ImageButton) findViewById(R.id.remote_up);
		mDown = (ImageButton) findViewById(R.id.remote_down);
		mLeft = (ImageButton) findViewById(R.id.remote_left);
		mRight = (ImageButton) findViewById(R.id.remote_right);
		
		mOk.setOnClickListener(this);
		mOk.setOnLongClickListener(this);
		mUp.setOnClickListener(this);
		mDown.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);
		
		mQbee = (ImageButton) findViewById(R.id.remote_qbee);
		mBack = (ImageButton) findViewById(R.id.remote_back);
		mPlay = (ImageButton) findViewById(R.id.remote_play);
		mOptions = (ImageButton) findViewById(R.id.remote_options);
		mVolumeUp = (ImageButton) findViewById(R.id.remote_volume_up);
		mVolumeDown = (ImageButton) findViewById(R.id.remote_volume_down);
		mFavourites = (ImageButton) findViewById(R.id.remote_favourite);
		
		mQbee.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mPlay.setOnClickListener(this);
		mOptions.setOnClickListener(this);
		mVolumeUp.setOnClickListener(this);
		mVolumeDown.setOnClickListener(this);
		mFavourites.setOnClickListener(this);
		
		remoteFirstGroup = findViewById(R.id.remote_first_group);
		remoteSecondGroup = findViewById(R.id.remote_second_group);
		// Seeding from the view's actual rotation keeps later increments relative to what is on
		// screen.
		currentViewRotation = remoteFirstGroup.getRotation();
	}
	
	
	protected void rotateButtons(float rotation, final float finalRotation){
		
		// The second group pivots about the midpoint between the back button's right edge and the
		// play button's left edge, and between the volume-down bottom and the qbee top.
		remoteSecondGroup.setPivotX((mBack.getX() + mBack.getWidth() + mPlay.getX())/2);
		remoteSecondGroup.setPivotY((mVolumeDown.getY() + mVolumeDown.getHeight() + mQbee.getY())/2);
		
		remoteFirstGroup.animate().rotationBy(rotation).setDuration(ROTATION_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Pinning the final angle on end or cancel keeps the view from stopping part-way
				// when an animation is interrupted by the next orientation change.
				remoteFirstGroup.setRotation(finalRotation);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				remoteFirstGroup.setRotation(finalRotation);
			}
		}).start();
		remoteSecondGroup.animate().rotationBy(rotation).setDuration(ROTATION_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				remoteSecondGroup.setRotation(finalRotation);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				remoteSecondGroup.setRotation(finalRotation);
			}
		}).start();
	}
	
	@SuppressLint("InlinedApi")
	protected void updateBarsVisibility() {
		final int uiOptions;
		final int visibility;
		// Landscape in either direction hides the status bar and toolbar; portrait shows both
		// again.
		if (isLandscape()) {
			uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			visibility = View.GONE;
		} else {
			uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
			visibility = View.VISIBLE;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		findViewById(R.id.toolbar).setVisibility(visibility);
	}

	private boolean isLandscape() {
		return orientation == ORIENTATION_LANDSCAPE || orientation == ORIENTATION_LANDSCAPE_REVERSE;
	}

	@Override
	protected void onDestroy() {
		// Disabling first stops sensor callbacks from reaching views that are being torn down.
		orientationListener.disable();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// The command is appended as a path segment, so Webdis runs PUBLISH with channel "remote"
		// and the word as message; "/PUBLISH/remote/up" publishes "up".
		String url = RedisConnection.getWebdisURL();
		
		switch (view.getId())
		{
		case R.id.remote_ok:
			url += WEBDIS_REMOTE + "enter";
			break;
		case R.id.remote_up:
			url += WEBDIS_REMOTE + "up";
			break;
		case R.id.remote_down:
			url += WEBDIS_REMOTE + "down";
			break;
		case R.id.remote_left:
			url += WEBDIS_REMOTE + "left";
			break;
		case R.id.remote_right:
			url += WEBDIS_REMOTE + "right";
			break;
		case R.id.remote_qbee:
			url += WEBDIS_REMOTE + "qbee";
			break;
		case R.id.remote_back:
			url += WEBDIS_REMOTE + "back";
			break;
		case R.id.remote_play:
			url += WEBDIS_REMOTE + "play";
			break;
		case R.id.remote_options:
			url += WEBDIS_REMOTE + "menu";
			break;
			
		case R.id.remote_favourite:
			url += WEBDIS_REMOTE + "favs";
			break;
		
		case R.id.remote_volume_up:
			url += WEBDIS_REMOTE + "volup";
			break;
		
		case R.id.remote_volume_down:
			url += WEBDIS_REMOTE + "voldown";
			break;
		}
		
		new WebdisTask().execute(url);
	}
	
	/**
	 * Runs the request off the main thread; onPostExecute does nothing, so the reply is discarded.
	 */
	private class WebdisTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String result = null;
			try {
				result = requestUrl(urls[0]);
			} catch (IOException ee) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
		}

		/**
		 * Sends a plain GET and, for a 200 status, returns the status message text rather than the
		 * body; other statuses give null, and any exception also gives null, with the stream
		 * closed in finally.
		 */
		private String requestUrl(String myurl) throws IOException {
			InputStream is = null;

			String contentAsString = null;

			try {
				URL url = new URL(myurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				int response = conn.getResponseCode();
				is = conn.getInputStream();

				if (response == 200) {
					contentAsString = conn.getResponseMessage();
				}
			} catch (Exception ee) {
				return null;
			} finally {
				if (is != null) {
					is.close();
				}
			}
			return contentAsString;
		}
    }
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// On the transition path, binding is deferred to the transition listener, because the
		// buttons do not exist until the second scene is entered.
		if(useNewAnimation()){
			animateRemoteOnStart();
		}
		else{
			bindView();
		}
	}	
	
	@Override
	public boolean onBack() {
		// When the superclass has already handled back it returns true; otherwise the end
		// transition back to the first scene plays and false is returned.
		if(super.onBack()){
			return true;
		}
		animateRemoteOnEnd();
		return false;
	}	
	
	@SuppressLint("NewApi")
	private void animateRemoteOnEnd() {
		if(useNewAnimation()){
			Transition transition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.remote_end_transition);
			TransitionManager.go(mInitScene, transition);
		}
	}

	@SuppressLint("NewApi")
	private void animateRemoteOnStart() {
		
		// After a 25 ms delay, the transition to the button scene runs on the main thread's
		// Handler.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Transition transition = TransitionInflater.from(RemoteActivity.this).inflateTransition(R.transition.remote_start_transition);
				transition.addListener(new Transition.TransitionListener(){
					@Override
					public void onTransitionCancel(Transition transition) {
						// End and cancel both reset orientation and bind, so the buttons work even
						// if the transition is interrupted.
						orientation = ORIENTATION_PORTRAIT;
						bindView();
					}

					@Override
					public void onTransitionEnd(Transition transition) {
						orientation = ORIENTATION_PORTRAIT;
						bindView();
						
					}

					@Override
					public void onTransitionPause(Transition transition) {}

					@Override
					public void onTransitionResume(Transition transition) {}

					@Override
					public void onTransitionStart(Transition transition) {}
					});
				TransitionManager.go(mNormalScene, transition);
			}
		}, 25);
	}
	
	/**
	 * The scene and transition classes used here exist only from API 19 (KitKat) on.
	 */
	private boolean useNewAnimation(){
		return !BaseMobileUtils.isPreKitKat();
	}

	@Override
	public boolean onLongClick(View v) {
		// Only the OK button is registered for long clicks; it sends "enter_long" and consumes the
		// event, while any other view returns false so the normal click still applies.
		switch (v.getId())
		{
		case R.id.remote_ok:
			new WebdisTask().execute(RedisConnection.getWebdisURL() + WEBDIS_REMOTE + "enter_long");
			break;

		default:
			return false;
		}
		return true;
	}
}
