/*
 * Runs a media player screen on top of the shared media player service, which may be started here
 * or already be playing. onCreate registers for the service's ready broadcast and either uses the
 * running service at once or starts it. onServiceReady then runs once: it takes the service's
 * media and index, or builds a play list from the controller's listing. It then looks up the
 * views, gives the service the play list or takes over playback, and reports an existing video
 * surface. From then on the service drives the screen through the interface callbacks below.
 * Subclasses set layoutId before onCreate and supply isCorrectMediaType and initViewAdditional.
 */
package com.weldenor.aladdinmobile.activity.nas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.service.MediaPlayerService;
import com.weldenor.aladdinmobile.service.MediaPlayerServiceConnector;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.commoninterface.interfaces.MediaPlayerActivityInterface;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.utils.BaseMobileUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Screen of the media player service: it hands the service the playable files of the listed folder
 * and shows title, progress, volume and play controls, which the service keeps up to date. Opened
 * with the extra "fromMusicBar" it shows what the running service plays.
 */
public abstract class SimpleMediaPlayerActivity extends PreviewActivity implements MediaPlayerActivityInterface {
    private static final String TAG = "SimpleMediaPlayerActivity";

    /** Layout of the screen; subclasses set it before onCreate. */
    protected int layoutId;
    /** Views hidden in full screen. */
    protected int[] controls = new int[0];
    /**
     * True only when the screen was opened from the music bar and the service still has media;
     * onServiceReady clears it otherwise, and init chooses its path by it.
     */
    protected boolean fromService;
    /**
     * Null until onServiceReady runs; its being set is also the guard that makes onServiceReady
     * run only once.
     */
    protected MediaPlayerService mediaPlayerService;
    protected View playerView;
    protected View volumeControl;
    protected View progressBar;
    protected TextView currentDurationLabel;
    protected TextView remainingDurationLabel;
    protected TextView titleLabel;
    /**
     * While true, the screen neither enters full screen automatically nor handles taps; it starts
     * true.
     */
    protected boolean fullScreenDisabled = true;

    private ImageButton playButton;
    private TextView errorLabel;
    /**
     * Set by setErrorView and cleared by setPlayerView; while set, automatic full screen stays
     * off.
     */
    private boolean errorOccured;

