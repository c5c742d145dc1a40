package com.weldenor.aladdinmobile.activity.nas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.DirAdapter;
import com.weldenor.aladdinmobile.adapter.SimpleMediaListAdapter;
import com.weldenor.aladdinmobile.http.DLNA;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.commoninterface.http.InternetBoxAsyncTask;
import com.weldenor.commoninterface.http.InternetBoxResponse;
import com.weldenor.commoninterface.http.InternetBoxResponseCallback;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.Disk;
import com.weldenor.commoninterface.models.Location;
import com.weldenor.commoninterface.models.ResponseCode;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browses the folders of the storage device at the controller's current location: the device's
 * disks at "/", then the folders of a disk. Folders open in place and back goes up one level; the
 * screen closes on the kill broadcast.
 */
public class SimpleDirListActivity extends SimpleEntryListActivity {
    private static final String TAG = "SimpleDirListActivity";

    /** Extra of a folder chooser: files are listed but only folders can be chosen. */
    public static final String EXTRA_DIR_ONLY = "dirOnly";

    protected boolean dirOnly;
    protected BroadcastReceiver killReceiver;
    protected String newName;

    /**
     * Registered only from onResume to onPause, so disk changes that happen while another screen
     * is in front are not seen here. The disk list is checked only when handleActiveStatusChange
     * returns false.
     */
    private final BroadcastReceiver diskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BaseNavigationUtils.handleActiveStatusChange(SimpleDirListActivity.this)) {
                reloadDisks();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dir_list);
        setToolbarWithoutSettingsIcon("");
        // Read before createDirAdapter, which passes it to the DirAdapter.
        dirOnly = getIntent().getBooleanExtra(EXTRA_DIR_ONLY, false);
        setAdapterOnListView(createDirAdapter());
        // Registered in onCreate and unregistered only in onDestroy, so this screen also closes on
        // the kill broadcast while it is in the background.
        killReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        killReceiverRegister();
        // Runs after the adapter is set, since bindEntries fills that adapter.
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Broadcasts.DEVICE_ROOT_STATUS_CHANGE_BROADCAST_ACTION);
        filter.addAction(Broadcasts.ACTIVE_STATUS_CHANGE_BROADCAST_ACTION);
        registerReceiver(diskReceiver, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(diskReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(killReceiver);
        super.onDestroy();
    }

    protected SimpleMediaListAdapter createDirAdapter() {
        return new DirAdapter(this, dirOnly);
    }

    public void killReceiverRegister() {
        registerReceiver(killReceiver, new IntentFilter(Broadcasts.KILL_ACTION));
    }

    /** Lists the current location: the disks at "/", else the folder on the current disk. */
    public void reload() {
        showLoadingDialog(false);
        // At "/" no disk name is sent, so the listing returns the device's disks.
        String diskName = isDiskDevicePath() ? null : nasController.getCurrentDiskName();
        restClient.getPath(new GetPathCallback(), nasController.getDevicePort(), diskName, nasController.getCurrentPath());
    }

    /** Shows the controller's entries, which a listing has just filled. */
    public void bindEntries() {
        hideProgressDialog();
        // with a view type, so that entries selected in edit mode stay selected
        adapter.setList(new ArrayList<DirEntry>(nasController.getEntries()), (DLNA.ViewType) null);
        adapter.notifyDataSetChanged();
        findViewById(R.id.empty).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        setTitle();
        downloadNextThumbnail();
    }

    @Override
    public void handleProgress(int shownCount, int pageLength, int total, InternetBoxAsyncTask nextPage) {
        // Each page rebinds the whole list from the controller's entries, which hold every page
        // loaded so far.
        bindEntries();
    }

    /**
     * Called when the device's disk list changed. When checkCurrentDisk is set and the current
     * disk is gone, browsing goes back to the disk list. Returns whether the list was reloaded.
     */
    protected boolean reloadDisks(boolean checkCurrentDisk) {
        Disk disk = nasController.getCurrentDisk();
        // The current disk is looked up in the device's disk list. When it is gone, the location
        // becomes the single entry "/" and the disks are listed again. Inside a disk that still
        // exists, nothing is reloaded.
        if (checkCurrentDisk && disk != null && nasController.findDisk(disk) == null) {
            nasController.clearCurrentLocation();
            nasController.pushCurrentLocation("/", null);
        } else if (!isDiskDevicePath()) {
            return false;
        }
        reload();
        return true;
    }

    protected boolean reloadDisks() {
        return reloadDisks(true);
    }

    /** Updates the views that depend on the location; lists themselves have none. */
    public void prepareView() {
    }

    @Override
    protected void onDirectoryClick(DirEntry entry) {
        updateDirPath(entry);
        reload();
    }

    @Override
    protected void onEntryClick(DirEntry entry) {
        // In a folder chooser, clicks on files are ignored. Folders and disks always open.
        if (entry.isDirectory() || entry.isDrive() || !dirOnly) {
            super.onEntryClick(entry);
        }
    }

    protected void updateDirPath(DirEntry entry) {
        // A disk entry becomes the current disk. Any other folder is pushed onto the location
        // under its own name.
        if (entry.isDrive()) {
            nasController.setCurrentDisk(new Disk(entry.getName(), entry.getLabel(), entry.getTypeIcon()));
        } else {
            nasController.pushCurrentLocation(entry.getName(), entry.getName());
        }
    }

    protected Location getPathLastPart() {
        return nasController.getCurrentPathLastPart();
    }

    /** A new screen of this kind, for opening a folder on top of this one. */
    public Intent getOnDirClickIntent() {
        return new Intent(this, getClass());
    }

    @Override
    public void popCurrentPath() {
        nasController.popCurrentLocation();
        // After reloadDisks the disk list is the single location "/", so back from it empties the
        // path and closes the screen.
        if (nasController.getCurrentPathSize() == 0) {
            finish();
        } else {
            reload();
        }
    }

    @Override
    protected String getDownloadPath(DirEntry entry) {
        try {
            // On a bad path this returns null. openFile keeps that null, so the path is computed
            // again the next time a file is opened.
            return BaseNavigationUtils.getEncodedUrlString(nasController.getDevicePort(), nasController.getCurrentDiskName(),
                    nasController.getCurrentPath(), entry.getName(), null);
        } catch (URISyntaxException e) {
            CrashlyticsLog.w(TAG, "Bad path of " + entry.getName());
            return null;
        }
    }

    @Override
    public void handleCommunicationProblem() {
        // The loading dialog shown by reload is hidden before the base class handles the problem.
        hideProgressDialog();
        super.handleCommunicationProblem();
    }

    /** Reads a listing ({hc, entries}) into the controller's entries and shows them. */
    public class GetPathCallback extends InternetBoxResponseCallback {
        private int resultCode;
        private JSONArray entries;

        public GetPathCallback() {
            super(SimpleDirListActivity.this.app);
        }

        @Override
        protected void prepareResult(InternetBoxResponse response) throws Exception {
            JSONObject json = response.getJson();
            // A missing "hc" reads as 0. A missing "entries" reads as null.
            resultCode = json.optInt("hc");
            entries = json.optJSONArray("entries");
        }

        @Override
        protected void sendResult() throws Exception {
            if (resultCode == ResponseCode.OK.getValue()) {
                // A missing array is listed as empty, so the empty view shows instead of an error.
                nasController.loadEntries(entries != null ? entries : new JSONArray(), false, true, SimpleDirListActivity.this);
                bindEntries();
            } else {
                handleError("Listing failed with hc=" + resultCode);
            }
        }

        @Override
        protected void handleError(String error) {
            CrashlyticsLog.e(TAG, "GetPathCallback: " + error);
            handleCommunicationProblem();
        }

        @Override
        protected boolean isFinishing() {
            return SimpleDirListActivity.this.isFinishing();
        }
    }
}
