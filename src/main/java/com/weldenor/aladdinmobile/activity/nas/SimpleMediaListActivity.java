package com.weldenor.aladdinmobile.activity.nas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.MediaMenuActivity;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.commoninterface.http.InternetBoxAsyncTask;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.Location;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;

import java.util.ArrayList;

/**
 * Browses one view of a media library of the device's media server (DLNA). The list is shown once
 * the server's library paths are known; folders open in place and back goes up one level.
 */
public abstract class SimpleMediaListActivity extends SimpleEntryListActivity {

    protected DLNA.MediaType mediaType;
    protected DLNA.ViewType viewType;
    /**
     * False from the start of a listing until its first page arrives.
     */
    protected boolean entriesLoaded;
    protected boolean fromHome;

    private int titleRes;
    /** The view whose path tells that the library is ready; the music menu has no view of its own. */
    private DLNA.ViewType readyViewType;
    private boolean dlnaReady;
    private InternetBoxAsyncTask asyncTask;

    /**
     * A paths refresh lists the shown folder again. Every other registered action checks readiness
     * again.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Broadcasts.DLNA_PATHS_REFRESH_ACTION.equals(intent.getAction())) {
                // The server's content changed: the shown folder is listed afresh.
                if (entriesLoaded && nasController.getCurrentPathSize() > 0) {
                    reload(nasController.getCurrentPathLastPart(), true);
                }
            } else {
                checkDLNA();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState, int titleRes, int layoutRes, DLNA.MediaType mediaType,
            DLNA.ViewType viewType) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        this.titleRes = titleRes;
        this.mediaType = mediaType;
        this.viewType = viewType;
        readyViewType = viewType != null ? viewType : DLNA.ViewType.SONGS;
        // Decides where back from the top leads: the main menu when set, otherwise the media menu.
        fromHome = getIntent().getBooleanExtra("fromHome", false);
        setToolbarWithoutSettingsIcon(getString(titleRes));
        // The controller's location is shared by all browsing screens; this one starts at its top.
        nasController.clearCurrentDisk();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Broadcasts.DLNA_PATHS_READY_ACTION);
        filter.addAction(Broadcasts.DLNA_MEDIA_PATHS_READY_ACTION);
        filter.addAction(Broadcasts.DLNA_OFF_ACTION);
        filter.addAction(Broadcasts.DLNA_PATHS_REFRESH_ACTION);
        filter.addAction(Broadcasts.ACTIVE_STATUS_CHANGE_BROADCAST_ACTION);
        registerReceiver(statusReceiver, filter);
        // Checked on every resume, because a ready broadcast sent while the screen was paused is
        // not received.
        checkDLNA();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelAsyncTask();
        super.onDestroy();
    }

    private void checkDLNA() {
        // Once the library is ready, handleDLNAReady runs only once for this screen.
        if (dlnaReady) {
            return;
        }
        if (nasController.isDLNAReady(mediaType, readyViewType)) {
            dlnaReady = true;
            hideProgressDialog();
            findViewById(R.id.no_storage_device).setVisibility(View.GONE);
            handleDLNAReady();
        } else if (!app.isDeviceActive() || Boolean.FALSE.equals(nasController.getDlnaPathsStatus())) {
            hideProgressDialog();
            findViewById(R.id.no_storage_device).setVisibility(View.VISIBLE);
        } else if (progressDialog == null) {
            showLoadingDialog(true);
        }
    }

    /** The library's paths are known: subclasses then set their adapter and load the list. */
    protected void handleDLNAReady() {
    }

    /** Loads the given folder, or the root of this screen's view when location is null. */
    public void reload(Location location) {
        reload(location, false);
    }

    /** refresh asks the server to list the folder again rather than from what it holds. */
    private void reload(Location location, boolean refresh) {
        // The running listing is stopped first, so its pages do not reach the adapter after the
        // new folder starts. Thumbnails of the old list are stopped too.
        cancelAsyncTask();
        cleanupDownloads();
        entriesLoaded = false;
        showLoadingDialog(true);
        asyncTask = location == null
                ? nasController.getDLNAEntries(this, mediaType, viewType, DLNA.SORT_TITLE_ASC_PARAM, true, refresh)
                : nasController.getDLNAEntries(this, location, DLNA.SORT_TITLE_ASC_PARAM, true, refresh);
        // A null task means no listing could start, so the "no storage device" view shows instead.
        if (asyncTask == null) {
            hideProgressDialog();
            findViewById(R.id.no_storage_device).setVisibility(View.VISIBLE);
        }
    }

    public void reload() {
        reload(nasController.getCurrentPathLastPart());
    }

    @Override
    protected void onDirectoryClick(DirEntry item) {
        // The folder being left remembers its scroll position for the way back.
        Location current = nasController.getCurrentPathLastPart();
        if (current != null) {
            current.setScrollIndex(listView.getFirstVisiblePosition());
        }
        scrollPositionDisabled = false;
        reload(new Location(item.getId(), item.getLabel()));
    }

    @Override
    public void handleProgress(int shownCount, int pageLength, int total, InternetBoxAsyncTask nextPage) {
        // Holds the task loading the next page, so cancelAsyncTask also stops later pages. This is
        // null after the last page.
        asyncTask = nextPage;
        getAdapter().setList(new ArrayList<DirEntry>(nasController.getEntries()), viewType);
        getAdapter().notifyDataSetChanged();
        // Only the first page hides the dialog, sets the title and restores the scroll position;
        // later pages only update the list.
        if (!entriesLoaded) {
            entriesLoaded = true;
            hideProgressDialog();
            setTitle();
            setAdapterViewPosition();
        }
        findViewById(R.id.empty).setVisibility(getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
        setAlphabetTrackVisibility();
        downloadNextThumbnail();
    }

    @Override
    protected String getDownloadPath(DirEntry entry) {
        return nasController.getDLNAReourcePath(entry.getId(), entry.getPath(), entry.getParentId(), true);
    }

    @Override
    public boolean isSortNeeded() {
        // The server sorts the pages it sends.
        return false;
    }

    /** The folder's name, or the screen's title at the top of the view. */
    @Override
    protected void setTitle() {
        String dir = nasController.getCurrentDLNADir();
        setTitle(dir != null ? dir : getString(titleRes));
    }

    @Override
    public void popCurrentPath() {
        cancelAsyncTask();
        nasController.popCurrentLocation();
        if (nasController.getCurrentPathSize() == 0) {
            // Back from the top of the view clears the stack down to the menu that opened it.
            BaseNavigationUtils.changeActivityClearTop(this, fromHome ? MainMenuActivity.class : MediaMenuActivity.class);
        } else {
            reload(nasController.getCurrentPathLastPart());
        }
    }

    /** The adapters build no letter index, so the letter track and the fast scroller stay hidden. */
    protected void setAlphabetTrackVisibility() {
        findViewById(R.id.alphabet_track).setVisibility(View.GONE);
        findViewById(R.id.quickscroll).setVisibility(View.GONE);
    }

    /** Scrolls back to where the shown folder was left, unless the user has scrolled since. */
    protected void setAdapterViewPosition() {
        Location current = nasController.getCurrentPathLastPart();
        // A folder that was never left has NO_SCROLL_INDEX and keeps its default position.
        if (!scrollPositionDisabled && current != null && current.getScrollIndex() != Location.NO_SCROLL_INDEX) {
            listView.setSelection(current.getScrollIndex());
        }
    }

    protected void cancelAsyncTask() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }
}
