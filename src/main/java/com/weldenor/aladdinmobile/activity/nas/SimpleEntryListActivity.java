package com.weldenor.aladdinmobile.activity.nas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.image.ImageActivity;
import com.weldenor.aladdinmobile.activity.nas.music.MusicPlayerActivity;
import com.weldenor.aladdinmobile.activity.nas.video.VideoPlayerActivity;
import com.weldenor.aladdinmobile.adapter.SimpleMediaListAdapter;
import com.weldenor.aladdinmobile.controller.RemoteNASPairController;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.download.DownloadFileAsyncTask;
import com.weldenor.commoninterface.download.DownloadFileReceiver;
import com.weldenor.commoninterface.http.InternetBoxAsyncTask;
import com.weldenor.commoninterface.http.RestClient;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.ThumbnailDownloadState;
import com.weldenor.commoninterface.utils.BaseUtils;

import java.io.File;
import java.util.List;

/**
 * A screen listing the entries of the storage device that the controller holds: it binds them to
 * its adapter, loads their thumbnails one after another, goes up one level on back and opens files
 * in the image viewer or the players.
 */
public abstract class SimpleEntryListActivity extends BaseActivity implements DownloadFileReceiver {

    protected RemoteNASPairController nasController;
    protected RestClient restClient;
    protected SimpleMediaListAdapter adapter;
    protected ListView listView;
    protected boolean scrollPositionDisabled;

