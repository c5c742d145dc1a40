package com.weldenor.aladdinmobile.activity.nas;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.download.DownloadFileAsyncTask;
import com.weldenor.commoninterface.download.DownloadFileReceiver;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.utils.BaseMobileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the files of the listed folder one at a time. The screen is started with the index of
 * the chosen entry among the controller's entries; subclasses fill media with the files they can
 * show. A few seconds after a file is shown the screen goes full screen, and a tap brings the
 * toolbar back.
 */
public abstract class PreviewActivity extends BaseActivity {

    public static final String EXTRA_CURRENT_INDEX = "currentIndex";
    public static final String EXTRA_DLNA = "isDLNA";
    /**
     * The delay is in milliseconds, so 3000 means three seconds.
     */
    private static final int FULL_SCREEN_DELAY = 3000;

    protected int currentIndex;
    protected List<DirEntry> media = new ArrayList<DirEntry>();
    protected boolean isDLNA;
    protected boolean fullScreen;
    protected boolean actionBarHidden;

    private final Handler handler = new Handler();
    private final Runnable fullScreenTask = new Runnable() {
        @Override
        public void run() {
            if (isAutoFullScreenEnabled()) {
                turnOnFullScreen();
            }
        }
    };
    private DownloadFileAsyncTask saveTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // It is set before super.onCreate so the base setup already sees it.
        forceOrientationChangeForActivity = true;
        super.onCreate(savedInstanceState);
        // If the extra is missing the index is -1, and getCurrent then returns null.
        currentIndex = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, -1);
        isDLNA = getIntent().getBooleanExtra(EXTRA_DLNA, false);
    }

    /** The toolbar's menu icon offers to save the shown file when the screen has a download dialog. */
    @Override
    public void setToolbar(String title) {
        super.setToolbar(title);
        // The dialog is built with no title here, to decide whether the icon is shown; the icon
        // then shows this same instance.
        final Dialog downloadDialog = buildDownloadDialog(null);
        if (settings_icon != null) {
            settings_icon.setVisibility(downloadDialog != null ? View.VISIBLE : View.GONE);
            settings_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.showDialog(PreviewActivity.this, downloadDialog);
                }
            });
        }
        // A rebuilt toolbar stays hidden if it was hidden before.
        if (actionBarHidden) {
            hideActionBar();
        }
    }

    @Override
    protected void onPause() {
        // A pending switch to full screen is dropped on pause; startFullScreenTimer posts it
        // again.
        handler.removeCallbacks(fullScreenTask);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        super.onDestroy();
    }

    public DirEntry getCurrent() {
        // Any index out of range, including -1, gives null.
        return currentIndex >= 0 && currentIndex < media.size() ? media.get(currentIndex) : null;
    }

    public int getCurrentPosition() {
        return currentIndex;
    }

    public void updateTitle() {
        DirEntry current = getCurrent();
        updateTitle(current != null ? current.getLabel() : "");
    }

    public boolean isLandscape() {
        return BaseMobileUtils.isLandscape(this);
    }

    public void showActionBar() {
        actionBarHidden = false;
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void hideActionBar() {
        actionBarHidden = true;
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    protected boolean isAutoFullScreenEnabled() {
        return !fullScreen && getCurrent() != null;
    }

    /** Goes full screen after a few seconds, if the screen still allows it then. */
    public void startFullScreenTimer() {
        // The earlier post is removed first, so at most one task is pending and every call
        // restarts the three-second wait.
        handler.removeCallbacks(fullScreenTask);
        if (isAutoFullScreenEnabled()) {
            handler.postDelayed(fullScreenTask, FULL_SCREEN_DELAY);
        }
    }

    protected void turnOnFullScreen() {
        fullScreen = true;
        // Full screen hides the toolbar, and turnOffFullScreen does not show it again.
        hideActionBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void turnOffFullScreen() {
        fullScreen = false;
        handler.removeCallbacks(fullScreenTask);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** A tap leaves full screen for a while, or enters it; subclasses show their toolbar again. */
    public void handleTap() {
        if (fullScreen) {
            turnOffFullScreen();
            // After leaving full screen, the timer is started so the screen returns to full screen
            // later.
            startFullScreenTimer();
        } else {
            turnOnFullScreen();
        }
    }

    /** Message shown when saving the file fails. */
    protected int getFailedMsgId() {
        return R.string.ErrorOccurred;
    }

    /** Dialog that asks whether to save the shown file, or null when the screen offers none. */
    protected Dialog buildDownloadDialog(Integer title) {
        return null;
    }

    /**
     * Saves the shown file into the device's photo library. The action is the request's code; the
     * photo library (1) is the only place files are saved to.
     */
    protected void startDownload(int action) {
        DirEntry entry = getCurrent();
        // Nothing happens while a save is running, so only one save runs at a time.
        if (entry == null || saveTask != null) {
            return;
        }
        String dir = BaseMobileUtils.getPicturesDownloadPath();
        if (dir == null) {
            // If there is no shared pictures path, the app's own pictures folder is used.
            dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
        }
        // Entries with an id are fetched through the DLNA resource path; other entries use their
        // download path.
        String url = entry.getId() != null
                ? app.getAladdinController().getRemoteNASController().getDLNAReourcePath(entry.getId(), entry.getPath(), entry.getParentId())
                : entry.getDownloadPath();
        showLoadingDialog(false);
        // A negative size is passed as null, meaning the length is unknown.
        saveTask = new DownloadFileAsyncTask(dir + "/", entry.getName(), entry.getSize() >= 0 ? entry.getSize() : null,
                new SaveReceiver(), false);
        saveTask.executeTask(url);
    }

    private class SaveReceiver implements DownloadFileReceiver {
        @Override
        public void onPostExecute(DownloadFileAsyncTask task, File file) {
            // The task is cleared at either end of the save, so the next save can start.
            saveTask = null;
            hideProgressDialog();
            if (file != null) {
                // The saved file is announced as a new picture.
                app.broadcastPictureAdded(file);
                DialogManager.showDialog(PreviewActivity.this, R.string.SavedToPhotoLibrary);
            } else {
                DialogManager.showDialog(PreviewActivity.this, getFailedMsgId());
            }
        }

        @Override
        public void onCancelled(DownloadFileAsyncTask task) {
            // A save cancelled, for example by onDestroy, shows no dialog.
            saveTask = null;
        }

        @Override
        public void onStartDownload(int fileLength) {
        }

        @Override
        public void onProgressUpdate(Integer currentProgress) {
        }

        @Override
        public void onPreExecute() {
        }
    }
}
