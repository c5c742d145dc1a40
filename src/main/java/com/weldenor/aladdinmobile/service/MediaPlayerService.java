/*
 * Plays a list of DirEntry items through one MediaPlayer for both music and video screens, and
 * mirrors its state to an attached MediaPlayerActivityInterface, a RemoteControlClient, an ongoing
 * notification and the app's music bar. Clients bind through ServiceBinder and must call init
 * first, since it creates the player, the AudioManager and the notification objects; then
 * setPlayList, initMedia and startPlay or play load a track asynchronously, and onPrepared seeks
 * and starts it. Shared flags such as preparing, loadingTrack, errorOccured, playPrev and
 * songPlayedAutomatically decide how completion, errors and next/previous clicks move through the
 * list. Losing audio focus pauses playback and starts a task that retries for focus for up to ten
 * seconds, and a second task checks that a playing video actually produces audio.
 */
package com.weldenor.aladdinmobile.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.BaseActivity;
import com.weldenor.aladdinmobile.activity.nas.SimpleMediaPlayerActivity;
import com.weldenor.aladdinmobile.activity.nas.music.MusicPlayerActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.receiver.MusicIntentReceiver;
import com.weldenor.aladdinmobile.receiver.NotificationIntentReceiver;
import com.weldenor.commoninterface.download.DownloadFileAsyncTask;
import com.weldenor.commoninterface.download.DownloadFileReceiver;
import com.weldenor.commoninterface.http.InternetBoxResponse;
import com.weldenor.commoninterface.http.InternetBoxResponseCallback;
import com.weldenor.commoninterface.interfaces.MediaPlayerActivityInterface;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.KillableRunnable;
import com.weldenor.commoninterface.models.ThumbnailDownloadState;
import com.weldenor.commoninterface.utils.BaseImageUtils;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MediaPlayerService extends Service implements OnCompletionListener, OnErrorListener, SurfaceHolder.Callback, OnPreparedListener, DownloadFileReceiver {

	/**
	 * Delay in milliseconds between audio-check polls; CheckAudioTask reposts itself with it.
	 */
	private static final int CHECK_AUDIO_DELAY = 100;
	private static final int NOTIFICATION_TAG = 53254552;
	private static final boolean IS_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	/**
	 * Passed as the error code to onError when play() throws, so a failed setDataSource or
	 * prepareAsync goes through the same error handling as a player error.
	 */
	private static final int MEDIA_PLAYER_ILLEGAL_STATE = -38;
	/**
	 * Equal to Integer.MIN_VALUE, which is the extra that onPrepared passes when a video has no
	 * usable picture, so that case counts as an unsupported format in onError.
	 */
	private static final int MEDIA_ERROR_UNSUPPORTED = 0x80000000;
	/**
	 * Compared against the onInfo what code; on a video screen it triggers the stalled-video
	 * alert.
	 */
	private static final int MEDIA_INFO_BUFFER_END = 703;
	/**
	 * Milliseconds into a track within which a previous click goes to the previous track; later in
	 * the track it restarts the current one instead.
	 */
	private static final int SONG_BEGIN_TIME = 3000;

	private static final String TAG = "MediaPlayerService";

	private final IBinder mBinder = new ServiceBinder();

	/**
	 * Set to null by stop(); the null checks elsewhere guard against use after release.
	 */
	public MediaPlayer mp;
	/**
	 * Playback order, which shuffle reorders in place; it is the same list object the caller
	 * passed to setPlayList, so the caller sees the reordering too.
	 */
	private List<DirEntry> media;
	/**
	 * Copy of the list as given to setPlayList, used by unshuffle to restore the original order.
	 */
	protected List<DirEntry> mediaNotShuffled;

	protected MediaPlayerActivityInterface mediaPlayerActivity;
	protected AladdinApplication app;
	protected String path;
	protected String id;
	protected String name;
	protected String extension;
	protected String label;
	protected String album;
	protected String artist;
	/**
	 * Track length in milliseconds from the entry; -1 makes getTotalDuration ask the player
	 * instead.
	 */
	protected int duration;

	/**
	 * When true, onPrepared seeks but does not start; it is cleared after each prepare, so only
	 * the first track loaded honours it.
	 */
	private boolean stopPlay;
	/**
	 * Start point used by startMedia; changeProgress reads it as a percentage of the track, and
	 * onPrepared resets it to 0 so following tracks start from the beginning.
	 */
	private int startPosition;
	private int currentIndex;

	protected Handler handler = new Handler();
	/**
	 * Fraction of the track that forward and backward jump by.
	 */
	private double BACK_FWD_PERCENT = 0.02;

	private AudioManager audioManager;
	private int volumeBeforeMute;
	private int maxVolume;

	private boolean isRepeat;
	private boolean isShuffle;
	private boolean isDLNA;

	/**
	 * Set by setPlayList; makes the next initMedia mark audio as already checked and skip
	 * updateAfterLoadMedia.
	 */
	private boolean resumed;
	private boolean errorOccured;
	/**
	 * Set when an error hits a track that was not started by the user, so onCompletion keeps
	 * playPrev and skips in the same direction.
	 */
	private boolean errorInAutomaticPlay;
	private boolean audioChecked;
	/**
	 * True for track changes without a visible player screen (background or lock screen); onError
	 * then skips the error UI.
	 */
	private boolean songPlayedAutomatically;
	private boolean playPrev;
	/**
	 * Cleared by reset; surfaceCreated starts playback only while it is false.
	 */
	private boolean playerStarted;
	/**
	 * Guards handlePrevNext against starting a second track change while one is still loading.
	 */
	private boolean loadingTrack;
	/**
	 * True between prepareAsync and onPrepared; start() does nothing while it is set.
	 */
	private boolean preparing;

	private UpdateProgressTask updateProgressTask = new UpdateProgressTask();

	private AudioFocusListener audioFocusListener;
	private boolean gotAudioFocus;

	private SettingsContentObserver settingsContentObserver;
	private ComponentName mMediaButtonReceiverComponent;
	private RemoteControlClient mRemoteControlClient = null;


	private DownloadFileAsyncTask downloadFileTask;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private RemoteViews notificationViews;
	private Bitmap albumThumbnail;

	private CheckAudioTask checkAudioTask = new CheckAudioTask();
	private RequestAudioFocusTask requestAudioFocusTask = new RequestAudioFocusTask();
	private boolean videoDisplayedWithInterruptionsShow;

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		CrashlyticsLog.d(TAG,"MediaPlayerService destroyed");
		// Kill the posted tasks first so none of them runs against the player after stop()
		// releases it.
		checkAudioTask.kill();
		requestAudioFocusTask.kill();
		pause();
		stop();
		updateMusicBar();
		audioManager.abandonAudioFocus(audioFocusListener);
		super.onDestroy();
	}

	public MediaPlayerService() {
	}

	public void init(AladdinApplication app) {
		this.app = app;

		gotAudioFocus = false;
		audioFocusListener = new AudioFocusListener();
		// audioManager is still null here, so the observer starts with previousVolume 0 and its
		// first volume-related change is reported to the screen.
		settingsContentObserver = new SettingsContentObserver(new Handler());
		app.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);

		prepareNotification();

		mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		// Only video screens react to info events; music playback just logs them.
		mp.setOnInfoListener(new OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				CrashlyticsLog.w(TAG, "onInfo: what="+what+" extra="+extra);
				if (!isMusicActivity()) {
					if (what == MEDIA_INFO_BUFFER_END) {
						CrashlyticsLog.d(TAG, "Internet connection too slow.");
						videoDisplayedWithInterruptions();
					} else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
						CrashlyticsLog.d(TAG, "The video is too complex for the decoder: it can't decode frames fast enough.");
					}
				}
				return false;
			}
		});
		// Reports every buffering value below 100 and only the first 100 after a lower value; for
		// updates 40, 100, 100 the screen gets 40 and 100 once, and a later drop below 100 re-arms
		// the report.
		mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			private boolean complete;

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (percent < 100 || !complete) {
					complete = (percent == 100);
					CrashlyticsLog.d(TAG, "onBufferingUpdate: " + percent+"%");
					if (mediaPlayerActivity != null){
						mediaPlayerActivity.setDownloadProgress(percent);
					}
				}
			}
		});


		audioManager = (AudioManager) app.getSystemService(AUDIO_SERVICE);
		volumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
		// Ties the player to the music stream so the volume methods and the mute flag, which all
		// use STREAM_MUSIC, apply to it.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Registers the media-button receiver on every call but creates the RemoteControlClient only
	 * once; its playback state is set here only at creation, and start and pause keep it current
	 * afterwards.
	 */
	private void setUpRemoteControlClient() {
		audioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

		if (mRemoteControlClient == null) {
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
			mRemoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
			audioManager.registerRemoteControlClient(mRemoteControlClient);
			if (isPlaying()){
				mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			} else {
				mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
		mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
		// Passing true to editMetadata clears the previous track's metadata, so each call replaces
		// artist, album and title; current() must not be null here.
		RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata( true );
		editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, current().getArtist());
		editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, current().getAlbum());
		editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, current().getName());
		editor.apply();
		CrashlyticsLog.i("RemoteControl", "Remote control set up");
	}

	/**
	 * Unlike the five-argument overload, leaves resumed false so the next initMedia runs the audio
	 * check and calls updateAfterLoadMedia.
	 */
	public void setPlayList(SimpleMediaPlayerActivity simpleMediaPlayerActivity, List<DirEntry> media, int currentIndex) {
		setPlayList(simpleMediaPlayerActivity, media, currentIndex, 0, false);
		resumed = false;
	}

	public void setPlayList(MediaPlayerActivityInterface mediaPlayerActivity, List<DirEntry> media, int currentIndex, int startTime, boolean stopPlay) {
		// reset() returns the player to idle, which setDataSource in play() requires.
		reset();
		this.mediaPlayerActivity = mediaPlayerActivity;
		this.media = media;
		this.mediaNotShuffled = new ArrayList<DirEntry>(media);

		this.currentIndex = currentIndex;
		this.startPosition = startTime;
		this.stopPlay = stopPlay;
		this.resumed = true;
	}

	/**
	 * Posting with zero delay runs play() on a later pass of the handler's message loop instead of
	 * inside the caller; the loading dialog is shown at once.
	 */
	public void startPlay(){
		setLoadingTrack(true);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				play();
			}
		};
		handler.postDelayed(r, 0);
	}

	/**
	 * Expects the player idle and path set by initMedia; the result arrives later through
	 * onPrepared or onError.
	 */
	public synchronized void play() {
		try {
			CrashlyticsLog.d(TAG, "Start preparing");
			playerStarted = true;
			preparing = true;
			mp.setDataSource(path);
			mp.prepareAsync();
			mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					CrashlyticsLog.d("ResizingVideoContainer", "video size change to: "+width+" x "+height);
					if (mediaPlayerActivity != null) {
						mediaPlayerActivity.resizeVideoViewIfNeeded();
					}
				}
			});
		} catch (Exception e) {
			CrashlyticsLog.d(TAG, "Exception in play() path: "+path+", msg: "+e.getMessage());
			onError(mp, MEDIA_PLAYER_ILLEGAL_STATE, 0);
		}
	}

	/**
	 * Also runs after onError returns false, as MediaPlayer then calls the completion listener,
	 * which is why errorOccured is checked throughout.
	 */
	@Override
	public synchronized void onCompletion(MediaPlayer arg0) {
		if (!errorOccured){
			setLoadingTrack(true);
		}
		if (preparing) {
			CrashlyticsLog.d(TAG, "Preparing unfinished");
			mp.reset();
			preparing = false;
		}
		// playPrev survives only when an automatic play failed, so skipping over a broken track
		// keeps the direction the user was moving in; otherwise the next track follows.
		if (!errorInAutomaticPlay) {
			playPrev = false;
		}
		songPlayedAutomatically = false;
		errorInAutomaticPlay = false;
		pause();
		if (playerStarted && !errorOccured){
			if (isRepeat) {
				// Starting a completed player restarts the same track from the beginning.
				start();
			} else {
				CrashlyticsLog.d(TAG, "onCompletion");
				if (isMusicActivity()) {
					songPlayedAutomatically = true;
					// Returns before clearing the loading flag because play() is pending and
					// startMedia or onError clears it.
					newTrack(!playPrev);
					return;
				} else {
					CrashlyticsLog.d(TAG, "seek to start");
					// Video screens do not advance: they rewind and stay paused with the progress
					// display refreshed.
					mp.seekTo(0);
					startUpdateProgress();
				}
			}
		} else {
			updateMusicBar();
		}
		if (!errorOccured){
			setLoadingTrack(false);
		}
	}

	/**
	 * The order matters: the cache cancel and album-art cleanup still see the old path and current
	 * entry, and only after that do next or previous move the index and initMedia load the new
	 * fields.
	 */
	private void newTrack(boolean next) {
		try {
			reset();
			sendCancelCacheRequest();
			cleanupAlbumArtDownload();
			if (next) {
				next();
			} else {
				previous();
			}
			if (mediaPlayerActivity != null) {
				mediaPlayerActivity.setCurrentIndex(currentIndex);
			}
			initMedia();
			play();
		} catch (URISyntaxException e) {
			CrashlyticsLog.d(TAG, "Exception: " + e.getMessage());
			setLoadingTrack(false);
		}
	}

	/**
	 * True when no screen is attached (background playback) or the attached screen has no video
	 * stream.
	 */
	public boolean isMusicActivity() {
		return mediaPlayerActivity == null || !mediaPlayerActivity.hasVideoStream();
	}

	/**
	 * For video, a prepared stream with a zero width or height counts as having no picture.
	 */
	public boolean vidoeStreamOk() {
		return isMusicActivity() || (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0);
	}

	public boolean audioStreamOk() {
		// Asks whether any music is active on the device, not only this player.
		return audioManager.isMusicActive();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		CrashlyticsLog.d(TAG, "onPrepared");
		preparing = false;
		if (vidoeStreamOk()) {
			CrashlyticsLog.d(TAG, "onPrepared: Media start");
			startMedia();
		} else {
			// Integer.MIN_VALUE matches MEDIA_ERROR_UNSUPPORTED, so a missing picture is shown as
			// an unsupported format.
			onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE);
		}
		stopPlay = false;
		startPosition = 0;
	}

	private void startMedia() {
		if (mediaPlayerActivity != null){
			mediaPlayerActivity.resizeVideoViewIfNeeded();
		}
		// Seeks before starting so playback begins at the saved point; startPosition is a
		// percentage, e.g. 25 of a 180000 ms track seeks to 45000 ms.
		if (startPosition > 0) {
			changeProgress(startPosition);
		}
		if (!stopPlay) {
			start();
		}

		if (mediaPlayerActivity != null){
			mediaPlayerActivity.startFullScreenTimer();
		} else {
			updateMusicBar();
		}
		setLoadingTrack(false);
	}

	/**
	 * sendEvent lets pauseAndCancelNotification toggle without broadcasting MEDIA_PLAY_PAUSE.
	 */
	public void onPlayClick(boolean sendEvent) {
		if (isPlaying()) {
			pause();
		} else {
			start();
		}
		if (sendEvent) {
			AladdinEventBus.send(EventConstants.MEDIA_PLAY_PAUSE);
		}
	}



	private void requestAudioFocus() {
		// Requests focus only when not held; AudioFocusListener clears and sets gotAudioFocus as
		// focus changes.
		if (!gotAudioFocus) {
			int req = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (req == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				CrashlyticsLog.d("RemoteControl", "Audiofocus granted");
				gotAudioFocus = true;
			} else {
				CrashlyticsLog.e("RemoteControl", "Audiofocus not granted");
			}
		}
	}

	/**
	 * Does nothing while preparing or when focus is refused, so a caller cannot assume playback
	 * began.
	 */
	public void start() {
		if (!preparing) {
			CrashlyticsLog.d(TAG, "start() called");
			requestAudioFocus();
			if (gotAudioFocus) {
				// Stops any pending focus retry so it cannot start playback a second time.
				requestAudioFocusTask.kill();
				mp.start();
				if (needAudioCheck()) {
					checkAudioTask.resetAndRun(handler, CHECK_AUDIO_DELAY);
				}
				startUpdateProgress();
				if (mediaPlayerActivity != null){
					mediaPlayerActivity.setPlayPauseControl(false);
				}
				if (mRemoteControlClient != null){
					mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				}
				updateNotification();
			}
		} else {
			CrashlyticsLog.d(TAG, "start() not called - preparing");
		}
	}

	public void setMute(boolean mute) {
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
		if (mediaPlayerActivity != null){
			mediaPlayerActivity.setMuted(mute);
		}
		// Unmuting restores volumeBeforeMute, which SettingsContentObserver tracks while the
		// screen is not muted.
		if (!mute) {
			setVolume(volumeBeforeMute);
		}
	}

	public void onNextClick() {
		CrashlyticsLog.d(TAG, "onNextClick");
		handlePrevNext(true);
	}

	public void onPrevClick() {
		CrashlyticsLog.d(TAG, "onPrevClick");
		handlePrevNext(false);
	}

	/**
	 * Synchronized with play and onCompletion so a click cannot interleave with a track change.
	 */
	private synchronized void handlePrevNext(boolean next) {
		if (mp == null) {
			CrashlyticsLog.d(TAG, "MediaPlayer destroyed");
		} else if (loadingTrack){
			CrashlyticsLog.d(TAG, "loadingTrack");
		} else {
			setLoadingTrack(true);
			// Without a screen, or from the lock screen, an error on the new track is skipped
			// silently instead of showing the error view.
			songPlayedAutomatically = mediaPlayerActivity == null || mediaPlayerActivity.isLockscreen();
			// Read before any reset, because the position decides below between changing track and
			// restarting.
			int position = mp.getCurrentPosition();
			if (preparing) {
				CrashlyticsLog.d(TAG, "Preparing unfinished");
				mp.reset();
				preparing = false;
			}
			pause();
			// After an error the player was reset and cannot seek.
			if (!errorOccured){
				CrashlyticsLog.d(TAG, "seek to start");
				mp.seekTo(0);
			}
			// An error always changes track; a one-item list never does; next always changes;
			// previous changes only within the first 3000 ms. For example previous at 2500 ms goes
			// back one track, at 5000 ms it restarts the current one.
			if (errorOccured || (media.size() != 1 && (next || position <= SONG_BEGIN_TIME))) {
				CrashlyticsLog.d(TAG, "change media");
				if (mediaPlayerActivity != null && errorOccured){
					mediaPlayerActivity.setPlayerView();
				}
				newTrack(next);
				AladdinEventBus.send(EventConstants.MEDIA_PLAY_PAUSE);
			} else {
				CrashlyticsLog.d(TAG, "repeat media");
				start();
				AladdinEventBus.send(EventConstants.MEDIA_PLAY_PAUSE);
				setLoadingTrack(false);
			}
		}
	}

	/**
	 * media must not be empty, as the modulo divides by its size; from the last index of five, (4
	 * + 1) % 5 wraps to 0.
	 */
	private void next() {
		playPrev = false;
		currentIndex = (currentIndex + 1) % media.size();
	}

	/**
	 * Adding the size keeps the result non-negative: from index 0 of five, (0 - 1 + 5) % 5 gives
	 * 4.
	 */
	private void previous() {
		playPrev = true;
		int s = media.size();
		currentIndex = (currentIndex - 1 + s) % s;
	}

	public void forward() {
		changeProgressByPercent(BACK_FWD_PERCENT);
	}

	public void backward() {
		changeProgressByPercent(-BACK_FWD_PERCENT);
	}

	/**
	 * Progress updates stop during the seek and resume after it. With a 200000 ms track at 10000
	 * ms, backward moves to 10000 - 4000 = 6000 ms; results are clamped to 0 and the total.
	 */
	private void changeProgressByPercent(double percent) {
		stopUpdateProgress();

		int currentPosition = mp.getCurrentPosition();
		int totalDuration = getTotalDuration();

		currentPosition += (int) (totalDuration * percent);
		currentPosition = Math.max(0, currentPosition);
		currentPosition = Math.min(currentPosition, totalDuration);

		mp.seekTo(currentPosition);
		startUpdateProgress();
	}

	/**
	 * Keeps the playing item selected by finding its new position; indexOf uses equals, so with
	 * duplicates the first match wins.
	 */
	private void shuffle() {
		DirEntry current = current();
		Collections.shuffle(media);
		currentIndex = media.indexOf(current);
	}

	/**
	 * Refills the same list object rather than replacing it, so references to media stay valid.
	 */
	private void unshuffle() {
		DirEntry current = current();
		media.clear();
		for (DirEntry e : mediaNotShuffled) {
			media.add(e);
		}
		currentIndex = media.indexOf(current);
	}

	/**
	 * Updates the screen, remote control and notification even when nothing was playing, so the
	 * controls show paused after any call.
	 */
	public void pause() {
		stopUpdateProgress();
		if (isPlaying()) {
			mp.pause();
		}
		if (mediaPlayerActivity != null){
			mediaPlayerActivity.setPlayPauseControl(true);
		}
		if (mRemoteControlClient != null){
			mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
		updateNotification();
	}

	/**
	 * Clears playerStarted and errorOccured so the next play() and surface creation start fresh;
	 * the player must not have been released by stop().
	 */
	public void reset() {
		pause();
		mp.reset();
		playerStarted = false;
		errorOccured = false;
		closeNotifications();
		updateMusicBar();
	}

	/**
	 * Releases the player for good: stop() may throw in the idle or error state, which is caught
	 * so release still runs, and finally sets mp to null even if release fails. Methods that use
	 * mp directly, such as reset and changeProgress, must not be called afterwards.
	 */
	public void stop() {
		if (mp != null) {
			try {
				try {
					mp.stop();
				} catch (IllegalStateException e) {
					CrashlyticsLog.d(TAG, "stop() in invalid state: " + e.getMessage());
				}
				mp.release();
			} finally {
				mp = null;
			}
			sendCancelCacheRequest();
		}
		closeNotifications();
		// Undoes the registration made in init.
		app.getContentResolver().unregisterContentObserver(settingsContentObserver);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public DirEntry current() {
		// Returns null when there is no list or the index lies past its end.
		return media != null && media.size() > currentIndex ? media.get(currentIndex) : null;
	}

	public List<DirEntry> getMedia() {
		return media;
	}

	/**
	 * current() must not be null, as every field below is read from it. Pending audio tasks from
	 * the previous track are killed before the new one starts.
	 */
	public void initMedia() throws URISyntaxException {
		DirEntry e = current();
		id = e.getId();
		name = e.getName();
		extension = e.getExtension();
		label = e.getLabel();
		artist = e.getArtist();
		album = e.getAlbum();
		duration = e.getDurationMs();

		path = e.getDownloadPath();

		checkAudioTask.kill();
		requestAudioFocusTask.kill();

		// A resumed list skips the audio check and the stalled-video alert reset.
		if (!resumed) {
			audioChecked = false;
			videoDisplayedWithInterruptionsShow = false;
			if (mediaPlayerActivity != null) {
				mediaPlayerActivity.updateAfterLoadMedia();
			}
		} else {
			audioChecked = true;
		}
		resumed = false;
		updateNotification();

		setMute(false);
		setUpRemoteControlClient();
		if (isMusicActivity()) {
			if (mediaPlayerActivity != null) {
				mediaPlayerActivity.downloadAlbumArt();
			} else {
				downloadAlbumArt(null, null);
			}
		}
		CrashlyticsLog.d(TAG, "Media "+name+" url="+path+" initialized");
	}

	/**
	 * Resets the player first, so any later use needs a fresh setDataSource. Returning true stops
	 * MediaPlayer from calling onCompletion; returning false lets onCompletion run.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.reset();

		// A second error while one is already shown only clears the loading dialog.
		if (errorOccured){
			setLoadingTrack(false);
		} else {
			if (!songPlayedAutomatically  && mediaPlayerActivity != null) {
				errorOccured = true;
				String errorInfo = "onError: what="+what+" extra="+extra;
				CrashlyticsLog.w(TAG, errorInfo);

				boolean formatNotSupported = false;
				// Unlike current(), this assumes currentIndex is inside the list.
				DirEntry entry = media.get(currentIndex);
				boolean possibleToQlick = entry != null && BaseUtils.canDisplayFile(this, entry.getExtension(), false) && BaseUtils.checkSDCard();
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						CrashlyticsLog.d(TAG, "MEDIA_ERROR_UNKNOWN");
						if (extra == MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED){
							CrashlyticsLog.w(TAG, "Media unsupported");
							formatNotSupported = true;
						} else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT){
							CrashlyticsLog.w(TAG, "MediaPlayer time out");
							errorOccured = false;
							setLoadingTrack(false);
							return true;
						}
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						CrashlyticsLog.d(TAG, "MEDIA_ERROR_SERVER_DIED");
						break;
					case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
						CrashlyticsLog.d(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
						// When the file can be displayed and the SD card check passes, the screen
						// handles it and the error view is skipped.
						if (possibleToQlick){
							mediaPlayerActivity.onProgressivePlaybackError();
							setLoadingTrack(false);
							return true;
						}
						break;
				}

				mediaPlayerActivity.setErrorView(formatNotSupported);
				// For unsupported formats the screen may open the file in another app; the loading
				// dialog stays up only when that launch succeeds.
				if(!formatNotSupported || !mediaPlayerActivity.runFileInExternalApp(Uri.parse(path), extension, false)){
					setLoadingTrack(false);
				}
				return false;
			} else {
				// Automatic plays clear errorOccured, so the onCompletion that follows sees
				// playerStarted true and moves on to the following track.
				errorOccured = false;
				errorInAutomaticPlay = true;
				setLoadingTrack(false);
			}
		}
		return false;
	}

	public int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(int volume) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	public boolean isRepeat() {
		return isRepeat;
	}

	public void setRepeat(boolean isRepeat) {
		this.isRepeat = isRepeat;
	}

	public boolean isShuffle() {
		return isShuffle;
	}

	/**
	 * Reorders only a non-empty list, then tells the screen where the playing item now sits.
	 */
	public void setShuffle(boolean isShuffle) {
		this.isShuffle = isShuffle;
		if ( media != null && !media.isEmpty()){
			if (isShuffle) {
				shuffle();
			} else {
				unshuffle();
			}
			if (mediaPlayerActivity != null) {
				mediaPlayerActivity.setCurrentIndex(currentIndex);
			}
		}
	}

	public boolean isDLNA() {
		return isDLNA;
	}

	public void setDLNA(boolean isDLNA) {
		this.isDLNA = isDLNA;
	}

	/**
	 * progress is a percentage from 0 to 100.
	 */
	public void changeProgress(int progress) {
		stopUpdateProgress();

		int totalDuration = getTotalDuration();
		int currentPosition = progressToTimer(progress, totalDuration);
		mp.seekTo(currentPosition);
		startUpdateProgress();
	}

	private int progressToTimer(int progress, int totalDuration) {
		// For progress 25 and a 180000 ms track this gives 45000 ms.
		return (int) Math.round(totalDuration * (progress / 100.00));
	}

	public void stopUpdateProgress() {
		updateProgressTask.kill();
	}

	public void startUpdateProgress() {
		updateProgressTask.resetAndRun(handler);
	}

	private int getTotalDuration() {
		return duration != -1 ? duration : mp.getDuration();
	}

	/**
	 * Only video that has a picture, focus and is playing needs the check, and only once per track
	 * until audioChecked is cleared by initMedia.
	 */
	private boolean needAudioCheck() {
		return !audioChecked && !isMusicActivity() && vidoeStreamOk() && gotAudioFocus && isPlaying();
	}

	/**
	 * Integer division in long arithmetic truncates: 45999 of 180000 ms gives 25. A total of 0 or
	 * less gives 0.
	 */
	private int getProgressPercentage(long currentDuration, long totalDuration) {

		return totalDuration > 0 ? (int) Math.round(100l * (long) currentDuration / totalDuration ) : 0;
	}

	/**
	 * Needs an attached screen; with no holder the display is left unchanged.
	 */
	public void updateSurface() {
		SurfaceHolder holder = mediaPlayerActivity.getSurfaceHolder();

		if (holder != null) {
			mp.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		CrashlyticsLog.d(TAG, "Surface changed");
	}

	/**
	 * Video playback begins once the surface exists, unless the player already started.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		CrashlyticsLog.d(TAG, "Surface created");
		if (mediaPlayerActivity != null) {
			if (mp != null){
				mp.setDisplay(mediaPlayerActivity.getSurfaceHolder());
			}
			if (!playerStarted){
				startPlay();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		CrashlyticsLog.d(TAG, "Surface destroyed");
		// Detaches the display so the player stops drawing to a surface that no longer exists.
		if (mp != null) {
			mp.setDisplay(null);
		}
	}

	public boolean isTrackLoaded(){
		return mp != null && current() != null;
	}

	public boolean isPlaying() {
		return mp != null && mp.isPlaying();
	}

	public boolean isErrorOccured() {
		return errorOccured;
	}

	public void setErrorOccured(boolean errorOccured) {
		this.errorOccured = errorOccured;
	}

	public MediaPlayerActivityInterface getMediaPlayerActivity() {
		return mediaPlayerActivity;
	}

	public void setMediaPlayerActivity(SimpleMediaPlayerActivity mediaPlayerActivity) {
		this.mediaPlayerActivity = mediaPlayerActivity;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the app's task is removed, the application is asked to stop this service.
		super.onTaskRemoved(rootIntent);
		if (app != null){
			app.stopMediaPlayerService();
		}
	}


	/**
	 * Treats every kind of focus loss the same way; a retry starts only when something was
	 * playing, and init must run before it to open the ten-second window.
	 */
	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS:
					gotAudioFocus = false;
					CrashlyticsLog.i("RemoteControl", "Lost audiofocus");
					if (isPlaying()) {
						pause();
						updateMusicBar();
						requestAudioFocusTask.init();
						requestAudioFocusTask.resetAndRun(handler, 500);
					}
					break;

				case AudioManager.AUDIOFOCUS_GAIN:
					gotAudioFocus = true;
					CrashlyticsLog.i("RemoteControl", "Gained audiofocus");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reports progress to the screen and reposts itself every 100 ms while playing, so it stops on
	 * its own after a pause.
	 */
	private class UpdateProgressTask extends KillableRunnable  {

		@Override
		protected void doWork() {
			if (mp != null){
				int totalDuration = getTotalDuration();
				int currentDuration = mp.getCurrentPosition();
				int progress = getProgressPercentage(currentDuration, totalDuration);

				if (mediaPlayerActivity != null){
					mediaPlayerActivity.updateProgress(progress, currentDuration, totalDuration);
				}

				if (isPlaying()) {
					handler.postDelayed(this, 100);
				}
			}
		}
	};

	/**
	 * Retries for focus every 500 ms while paused, without asking while other music is playing; on
	 * success it restarts playback, and after 10000 ms from init it gives up with reset(). init
	 * must have run, or startTime is null.
	 */
	class RequestAudioFocusTask extends KillableRunnable {

		private Date startTime;

		@Override
		protected void doWork() {
			if (!isPlaying()){
				CrashlyticsLog.d(TAG, "RequestAudioFocusTask: try to request audio focus");
				if (!audioManager.isMusicActive()){
					requestAudioFocus();
				}
				if (gotAudioFocus){
					CrashlyticsLog.d(TAG, "RequestAudioFocusTask: gotAudioFocus");
					int volume = getVolume();
					mp.setVolume(volume, volume);
					start();
					updateMusicBar();
				} else {
					Date now = new Date();
					if (now.getTime() - startTime.getTime() < 10000){
						handler.postDelayed(this, 500);
					} else {
						CrashlyticsLog.d(TAG, "RequestAudioFocusTask: timeout");
						reset();
					}
				}
			}
		}

		public void init() {
			startTime = new Date();
		}
	};

	/**
	 * Polls every 100 ms until the position passes 0, then checks that music is audible; silence
	 * pauses playback and shows the unsupported-audio dialog. audioChecked is set after either
	 * outcome.
	 */
	private class CheckAudioTask extends KillableRunnable {

		@Override
		protected void doWork() {
			if (mp != null) {
				CrashlyticsLog.d(TAG, "Audio check: "+mp.getCurrentPosition());
				if (needAudioCheck()) {
					if (mp.getCurrentPosition() > 0) {
						if (!audioStreamOk()) {
							CrashlyticsLog.d(TAG, "Audio not supported");
							pause();
							if (mediaPlayerActivity != null) {
								mediaPlayerActivity.showAudioNotSupportedDialog(path, extension);
							}
						} else {
							setMute(false);
						}
						audioChecked = true;
					} else {
						handler.postDelayed(checkAudioTask, CHECK_AUDIO_DELAY);
					}
				}
			}
		}
	}

	public class ServiceBinder extends Binder {

		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	/**
	 * Registered on all system settings, so onChange also fires for changes that are not volume;
	 * the delta test passes only real volume changes to the screen.
	 */
	public class SettingsContentObserver extends ContentObserver {
		int previousVolume;

		public SettingsContentObserver(Handler handler) {
			super(handler);
			if (audioManager != null){
				previousVolume = getVolume();
			}
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			int volume = getVolume();
			// While muted the stream reports a muted level, so volumeBeforeMute is kept unchanged
			// for setMute to restore.
			if (mediaPlayerActivity != null && !mediaPlayerActivity.isMuted()) {
				volumeBeforeMute = volume;
			}
			int delta = previousVolume - volume;

			if(delta != 0)
			{
				updateVolumeControlState(volume);
			}
		}

		private void updateVolumeControlState(int currentVolume) {
			previousVolume = currentVolume;
			if (mediaPlayerActivity != null){
				mediaPlayerActivity.setVolume(currentVolume);
			}
		}
	}

	/**
	 * All pending intents share request code 0 but differ in action or target, so
	 * FLAG_UPDATE_CURRENT keeps them apart. The notification is ongoing, so the user cannot swipe
	 * it away.
	 */
	private void prepareNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationViews = new RemoteViews(getPackageName(), R.layout.music_notification);

		Intent i = new Intent(this, NotificationIntentReceiver.class);
		i.setAction("com.weldenor.aladdinmobile.NEXT");
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationViews.setOnClickPendingIntent(R.id.notification_next, pi);

		i = new Intent(this, NotificationIntentReceiver.class);
		i.setAction("com.weldenor.aladdinmobile.PREV");
		pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationViews.setOnClickPendingIntent(R.id.notification_prev, pi);

		i = new Intent(this, NotificationIntentReceiver.class);
		i.setAction("com.weldenor.aladdinmobile.PAUSE_PLAY");
		pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationViews.setOnClickPendingIntent(R.id.notification_play_pause, pi);

		i = new Intent(this, NotificationIntentReceiver.class);
		i.setAction("com.weldenor.aladdinmobile.CLOSE");
		pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationViews.setOnClickPendingIntent(R.id.notification_close, pi);

		i = new Intent(this, MusicPlayerActivity.class);
		i.putExtra("fromMusicBar", true);
		pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationViews.setOnClickPendingIntent(R.id.notification_cover, pi);

		if (IS_LOLLIPOP){
			notificationViews.setImageViewResource(R.id.notification_prev, R.drawable.cntrl_prev);
			notificationViews.setImageViewResource(R.id.notification_next, R.drawable.cntrl_next);
			notificationViews.setImageViewResource(R.id.notification_close, android.R.drawable.ic_menu_close_clear_cancel);
			notificationViews.setTextColor(R.id.notification_title, getResources().getColor(R.color.black));
		}

		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.notif_icon);
		notificationBuilder.setContent(notificationViews);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
	}

	private void closeNotifications() {
		CrashlyticsLog.d("NoticationsCrash", "closeNotifications");
		notificationManager.cancel(NOTIFICATION_TAG);
	}

	private void updateNotification() {
		DirEntry entry = current();
		// Video screens and an empty list have no notification.
		if (!isMusicActivity() || entry == null) {
			closeNotifications();
		} else {
			// With an artist the title reads "Artist - Name"; without one it is just the name.
			String name = "";
			if (entry.getArtist() != null){
				name = entry.getArtist()+ " - ";
			}
			notificationViews.setTextViewText(R.id.notification_title, name + entry.getName());
			// The cover is shown only after a download finished and the bitmap was decoded;
			// otherwise the default music icon.
			if (entry.getThumbnailDownloadState().equals(ThumbnailDownloadState.DONE) && albumThumbnail != null) {
				notificationViews.setImageViewBitmap(R.id.notification_cover, albumThumbnail);
			} else {
				notificationViews.setImageViewResource(R.id.notification_cover, R.drawable.ticon_music);
			}
			if (isPlaying()) {
				notificationViews.setImageViewResource(R.id.notification_play_pause, IS_LOLLIPOP ? R.drawable.cntrl_pause : R.drawable.cntrl_lockscr_pause);
			} else {
				notificationViews.setImageViewResource(R.id.notification_play_pause, IS_LOLLIPOP ? R.drawable.cntrl_play : R.drawable.cntrl_lockscr_play);
			}
			notificationManager.notify(NOTIFICATION_TAG, notificationBuilder.getNotification());
		}
	}

	/**
	 * Only background music playback updates the bar; a current context that is not a BaseActivity
	 * is ignored through the caught ClassCastException.
	 */
	private void updateMusicBar() {
		try {
			if (isMusicActivity() && mediaPlayerActivity == null) {
				app.setMusicBarVisibility((BaseActivity) app.getCurrentContext());
			}
		} catch (ClassCastException e) {
		}
	}

	/**
	 * With a screen attached it only pauses; without one the whole service is stopped. Listeners
	 * are told the state changed in both cases.
	 */
	public void pauseAndCancelNotification() {
		if (mediaPlayerActivity != null){
			if (isPlaying()){
				onPlayClick(false);
			}
		} else {
			app.stopMediaPlayerService();
		}
		closeNotifications();
		AladdinEventBus.send(EventConstants.UPDATE_MEDIA_PLAYER_STATE);
	}

	/**
	 * Shows the stall alert once per track, and not for a local tunnel. Only video screens call
	 * it, and they always have mediaPlayerActivity set.
	 */
	private void videoDisplayedWithInterruptions() {
		if (!videoDisplayedWithInterruptionsShow
				&& !app.getAladdinController().getRemoteNASController().isLocalTunnelType()) {
			videoDisplayedWithInterruptionsShow = true;
			pause();
			mediaPlayerActivity.showAlertDialog(R.string.VideoStalled);
		}
	}

	public int getVideoWidth(){
		return mp.getVideoWidth();
	}
	public int getVideoHeight(){
		return mp.getVideoHeight();
	}

	public String getPath() {
		return path;
	}

	/**
	 * Uses the current path, so it must run before initMedia replaces it.
	 */
	private void sendCancelCacheRequest() {
		app.getAladdinController().getRemoteNASController().getRestClient().cancelCache(new InternetBoxResponseCallback(app) {
			@Override
			public boolean isResponseOk(InternetBoxResponse serverResponse) {
				return serverResponse.isOk();
			}

			@Override
			protected void prepareResult(InternetBoxResponse serverResponse) throws Exception {
				// nothing
			}

			@Override
			protected void sendResult() throws Exception {
				CrashlyticsLog.d(TAG, "Cancel cache request success");
			}

			@Override
			protected void handleError() {
				CrashlyticsLog.e(TAG, "Canceling cache error");
			}
		}, path);
	}

	/**
	 * Results arrive through the DownloadFileReceiver callbacks of this service; the background
	 * path passes null sizes.
	 */
	public void downloadAlbumArt(Integer width, Integer height) {
		String dir = app.getAladdinController().getRemoteNASController().generateTempDirectory();
		downloadFileTask = BaseUtils.addThumbnailDownload(current(), this, dir, width, height, false);
	}

	/**
	 * Works on current(), so callers must run it before changing currentIndex.
	 */
	public void cleanupAlbumArtDownload() {
		albumThumbnail = null;
		if (downloadFileTask != null) {
			downloadFileTask.cancel(true);
			downloadFileTask = null;
		}
		DirEntry dirEntry = current();
		if (dirEntry != null) {
			dirEntry.cleanupThumbnail();
		}
	}

	@Override
	public void onStartDownload(int fileLength) {

	}

	@Override
	public void onCancelled(DownloadFileAsyncTask downloadFileAsynkTask) {
		cleanupAlbumArtDownload();
	}

	/**
	 * Applies the file to whatever entry is current; an empty or missing file leads to cleanup
	 * instead. The bitmap is shrunk to the music thumbnail size before the screen and notification
	 * use it.
	 */
	@Override
	public void onPostExecute(DownloadFileAsyncTask downloadFileAsynkTask, File downloadedFile) {
		DirEntry dirEntry = current();
		if (dirEntry != null && downloadedFile != null && downloadedFile.length() > 0) {
			dirEntry.setThumbnailPath(downloadedFile.getAbsolutePath());
			dirEntry.setThumbnailDownloadState(ThumbnailDownloadState.DONE);
			downloadFileTask = null;
			int size = (int) getResources().getDimension(R.dimen.music_thumb_size);
			albumThumbnail = BaseImageUtils.shrinkBitmap(dirEntry.getThumbnailPath(), size, size);
			if (mediaPlayerActivity != null){
				mediaPlayerActivity.updateUI();
			}
			updateNotification();
		} else {
			cleanupAlbumArtDownload();
		}
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onProgressUpdate(Integer progress) {

	}

	/**
	 * Besides showing or hiding the dialog, the flag makes handlePrevNext ignore clicks while a
	 * track is loading.
	 */
	public void setLoadingTrack(boolean loadingTrack) {
		this.loadingTrack = loadingTrack;
		if (loadingTrack){
			if (mediaPlayerActivity != null){
				mediaPlayerActivity.showLoadingDialog(false);
			}
		} else {
			if (mediaPlayerActivity != null){
				mediaPlayerActivity.hideProgressDialog();
			}
		}
	}
}
