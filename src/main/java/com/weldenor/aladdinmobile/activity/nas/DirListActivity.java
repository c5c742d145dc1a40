/*
 * Extends the plain folder listing with changes on the storage box. The add dialog starts
 * CreateFolderActivity or a system file picker, both for a result. A picked file is copied on the
 * upload executor, then on the UI thread registered with the upload controller and added to its
 * uploads map keyed by folder path. bindEntries appends the uploads for the shown path after the
 * real entries. Renames and deletes go through restClient with ChangeCallback, which reloads on
 * success. A move hands names to DirChooserActivity, and moveStarted makes the next onResume
 * reload.
 */
package com.weldenor.aladdinmobile.activity.nas;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.DirAdapter;
import com.weldenor.aladdinmobile.controller.UploadController;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file browser of the storage device. Besides browsing and opening files, the toolbar's "+"
 * creates a folder or uploads a file into the shown folder, and a long press on an entry renames,
 * deletes or moves it, or starts selecting: then taps select entries and Move takes all of them.
 * Files being uploaded are listed with their progress.
 */
public class DirListActivity extends SimpleDirListActivity {

    /**
     * Request codes told apart in onActivityResult, so the two values must differ.
     */
    private static final int CREATE_FOLDER_REQUEST = 5;
    private static final int UPLOAD_FILE_REQUEST = 6;

    /**
     * Taken from nasController in onCreate; it owns the uploads map keyed by folder path and the
     * executor that copies picked files.
     */
    private UploadController uploadController;
    /**
     * Kept from onCreateContextMenu because onContextItemSelected only receives the menu item, not
     * the entry.
     */
    private DirEntry selectedEntry;
    /** Set while the folder chooser of a move is open; the listing is read again afterwards. */
    private boolean moveStarted;