    /**
     * A service started by this screen is ready some time later and says so through this
     * broadcast.
     */
    private final BroadcastReceiver serviceReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServiceReady();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        setToolbarWithoutSettingsIcon("");
        if (actionBarHidden) {
            hideActionBar();
        }
        fromService = getIntent().getBooleanExtra("fromMusicBar", false);
        // The receiver is registered before the check below, so a ready broadcast sent in between
        // is not lost; if both paths fire, the guard in onServiceReady drops the second call.
        registerReceiver(serviceReadyReceiver, new IntentFilter(Broadcasts.MEDIA_PLAYER_SERVICE_READY_ACTION));
        if (MediaPlayerServiceConnector.getMediaPlayerService() != null) {
            onServiceReady();
        } else {
            app.startMediaPlayerService();
        }
    }

    private void onServiceReady() {
        if (mediaPlayerService != null || isFinishing()) {
            return;
        }
        mediaPlayerService = MediaPlayerServiceConnector.getMediaPlayerService();
        // Taking over works only if the service still holds a play list; otherwise the listed
        // folder is used and init hands the service a new play list.
        if (fromService && mediaPlayerService.getMedia() != null) {
            media = mediaPlayerService.getMedia();
            currentIndex = mediaPlayerService.getCurrentIndex();
        } else {
            fromService = false;
            prepareMedia();
        }
        // When no current entry results, the screen closes instead of showing controls with
        // nothing to play.
        if (getCurrent() == null) {
            CrashlyticsLog.w(TAG, "Nothing to play");
            finish();
            return;
        }
        initView();
        init();
        // A surface that exists already announces nothing more, so the service is told now.
        SurfaceHolder holder = getSurfaceHolder();
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            mediaPlayerService.surfaceCreated(holder);
        }
    }

    /** The files of the listed folder that this player plays; currentIndex becomes an index into them. */
    private void prepareMedia() {
        // currentIndex arrives as an index into the controller's entries. For example, with
        // entries [folder, a.mp3, b.jpg, c.mp3] and index 3, a music player keeps [a.mp3, c.mp3]
        // and the index becomes 1. An out-of-range index leaves media and the index unchanged.
        List<DirEntry> entries = app.getAladdinController().getRemoteNASController().getEntries();
        if (currentIndex >= 0 && currentIndex < entries.size()) {
            DirEntry chosen = entries.get(currentIndex);
            for (DirEntry entry : entries) {
                if (entry.isFile() && !entry.isUploading() && isCorrectMediaType(entry)) {
                    media.add(entry);
                }
            }
            // If the chosen entry was not kept, for example because it is still uploading, indexOf
            // gives -1.
            currentIndex = media.indexOf(chosen);
        }
    }

    /**
     * The listeners call mediaPlayerService directly, so this runs only once the service is set;
     * it runs again after a layout change.
     */
    private void initView() {
        titleLabel = (TextView) findViewById(R.id.title);
        progressBar = findViewById(R.id.seekbar);
        volumeControl = findViewById(R.id.volumeLevel);
        currentDurationLabel = (TextView) findViewById(R.id.currentDuration);
        remainingDurationLabel = (TextView) findViewById(R.id.remainingDuration);
        errorLabel = (TextView) findViewById(R.id.errorMessage);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayerService.onPlayClick(true);
            }
        });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayerService.onNextClick();
            }
        });
        findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayerService.onPrevClick();
            }
        });
        ((SeekBar) progressBar).setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The service seeks only when the thumb is released, not at every step of a drag.
                // The bar uses the same scale that updateProgress fills.
                mediaPlayerService.changeProgress(seekBar.getProgress());
            }
        });
        SeekBar volume = (SeekBar) volumeControl;
        // The maximum is set before the progress because a SeekBar clamps its progress to its
        // current maximum.
        volume.setMax(mediaPlayerService.getMaxVolume());
        volume.setProgress(mediaPlayerService.getVolume());
        volume.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set through setVolume by the service is not from the user, so it is not
                // sent back to the service.
                if (fromUser) {
                    mediaPlayerService.setVolume(progress);
                }
            }
        });
        initViewAdditional();
    }

    /** Looks up the subclass's own views; the service is bound by then. */
    protected abstract void initViewAdditional();

    protected abstract boolean isCorrectMediaType(DirEntry entry);

    /** Gives the service the play list, or takes over the running one. */
    protected void init() {
        // On takeover, this screen registers with the service and copies its state; the play
        // button shows play while the service is paused.
        if (fromService) {
            mediaPlayerService.setMediaPlayerActivity(this);
            updateUI();
            setPlayPauseControl(!mediaPlayerService.isPlaying());
            mediaPlayerService.startUpdateProgress();
        } else {
            mediaPlayerService.setPlayList(this, media, currentIndex);
            try {
                mediaPlayerService.initMedia();
            } catch (URISyntaxException e) {
                CrashlyticsLog.w(TAG, "initMedia: " + e.getMessage());
            }
        }
        // This only reflects the service's shuffle state; passing false keeps the state from being
        // written back.
        enableShuffleButton(mediaPlayerService.isShuffle(), false);
    }

    /**
     * With updateService false, this only shows the given state; subclasses may extend it to draw
     * the button.
     */
    protected void enableShuffleButton(boolean active, boolean updateService) {
        if (updateService) {
            mediaPlayerService.setShuffle(active);
        }
    }

    public boolean isRepeat() {
        return false;
    }

    public SurfaceView getVideoView() {
        return null;
    }

    public boolean isErrorOccured() {
        return errorOccured;
    }

    @Override
    public void onBackPressed() {
        onFinishActivity();
    }

    /** The user leaves the player; the music keeps playing in the background. */
    protected void onFinishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serviceReadyReceiver);
        // The link is cleared only if it still points here, so a player screen opened later that
        // registered itself keeps its link.
        if (mediaPlayerService != null && mediaPlayerService.getMediaPlayerActivity() == this) {
            mediaPlayerService.setMediaPlayerActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A subclass that set its layout again needs its views looked up again.
        if (playerView != null && findViewById(R.id.player) != playerView) {
            setToolbarWithoutSettingsIcon("");
            initView();
            updateUI();
            setPlayPauseControl(!mediaPlayerService.isPlaying());
        }
    }

    @Override
    protected boolean isAutoFullScreenEnabled() {
        // Automatic full screen needs a video stream that is playing without error, and a subclass
        // that allows it.
        return super.isAutoFullScreenEnabled() && !fullScreenDisabled && !errorOccured && hasVideoStream()
                && mediaPlayerService != null && mediaPlayerService.isPlaying();
    }

    @Override
    protected void turnOnFullScreen() {
        super.turnOnFullScreen();
        setControlsVisibility(View.GONE);
    }

    @Override
    protected void turnOffFullScreen() {
        super.turnOffFullScreen();
        setControlsVisibility(View.VISIBLE);
    }

    /**
     * Ids in controls that are missing from the current layout are skipped.
     */
    private void setControlsVisibility(int visibility) {
        for (int id : controls) {
            View control = findViewById(id);
            if (control != null) {
                control.setVisibility(visibility);
            }
        }
    }

    @Override
    public void handleTap() {
        // Taps reach the full screen toggle only where full screen is allowed.
        if (!fullScreenDisabled) {
            super.handleTap();
        }
    }

    // ---- MediaPlayerActivityInterface ----

    @Override
    public void updateTitle() {
        super.updateTitle();
        DirEntry current = getCurrent();
        if (titleLabel != null && current != null) {
            titleLabel.setText(current.getLabel());
        }
    }

    @Override
    public boolean isLockscreen() {
        return BaseMobileUtils.isScreenLocked(this);
    }

    /** The service passes the file's URL first and its extension second. */
    @Override
    public void showAudioNotSupportedDialog(final String path, final String extension) {
        // The first listener opens the file in another app; the second tells the service to start
        // playing anyway.
        DialogManager.showDialog(this, DialogManager.getConfirmationDialogBuilder(this, null, getString(R.string.AudioNotSupported),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runFileInExternalApp(Uri.parse(path), extension, true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mediaPlayerService.start();
                    }
                }).create());
    }

    /** Opens the file in another app; the service passes the file's extension, not a MIME type. */
    @Override
    public boolean runFileInExternalApp(Uri uri, String extension, boolean errorShow) {
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // Without a matching app, startActivity would throw ActivityNotFoundException, so the
        // intent is resolved first.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return true;
        }
        if (errorShow) {
            DialogManager.showDialog(this, R.string.NoAppToOpenFile);
        }
        return false;
    }

    @Override
    public void setCurrentIndex(int value) {
        currentIndex = value;
        updateUI();
    }

    @Override
    public void updateUI() {
        updateTitle();
    }

    @Override
    public void onProgressivePlaybackError() {
        DirEntry current = getCurrent();
        // The service's URL of the failing file is opened in another app, typed by the current
        // entry's extension when there is one.
        runFileInExternalApp(Uri.parse(mediaPlayerService.getPath()), current != null ? current.getExtension() : null, true);
    }

    /** The service passes the percentage played, the position and the length, both in ms. */
    @Override
    public void updateProgress(int percent, int currentMs, int totalMs) {
        ((SeekBar) progressBar).setProgress(percent);
        currentDurationLabel.setText(BaseTextUtils.msToTimer(currentMs));
        // The remaining time never goes negative. For example, totalMs 180000 and currentMs 181000
        // shows "-" followed by the timer of 0.
        remainingDurationLabel.setText("-" + BaseTextUtils.msToTimer(Math.max(0, totalMs - currentMs)));
    }

    @Override
    public void setPlayPauseControl(boolean play) {
        playButton.setImageResource(play ? R.drawable.cntrl_play : R.drawable.cntrl_pause);
    }

    @Override
    public void setErrorView(boolean unsupported) {
        errorOccured = true;
        errorLabel.setText(unsupported ? R.string.MediaNotSupported : R.string.MediaPlaybackError);
        errorLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void setPlayerView() {
        errorOccured = false;
        errorLabel.setVisibility(View.GONE);
    }

    @Override
    public void resizeVideoViewIfNeeded() {
    }

    @Override
    public void updateAfterLoadMedia() {
        setPlayerView();
        updateUI();
        DirEntry current = getCurrent();
        // Progress restarts at zero against the new entry's length; a negative length is shown as
        // 0.
        updateProgress(0, 0, current != null ? Math.max(0, current.getDurationMs()) : 0);
    }

    /** Shows how much of the stream the player has buffered, in percent. */
    @Override
    public void setDownloadProgress(int progress) {
        ((SeekBar) progressBar).setSecondaryProgress(progress);
    }

    @Override
    public void setVolume(int val) {
        ((SeekBar) volumeControl).setProgress(val);
    }

    /**
     * Empty callbacks, so each listener above overrides only the one it needs.
     */
    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
