/*
 * Audio player screen built on the shared media player activity. It supplies the music layout and
 * adds an artist and album line, album art, and repeat and shuffle toggles; it reports no video
 * stream, no surface and no mute. Playback state lives in mediaPlayerService: the toggles write to
 * it, and the repeat flag is also cached here for isRepeat. Album art is requested from the
 * service only after the art view has been laid out, so the service receives the view's real size.
 */
package com.weldenor.aladdinmobile.activity.nas.music;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaPlayerActivity;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.ThumbnailDownloadState;
import com.weldenor.commoninterface.utils.BaseImageUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

public class MusicPlayerActivity extends SimpleMediaPlayerActivity {
	private static final String TAG = "MusicPlayerActivity";

	/**
	 * Cached copy of the repeat state last set through enableRepeatButton.
	 */
	private boolean repeat;

	private TextView artistAlbumLabel;
	private View repeatShuffleView;
	private ImageView minVolume;
	private ImageView maxVolume;

	private ImageView albumArt;
	private TextView btnRepeat;
	private TextView btnShuffle;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		layoutId = R.layout.music_player;
		super.onCreate(savedInstanceState);
		forceOrientationChangeForActivity = false;
	}

	@Override
	protected void init() {
		super.init();
		// When the screen is reopened from the running service, its repeat setting is kept.
		// Otherwise repeat is switched off and playback starts. fromService is then cleared, so a
		// later call to init starts playback again.
		enableRepeatButton(fromService && mediaPlayerService.isRepeat());
		if (!fromService) {
			mediaPlayerService.startPlay();
		}
		fromService = false;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Only tablets re-inflate the layout, so the resources that match the new configuration
		// are used.
		if (isTabletDevice()) {
			setContentView(R.layout.music_player);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void enableShuffleButton(final boolean active, final boolean updateService) {
		// Passing false for updateService lets a caller refresh the button without writing the
		// value back to the service.
		if (updateService) {
			mediaPlayerService.setShuffle(active);
		}
		BaseUtils.setTextButtonState(this, btnShuffle, active);
		updateTitle();
	}

	protected void enableRepeatButton(final boolean active) {
		repeat = active;
		mediaPlayerService.setRepeat(active);
		BaseUtils.setTextButtonState(this, btnRepeat, active);
	}

	@Override
	public void updateUI() {
		if (isFinishing()) {
			return;
		}

		super.updateUI();

		DirEntry current = getCurrent();
		if (current != null) {
			String artistLabel = current.getArtist();
			String albumLabel = current.getAlbum();
			// Label example: artist A and album B give "A - B", with the album in grey. A blank
			// artist gives only the grey album; the separator appears only when both parts are
			// present.
			artistLabel = BaseTextUtils.isBlank(artistLabel) ? "" : artistLabel;
			albumLabel = BaseTextUtils.isBlank(albumLabel) ? "" : "<font color=\"#333333\">" + albumLabel + "</font>";
			String delim = !artistLabel.isEmpty() && !albumLabel.isEmpty() ? " - " : "";
			artistAlbumLabel.setText(Html.fromHtml(artistLabel + delim + albumLabel));

			// The placeholder icon is shown unless the thumbnail download is DONE and the file
			// decodes to a bitmap.
			if (!current.getThumbnailDownloadState().equals(ThumbnailDownloadState.DONE)) {
				albumArt.setImageResource(R.drawable.ticon_music);
			} else {
				Bitmap bitmap = BaseImageUtils.getBitmap(current.getThumbnailPath());
				if (bitmap != null) {
					albumArt.setImageBitmap(bitmap);
				} else {
					albumArt.setImageResource(R.drawable.ticon_music);
				}
			}
		}

		BaseTextUtils.overrideFontsForDefaultView(this);
	}

	@Override
	protected boolean isCorrectMediaType(final DirEntry entry) {
		return entry.isMusicType();
	}

	@Override
	protected void initViewAdditional() {
		artistAlbumLabel = (TextView) findViewById(R.id.artistAlbum);
		albumArt = (ImageView) findViewById(R.id.albumThumbnail);
		minVolume = (ImageView) findViewById(R.id.minVolume);
		maxVolume = (ImageView) findViewById(R.id.maxVolume);

		repeatShuffleView = (RelativeLayout) findViewById(R.id.repeatShuffleView);

		btnRepeat = (TextView) findViewById(R.id.btnRepeat);
		btnShuffle = (TextView) findViewById(R.id.btnShuffle);
		btnRepeat.setOnClickListener(new RepeatButtonClickListener());
		btnShuffle.setOnClickListener(new ShuffleButtonClickListener());

		playerView = (LinearLayout) findViewById(R.id.player);
	}

	@Override
	public SurfaceHolder getSurfaceHolder() {
		// Audio has no video surface, so no holder is returned.
		return null;
	}

	class ShuffleButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			enableShuffleButton(!mediaPlayerService.isShuffle(), true);
		}

	}

	class RepeatButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			enableRepeatButton(!mediaPlayerService.isRepeat());
		}

	}

	@Override
	public boolean isRepeat() {
		return repeat;
	}

	@Override
	public void setPlayerView() {
		// Volume and repeat/shuffle controls are hidden in both the player and error views. The
		// player view shows the progress bar and both time labels.
		minVolume.setVisibility(View.GONE);
		maxVolume.setVisibility(View.GONE);
		volumeControl.setVisibility(View.GONE);
		repeatShuffleView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		currentDurationLabel.setVisibility(View.VISIBLE);
		remainingDurationLabel.setVisibility(View.VISIBLE);

		super.setPlayerView();
	}

	@Override
	public void setErrorView(boolean unsupported) {
		minVolume.setVisibility(View.GONE);
		maxVolume.setVisibility(View.GONE);
		volumeControl.setVisibility(View.GONE);
		repeatShuffleView.setVisibility(View.GONE);
		// The duration labels become INVISIBLE rather than GONE, so they keep their space in the
		// layout.
		currentDurationLabel.setVisibility(View.INVISIBLE);
		remainingDurationLabel.setVisibility(View.INVISIBLE);

		super.setErrorView(unsupported);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	public boolean hasVideoStream() {
		return false;
	}

	@Override
	public void setMuted(final boolean muted) {
	}

	@Override
	public boolean isMuted() {
		return false;
	}

	@Override
	public void downloadAlbumArt() {
		CrashlyticsLog.d(TAG, "downloadAlbumArt");
		if (!isFinishing()) {
			CrashlyticsLog.d(TAG, "downloadAlbumArt not finishing");
			// The size is read in a global-layout callback, once the view has been measured; read
			// earlier, it could be zero. The listener removes itself, so each call requests the
			// art once, and the service is checked because it may be gone by then.
			albumArt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int width = albumArt.getWidth();
					int height = albumArt.getHeight();
					if (mediaPlayerService != null) {
						mediaPlayerService.downloadAlbumArt(width, height);
					}
					BaseUtils.removeGlobalOnLayoutListener(albumArt, this);
				}
			});
		}
	}
}