    /**
     * Only the two upload actions are registered. A finish reloads the listing from the box, since
     * the file now exists there. Any other action is progress and only redraws the rows.
     */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Broadcasts.FILE_UPLOAD_FINISH_BROADCAST_ACTION.equals(intent.getAction())) {
                reload();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uploadController = nasController.getUploadController();
        // The add icon comes from this toolbar call, so its listener can only be attached
        // afterwards.
        setToolbarWithAddIcon("");
        add_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        // Long presses on rows now open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        prepareView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Broadcasts.FILE_UPLOAD_PROGRESS_BROADCAST_ACTION);
        filter.addAction(Broadcasts.FILE_UPLOAD_FINISH_BROADCAST_ACTION);
        // Registered here and unregistered in onPause, so the receiver only runs while the screen
        // is in front.
        registerReceiver(uploadReceiver, filter);
        // Returning from the folder chooser: the moved entries may have left this folder, so it is
        // listed again once and the flag is cleared.
        if (moveStarted) {
            moveStarted = false;
            reload();
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(uploadReceiver);
        super.onPause();
    }

    @Override
    public void reload() {
        // prepareView runs after each reload so the add icon matches isDiskDevicePath for what is
        // now shown.
        super.reload();
        prepareView();
    }

    /** Folders can be created and files uploaded on a disk, not among the disks. */
    @Override
    public void prepareView() {
        // The icon is only there once setToolbarWithAddIcon has run.
        if (add_icon != null) {
            add_icon.setVisibility(isDiskDevicePath() ? View.GONE : View.VISIBLE);
        }
    }

    /** The folder's entries, followed by the files being uploaded into it. */
    @Override
    public void bindEntries() {
        super.bindEntries();
        // A null or empty result leaves the listing exactly as super bound it, including its empty
        // view.
        List<DirEntry> uploads = uploadController.getCurrentPathUploads();
        if (uploads != null && !uploads.isEmpty()) {
            adapter.appendList(uploads);
            adapter.notifyDataSetChanged();
            // The empty view is hidden because the rows now hold uploads, even when the folder
            // itself had no entries.
            findViewById(R.id.empty).setVisibility(View.GONE);
        }
    }

    /** Files still being uploaded cannot be opened yet; while selecting, a tap selects. */
    @Override
    protected void onEntryClick(DirEntry entry) {
        // An uploading row ignores taps both in selection mode and out of it.
        if (entry.isUploading()) {
            return;
        }
        if (isSelecting()) {
            // Toggles the entry: one already in the selected set is unchecked, and any other is
            // checked.
            adapter.onCheckBoxClick(entry, !adapter.getSelected().contains(entry));
            adapter.notifyDataSetChanged();
        } else {
            super.onEntryClick(entry);
        }
    }

    private boolean isSelecting() {
        // Selection mode is the adapter's edit mode; the cast requires adapter to be a DirAdapter.
        return ((DirAdapter) adapter).isEditMode();
    }

    private void setSelecting(boolean selecting) {
        ((DirAdapter) adapter).setEditMode(selecting);
        // Entering or leaving selection mode always starts from an empty selection.
        adapter.getSelected().clear();
        adapter.notifyDataSetChanged();
    }

    /** Back ends selecting first. */
    @Override
    public void onBackPressed() {
        if (isSelecting()) {
            setSelecting(false);
        } else {
            super.onBackPressed();
        }
    }

    private void showAddDialog() {
        CharSequence[] items = { getString(R.string.CreateFolder), getString(R.string.UploadFile) };
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into items: 0 creates a folder, and 1 uploads a file.
                if (which == 0) {
                    Intent intent = new Intent(DirListActivity.this, CreateFolderActivity.class);
                    // The shown path and disk tell CreateFolderActivity where to create the
                    // folder.
                    intent.putExtra("path", nasController.getCurrentPath());
                    intent.putExtra("disk", nasController.getCurrentDiskName());
                    startActivityForResult(intent, CREATE_FOLDER_REQUEST);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // The picker accepts any MIME type, but only content that can be opened as a
                    // stream.
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(intent, UPLOAD_FILE_REQUEST);
                    } catch (ActivityNotFoundException e) {
                        DialogManager.showDialog(DirListActivity.this, R.string.NoAppToOpenFile);
                    }
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. For a new folder the returned name is not read, because
        // the reload lists it.
        if (resultCode == RESULT_OK) {
            if (requestCode == CREATE_FOLDER_REQUEST) {
                reload();
            } else if (requestCode == UPLOAD_FILE_REQUEST && data != null && data.getData() != null) {
                upload(data.getData());
            }
        }
    }

    /**
     * Copies the chosen file into the app's upload folder and queues it for the shown folder. It
     * is sent as ".name" and renamed when complete; meanwhile it is listed here with its progress.
     */
    private void upload(final Uri uri) {
        // These values are read now, on the UI thread, so the upload targets the folder shown when
        // the file was picked, even if the user browses elsewhere during the copy.
        final String name = getDisplayName(uri);
        final Integer deviceId = nasController.getDeviceId();
        final String diskName = nasController.getCurrentDiskName();
        final String path = nasController.getCurrentPath();
        if (name == null || deviceId == null) {
            // String.valueOf turns a null name into the text "null" for the alert.
            uploadController.showUploadAdditionAlert(false, String.valueOf(name));
            return;
        }
        uploadController.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // The copy runs off the UI thread; a null local path means the file could not be
                // saved locally.
                final String localPath = uploadController.saveFileAndAddToUpload(name, uri.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localPath == null) {
                            uploadController.showUploadAdditionAlert(false, name);
                        } else if (uploadController.addToUpload(deviceId, name, diskName, path + "/." + name, localPath, 0)) {
                            // A list is created the first time an upload goes into this folder
                            // path.
                            List<DirEntry> uploads = uploadController.getUploads().get(path);
                            if (uploads == null) {
                                uploads = new ArrayList<DirEntry>();
                                uploadController.getUploads().put(path, uploads);
                            }
                            // This is the row that bindEntries appends for the folder.
                            uploads.add(new DirEntry(name, localPath, true));
                            uploadController.showUploadAdditionAlert(true, name);
                            // The list is rebound only while the screen is alive and still shows
                            // the folder the upload went into.
                            if (!isFinishing() && path.equals(nasController.getCurrentPath())) {
                                bindEntries();
                            }
                        }
                    }
                });
            }
        });
    }

    private String getDisplayName(Uri uri) {
        // Asks the content provider for the file's display name only.
        Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // Used when there is no cursor, no row, or a null name. The last path segment may itself
        // be null, and then upload shows the failure alert.
        return uri.getLastPathSegment();
    }

    // ---- rename, delete, move ----

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position of the long-pressed row in the adapter.
        DirEntry entry = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Drives, uploads in progress and the disk list get no menu, and selectedEntry then keeps
        // its previous value.
        if (entry != null && !entry.isDrive() && !entry.isUploading() && !isDiskDevicePath()) {
            selectedEntry = entry;
            menu.setHeaderTitle(entry.getLabel());
            getMenuInflater().inflate(R.menu.dir_entry, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rename:
                showRenameDialog(selectedEntry);
                return true;
            case R.id.action_delete:
                showDeleteDialog(selectedEntry);
                return true;
            case R.id.action_move:
                startMove(selectedEntry);
                return true;
            case R.id.action_select:
                setSelecting(true);
                // setSelecting has just cleared the set, so this tap selects the pressed entry as
                // the first one.
                onEntryClick(selectedEntry);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void showRenameDialog(final DirEntry entry) {
        final EditText field = new EditText(this);
        field.setSingleLine();
        // Prefilled with the current name, so unchanged text can be detected below.
        field.setText(entry.getName());
        new AlertDialog.Builder(this).setTitle(R.string.Rename).setView(field)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = field.getText().toString().trim();
                        if (newName.isEmpty() || !BaseTextUtils.validateName(newName)) {
                            DialogManager.showDialog(DirListActivity.this, R.string.InvalidName);
                        } else if (!newName.equals(entry.getName())) {
                            showLoadingDialog(false);
                            // The rename happens inside the shown disk and folder, with the old
                            // and new names.
                            restClient.rename(new ChangeCallback(), nasController.getDevicePort(), nasController.getCurrentDiskName(),
                                    nasController.getCurrentPath(), entry.getName(), newName);
                        }
                    }
                }).setNegativeButton(R.string.Cancel, null).show();
    }

    private void showDeleteDialog(final DirEntry entry) {
        DialogManager.showDialog(this, DialogManager.getConfirmationDialogBuilder(this, null,
                getString(R.string.DeleteEntryConfirmation, entry.getLabel()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingDialog(false);
                        // The entry's directory flag is sent along with its name.
                        restClient.removeEntry(new ChangeCallback(), nasController.getDevicePort(), nasController.getCurrentDiskName(),
                                nasController.getCurrentPath(), entry.getName(), entry.isDirectory());
                    }
                }).create());
    }

    /**
     * Opens the folder chooser at the shown folder; it moves the entry, or the selected entries, and
     * shows the destination.
     */
    private void startMove(DirEntry entry) {
        // The selected entries are moved when selecting with at least one selected; otherwise only
        // the pressed entry is moved. The selection is copied because setSelecting(false) below
        // clears it.
        List<DirEntry> moved = isSelecting() && !adapter.getSelected().isEmpty()
                ? new ArrayList<DirEntry>(adapter.getSelected()) : Collections.singletonList(entry);
        ArrayList<String> names = new ArrayList<String>();
        // The chooser gets every moved name, plus the subset of names that are folders.
        ArrayList<String> folders = new ArrayList<String>();
        for (DirEntry e : moved) {
            names.add(e.getName());
            if (e.isDirectory()) {
                folders.add(e.getName());
            }
        }
        setSelecting(false);
        nasController.resetDestinationLocation();
        Intent intent = new Intent(this, DirChooserActivity.class);
        intent.putStringArrayListExtra(Broadcasts.MOVE_FILEFOLDER_ACTION, names);
        intent.putStringArrayListExtra(Broadcasts.MOVE_FOLDER_ACTION, folders);
        // The chooser lists directories only, since a destination must be a folder.
        intent.putExtra(EXTRA_DIR_ONLY, true);
        // Set before the chooser opens, so the onResume that follows its return reloads this
        // folder.
        moveStarted = true;
        startActivity(intent);
    }

    /** Result of a rename or a delete: the folder is listed again. */
    class ChangeCallback extends ChangeResultCallback {

        ChangeCallback() {
            super(DirListActivity.this);
        }

        @Override
        protected void onChanged() {
            // A successful rename or delete lists the folder again; a failure has already shown a
            // dialog in ChangeResultCallback.
            reload();
        }
    }
}