    /**
     * Each screen gets its own temporary directory from the controller, made in onCreate.
     */
    private String thumbnailDirectory;
    /**
     * At most one thumbnail download runs at a time. thumbnailEntry is the entry of the task in
     * thumbnailTask.
     */
    private DownloadFileAsyncTask thumbnailTask;
    private DirEntry thumbnailEntry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nasController = app.getAladdinController().getRemoteNASController();
        restClient = nasController.getRestClient();
        thumbnailDirectory = nasController.generateTempDirectory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the thumbnail downloads that onPause cancelled.
        downloadNextThumbnail();
    }

    @Override
    protected void onPause() {
        // Stopped while another screen is in front, so that screen's downloads go first.
        cleanupDownloads();
        super.onPause();
    }

    protected void setAdapterOnListView(SimpleMediaListAdapter adapter) {
        this.adapter = adapter;
        listView = (ListView) findViewById(R.id.entry_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DirEntry entry = SimpleEntryListActivity.this.adapter.getItem(position);
                // Clicks on positions that have no entry are ignored.
                if (entry != null) {
                    onEntryClick(entry);
                }
            }
        });
    }

    public SimpleMediaListAdapter getAdapter() {
        return adapter;
    }

    protected void onEntryClick(DirEntry entry) {
        if (entry.isDirectory() || entry.isDrive()) {
            onDirectoryClick(entry);
        } else {
            openFile(entry);
        }
    }

    protected abstract void onDirectoryClick(DirEntry entry);

    /** Full URL of an entry's file, used by the players and the image viewer. */
    protected abstract String getDownloadPath(DirEntry entry);

    /**
     * Opens images in the image viewer and music and videos in their players; both get the entry's
     * index among the controller's entries, which all get their download paths first.
     */
    protected void openFile(DirEntry entry) {
        // An entry that reports several types opens as an image first, then as music, then as a
        // video.
        Class<?> target = entry.isImageType() ? ImageActivity.class
                : entry.isMusicType() ? MusicPlayerActivity.class
                : entry.isVideoType() ? VideoPlayerActivity.class : null;
        if (target == null) {
            DialogManager.showDialog(this, R.string.FileNotSupported);
            return;
        }
        List<DirEntry> entries = nasController.getEntries();
        for (DirEntry e : entries) {
            // Only files without a download path get one; paths set earlier are kept.
            if (e.isFile() && e.getDownloadPath() == null) {
                e.setDownloadPath(getDownloadPath(e));
            }
        }
        // The players run in the media player service, so the service is started before them. The
        // image viewer does not use it.
        if (target != ImageActivity.class) {
            app.startMediaPlayerService();
        }
        Intent intent = new Intent(this, target);
        // This is an index into the controller's entries, folders included. The player turns it
        // into an index into its own playable files.
        intent.putExtra(PreviewActivity.EXTRA_CURRENT_INDEX, entries.indexOf(entry));
        // Set only when the entry has an id.
        intent.putExtra(PreviewActivity.EXTRA_DLNA, entry.getId() != null);
        startActivity(intent);
    }

    public boolean isReverseListOrder() {
        return false;
    }

    public boolean isSortNeeded() {
        return true;
    }

    /** Whether an entry of a listing is kept; every entry is by default. */
    public boolean applyFilter(DirEntry entry) {
        return true;
    }

    /**
     * Called after each page of a listing has been added to the controller's entries; nextPage
     * loads the following page, or is null after the last one.
     */
    public abstract void handleProgress(int shownCount, int pageLength, int total, InternetBoxAsyncTask nextPage);

    /** Called when the adapter's selection changes. */
    public void onSelectEntry() {
    }

    public void setScrollPositionDisabled(boolean scrollPositionDisabled) {
        this.scrollPositionDisabled = scrollPositionDisabled;
    }

    public boolean isDiskDevicePath() {
        return nasController.isDiskDevicesPath();
    }

    protected void setTitle() {
        setTitle(nasController.getCurrentDir());
    }

    /** The title is shown in the toolbar. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // A null title is shown as empty text.
        updateTitle(title != null ? title.toString() : "");
    }

    public abstract void popCurrentPath();

    @Override
    public void onBackPressed() {
        // Back goes up one level instead of closing; each subclass decides what happens at the
        // top.
        popCurrentPath();
    }

    @Override
    protected void onDestroy() {
        cleanupDownloads();
        super.onDestroy();
    }

    // ---- thumbnails ----

    /** Starts the thumbnail download of the first listed entry that still needs one. */
    protected void downloadNextThumbnail() {
        // Returns while a download runs, so only one runs at a time. The next download starts from
        // onPostExecute.
        if (thumbnailTask != null || adapter == null || isFinishing()) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            DirEntry entry = adapter.getItem(i);
            // Only entries still in state OFF are started, so DONE and failed entries are not
            // asked for again.
            if (entry.isFile() && entry.supportsThumbnails() && entry.getThumb() != null
                    && entry.getThumbnailDownloadState() == ThumbnailDownloadState.OFF) {
                int size = adapter.getThumbSize();
                thumbnailEntry = entry;
                thumbnailTask = BaseUtils.addThumbnailDownload(entry, this, thumbnailDirectory, size, size, false);
                // A null task means nothing was started, and the search goes on with the next
                // entry.
                if (thumbnailTask != null) {
                    return;
                }
            }
        }
    }

    public void cleanupDownloads() {
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
            // The cancelled entry goes back to OFF, so it is picked up again on resume.
            thumbnailEntry.setThumbnailDownloadState(ThumbnailDownloadState.OFF);
            thumbnailTask = null;
        }
    }

    @Override
    public void onPostExecute(DownloadFileAsyncTask task, File file) {
        // Results of a task that was cancelled or replaced are ignored.
        if (task != thumbnailTask) {
            return;
        }
        thumbnailTask = null;
        // An empty file counts as a failed download.
        if (file != null && file.length() > 0) {
            thumbnailEntry.setThumbnailPath(file.getAbsolutePath());
            thumbnailEntry.setThumbnailDownloadState(ThumbnailDownloadState.DONE);
            adapter.notifyDataSetChanged();
        }
        // A failed thumbnail stays ON, so it is not asked for again while this list is shown.
        downloadNextThumbnail();
    }

    @Override
    public void onCancelled(DownloadFileAsyncTask task) {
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
