/*
 * Plays a video on a SurfaceView and switches the screen between a playback layout and an error
 * layout, adjusting to orientation. onCreate sets the layout, control ids, padding and colours
 * before the parent onCreate runs. initViewAdditional binds the views and registers the media
 * player service for surface callbacks. Landscape hides the action bar and title and starts the
 * full-screen timer, while portrait shows the title only when full screen is disabled.
 * setErrorView swaps the video surface for an unsupported-video image, and setPlayerView reverses
 * that swap; muting replaces the volume bar and its end icons with a muted icon.
 */
package com.weldenor.aladdinmobile.activity.nas.video;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaPlayerActivity;
import com.weldenor.aladdinmobile.view.ResizingVideoContainer;
import com.weldenor.commoninterface.models.DirEntry;

public class VideoPlayerActivity extends SimpleMediaPlayerActivity {
	private static final String TAG = VideoPlayerActivity.class.getSimpleName();

	protected View volumeView;
	private View controlsView, videoView;
	private View volumeBarView, minVolumeView, maxVolumeView, mutedVolumeView;
	private int controlsPadding;
	private SurfaceView video;
	private int transparentColor, semitransparentColor;
	private ImageView unsupportedVideoView;
	private ResizingVideoContainer videoContainer;
	private boolean isMuted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields are assigned before the parent onCreate call at the end of this method, so
		// they are set when it runs.
		layoutId = R.layout.video_player;
		// Ids of the views treated as player controls: the volume, the control bar, the seek bar
		// and the title.
		controls = new int[] { R.id.volumeView, R.id.controlsView,
				R.id.seekbarView, R.id.title };

		controlsPadding = (int) getResources().getDimension(
				R.dimen.videoplayer_controls_padding);
		transparentColor = Color.TRANSPARENT;
		semitransparentColor = getResources().getColor(
				R.color.grey_semitransparent);

		// The action bar is hidden at creation only when the activity starts in landscape.
		if (isLandscape()) {
			hideActionBar();
		}
		forceOrientationChangeForActivity = true;

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		fullScreenDisabled = false;
		super.init();
	}

	@Override
	protected void onPause() {
		// Playback pauses whenever the activity leaves the foreground; the null check covers the
		// case where no service is set.
		if (mediaPlayerService != null)
			mediaPlayerService.pause();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isLandscape()) {
			hideActionBar();
			if (!isErrorOccured())
				setViewLandscape();
		} else {
			// In portrait the action bar comes back here only when full screen is disabled, as it
			// is after setErrorView.
			if (fullScreenDisabled) 
				showActionBar();
			if (!isErrorOccured())
				setViewPortrait();
		}
	}

	@Override
	protected void turnOnFullScreen() {
		super.turnOnFullScreen();
		if (!isLandscape()) {
			// In portrait the video view's top margin is set to zero while in full screen.
			RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams) videoView
					.getLayoutParams();
			videoViewParams.topMargin = 0;
		}
		progressBar.setVisibility(View.GONE);
	}

	@Override
	protected void turnOffFullScreen() {
		super.turnOffFullScreen();
		if (isLandscape()) {
			if (titleLabel != null && !isErrorOccured()) {
				titleLabel.setVisibility(View.GONE);
			}
		} else {
			showActionBar();
		}

		titleLabel.setVisibility(View.GONE);
		volumeView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void resizeVideoViewIfNeeded() {
		videoContainer.refreshVideoView();
	}

	@Override
	protected void initViewAdditional() {
		volumeView = findViewById(R.id.volumeView);
		volumeBarView = findViewById(R.id.volumeLevel);
		minVolumeView = findViewById(R.id.minVolume);
		maxVolumeView = findViewById(R.id.maxVolume);
		mutedVolumeView = findViewById(R.id.mutedVolume);
		videoView = findViewById(R.id.videoView);
		videoContainer = (ResizingVideoContainer) findViewById(R.id.videoContainer);
		controlsView = findViewById(R.id.controlsView);

		playerView = (RelativeLayout) findViewById(R.id.player);
		video = (SurfaceView) findViewById(R.id.video);
		unsupportedVideoView = (ImageView) findViewById(R.id.unsupportedVideoView);

		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleTap();
			}
		});
		// The video SurfaceView must be bound above before this, because getSurfaceHolder reads
		// it; the service then receives the surface's lifecycle callbacks.
		getSurfaceHolder().addCallback(mediaPlayerService);
	}

	@Override
	public SurfaceView getVideoView() {
		return video;
	}

	@Override
	public void setPlayerView() {
		// Undoes the error layout: it re-enables full screen, restores the black background, the
		// durations and the progress bar, and hides the unsupported image before the parent setup
		// runs.
		fullScreenDisabled = false;
		volumeView.setVisibility(View.GONE);
		videoContainer.setBackgroundColor(getResources().getColor(
				android.R.color.black));
		video.setVisibility(View.VISIBLE);
		currentDurationLabel.setVisibility(View.VISIBLE);
		remainingDurationLabel.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		unsupportedVideoView.setVisibility(View.GONE);
		super.setPlayerView();
		if (isLandscape()) {
			setViewLandscape();
		} else {
			setViewPortrait();
		}
	}

	protected void setViewPortrait() {
		// The title is shown only when full screen is disabled; otherwise its visibility is left
		// as it was.
		if (fullScreenDisabled) {
			titleLabel.setVisibility(View.VISIBLE);
		}
	}

	protected void setViewLandscape() {
		titleLabel.setVisibility(View.GONE);
		startFullScreenTimer();
	}

	@Override
	public void setErrorView(boolean hasImage) {
		// Full screen is disabled first, so that setViewPortrait below makes the title visible.
		fullScreenDisabled = true;
		turnOffFullScreen();
		setViewPortrait();
		videoContainer.setBackgroundColor(transparentColor);
		// INVISIBLE rather than GONE, so the volume view still takes up its space in the layout.
		volumeView.setVisibility(View.INVISIBLE);
		video.setVisibility(View.GONE);
		currentDurationLabel.setVisibility(View.GONE);
		remainingDurationLabel.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		unsupportedVideoView.setVisibility(View.VISIBLE);
		super.setErrorView(hasImage);
	}

	@Override
	public SurfaceHolder getSurfaceHolder() {
		return video.getHolder();
	}

	@Override
	protected boolean isCorrectMediaType(DirEntry entry) {
		return entry.isVideoType();
	}

	@Override
	protected void onFinishActivity() {
		if (mediaPlayerService != null) {
			mediaPlayerService.pause();
		}
		super.onFinishActivity();
	}

	@Override
	public boolean hasVideoStream() {
		// This player always has a video stream.
		return true;
	}

	@Override
	public void updateAfterLoadMedia() {
		super.updateAfterLoadMedia();
	}

	@Override
	public void setMuted(boolean isMuted) {
		this.isMuted = isMuted;

		// Muted shows only the muted icon; unmuted shows the min and max icons and the level bar
		// and hides the muted icon.
		if (isMuted) {
			minVolumeView.setVisibility(View.GONE);
			maxVolumeView.setVisibility(View.GONE);
			volumeBarView.setVisibility(View.GONE);
			mutedVolumeView.setVisibility(View.VISIBLE);
		} else {
			minVolumeView.setVisibility(View.VISIBLE);
			maxVolumeView.setVisibility(View.VISIBLE);
			volumeBarView.setVisibility(View.VISIBLE);
			mutedVolumeView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isMuted() {
		return isMuted;
	}

	@Override
	public void downloadAlbumArt() {
		// doesn't apply
	}

}
