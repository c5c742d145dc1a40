/*
 * Lets the user browse to a destination folder on the NAS and move the selected files and folders
 * there, reusing the parent directory list but keeping its own destination location stack in
 * nasController. In MOVE mode, navigation, title, root checks and reloads read and write the
 * destination stack, while other modes defer to the parent. onCreate calls prepareView, which
 * shows the choose-destination hint, the buttons, or the moving dialog, and wires the Move button
 * to moveFileFolder. That method sends one request per item and keeps a count, and each
 * MoveFileFolderCallback reply reports back. Opening a folder starts a new instance of this
 * activity with the same extras, so one activity exists per level of depth.
 */
package com.weldenor.aladdinmobile.activity.nas;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.DirChooserAdapter;
import com.weldenor.aladdinmobile.adapter.SimpleMediaListAdapter;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.http.InternetBoxResponse;
import com.weldenor.commoninterface.http.InternetBoxResponseCallback;
import com.weldenor.commoninterface.http.RestClient;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.Disk;
import com.weldenor.commoninterface.models.Location;
import com.weldenor.commoninterface.models.ResponseCode;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Directory chooser whose mode decides whether navigation works on the destination stack or on the
 * current one.
 */
public class DirChooserActivity extends SimpleDirListActivity {
    private static final String TAG = "DirChooserActivity";

    /**
     * Starts as MOVE; setupButtons sets MOVE again when the intent carries the move list.
     */
    private ChooserType chooserType = ChooserType.MOVE;
    /**
     * Number of move replies still awaited. While above zero, prepareView hides the buttons and
     * shows the moving dialog again.
     */
    private int counter;

    enum ChooserType {
        MOVE, UPLOAD;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareView();
    }

    @Override
    protected SimpleMediaListAdapter createDirAdapter() {
        return new DirChooserAdapter(this, dirOnly);
    }

    @Override
    public void killReceiverRegister() {
        // Registers for two actions, so either broadcast closes this chooser through the inherited
        // killReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldenor.aladdinmobile.kill");
        intentFilter.addAction("com.weldenor.aladdinmobile.killCHooser");
        registerReceiver(killReceiver, intentFilter);
    }

    private void showMovingDialog() {
        // The item count is formatted into the string resource, so the dialog shows how many items
        // are still moving.
        String message = String.format(getString(R.string.MovingItems), counter);
        showLoadingDialog(message, false);
    }

    private void moveFileFolder() {
        // Sends the move requests for every name in the intent's move list to the current
        // destination, picking an endpoint per item by disk and type.
        CrashlyticsLog.d(TAG, "moveFileFolder");
        Bundle b = getIntent().getExtras();
        ArrayList<String> fileNames = b.getStringArrayList("com.weldenor.aladdinmobile.moveFileFolder");

        // With nothing to move, it returns before any flag, count or dialog changes.
        if (fileNames == null || fileNames.isEmpty()) {
            CrashlyticsLog.e(TAG, "fileNames null or empty");
            return;
        }

        // This preview flag is cleared again on the last success, on a failure, or in showError.
        app.setMovedToPreview(true);
        // One reply is expected per item; for example, three names need three successful replies
        // before the move finishes.
        counter = fileNames.size();

        // refuse the whole move if any item already exists in the destination
        for (String fileName : fileNames) {
            boolean alreadyExists = nasController.findEntry(fileName) != null;
            if (alreadyExists) {
                // The count is reset so that prepareView treats no move as in progress.
                counter = 0;
                DialogManager.showDialog(
                        this,
                        DialogManager.createAlertDialog(this, null,
                                Integer.valueOf(R.string.FileFolderAlreadyExists),
                                R.string.Continue));
                return;
            }
        }

        // The dialog opens before any request is sent, so early replies can dismiss it.
        showMovingDialog();
        Disk destinationDisk = nasController.getDestinationDisk();
        String destinationPath = nasController.getDestinationPath();

        // On the same disk each item goes through moveFile. The early return keeps these items out
        // of the cross-disk loop below.
        if (nasController.getCurrentDisk().equals(destinationDisk)) {
            for (String fileName : fileNames) {
                String filePath = RestClient.buildPath(nasController.getCurrentDiskName(), nasController.getCurrentPath(), fileName);

                CrashlyticsLog.d(TAG, "moveFile - same disk");
                restClient.moveFile(new MoveFileFolderCallback(), nasController.getDevicePort(), filePath, destinationPath, fileName);
            }

            return;
        }

        // Read only for cross-disk moves, to tell folders from files among the moved names.
        ArrayList<String> folderNames = b.getStringArrayList("com.weldenor.aladdinmobile.moveFolders");

        for (String fileName : fileNames) {
            boolean isFolder = folderNames.contains(fileName);
            String fromFolderPath = RestClient.buildPath(nasController.getCurrentDiskName(), nasController.getCurrentPath(), fileName);
            // An empty name makes this the destination folder itself, not a path inside it.
            String toFolderPath = RestClient.buildPath(destinationDisk.getName(), destinationPath, "");

            if (isFolder) {
                Integer deviceId = nasController.getDeviceId();

                // A folder move is skipped when no device id is known, and it goes through
                // nasController instead of a MoveFileFolderCallback.
                if (deviceId != null) {
                    CrashlyticsLog.d(TAG, "moveFolder - different disk");

                    nasController.moveFolder(deviceId, fromFolderPath, toFolderPath);
                }
            } else {
                CrashlyticsLog.d(TAG, "moveFile - different disk");

                restClient.moveFileBetweenDisks(new MoveFileFolderCallback(), nasController.getDevicePort(), fromFolderPath, toFolderPath, fileName);
            }
        }
    }

    @Override
    protected void setTitle() {
        // In MOVE mode the title is the destination's current folder name, not the source
        // folder's.
        if (chooserType == ChooserType.MOVE) {
            setTitle(nasController.getDestinationPathCurrentDir());
        } else {
            super.setTitle();
        }
    }

    @Override
    public void bindEntries() {
        // When the user browses the folder the items come from, the directories being moved are
        // flagged hidden, so they cannot be opened as a destination. Files are not flagged.
        if (chooserType == ChooserType.MOVE && nasController.isDestinationEqualsCurrent()) {
            Bundle b = getIntent().getExtras();
            ArrayList<String> fileNames = b.getStringArrayList("com.weldenor.aladdinmobile.moveFileFolder");

            if (fileNames != null && !fileNames.isEmpty()) {
                List<DirEntry> entries = nasController.getEntries();

                for (DirEntry entry : entries) {
                    for (String fileName : fileNames) {
                        if (entry.isDirectory() && entry.getName().equals(fileName)) {
                            entry.setHiddenForMoving(true);
                        }
                    }
                }
            }
        }

        super.bindEntries();
    }

    @Override
    public void reload() {
        // The loading dialog is shown before the path request is sent.
        showLoadingDialog(false);

        if (chooserType == ChooserType.MOVE) {
            String movePath = nasController.getDestinationPath();
            Integer deviceId = nasController.getDeviceId();

            if (movePath != null && deviceId != null) {
                int diskNum = nasController.getDeviceDiskNum();
                Disk destinationDisk = nasController.getDestinationDisk();

                // The disk name is null only at "/" when the device does not have exactly one disk
                // or no destination disk is set. For example, "/" with two disks gives null, "/"
                // with one disk and a set destination disk gives that disk's name, and any deeper
                // path gives the destination disk's name.
                String diskName = (movePath.equals("/") && (diskNum != 1 || destinationDisk == null)) ? null : destinationDisk.getName();

                restClient.getPath(new GetPathCallback(), nasController.getDevicePort(), diskName, movePath);
            }
        } else {
            super.reload();
        }

        // Visibility is refreshed right after the reload starts, so the buttons match the new
        // path.
        prepareView();
    }

    @Override
    public boolean isDiskDevicePath() {
        // In MOVE mode the root check uses the destination path, not the source path.
        return chooserType == ChooserType.MOVE ? BaseNavigationUtils.isRootPath(nasController.getDestinationPath()) : super.isDiskDevicePath();
    }

    @Override
    protected boolean reloadDisks() {
        // The flag passed is false in MOVE mode and true in any other mode.
        return reloadDisks(chooserType != ChooserType.MOVE);
    }

    /**
     * Sets up the icons, the create-folder action and, in move mode, the Move action.
     */
    public void setupButtons() {
        TextView mainButton = (TextView) findViewById(R.id.main_button);
        TextView createFolderButton = (TextView) findViewById(R.id.create_folder_button);

        BaseUtils.setToolbarItemColoredDrawable(getResources(), mainButton, R.drawable.ic_menu_select);
        BaseUtils.setToolbarItemColoredDrawable(getResources(), createFolderButton, R.drawable.ic_menu_add_blck);

        // "/" cannot be a destination, so Move is disabled there.
        mainButton.setEnabled(!nasController.getDestinationPath().equals("/"));

        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        createFolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DirChooserActivity.this, CreateFolderActivity.class);
                String path = nasController.getDestinationPath();
                String diskName = nasController.getDestinationDisk().getName();

                intent.putExtra("path", path);
                intent.putExtra("disk", diskName);

                CrashlyticsLog.d(TAG, "New folder create in " + path + " disk " + diskName);

                // Request code 5 is the one onActivityResult handles for a created folder.
                startActivityForResult(intent, 5);
            }
        });

        // Only the move-list extra wires a click listener to the main button in this method.
        if (b.containsKey("com.weldenor.aladdinmobile.moveFileFolder")) {
            chooserType = ChooserType.MOVE;
            mainButton.setText(R.string.Move);
            mainButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    moveFileFolder();
                }
            });
        }
    }

    @Override
    public void prepareView() {
        // Three states: at a disk or device root with no move running, only the hint shows. While
        // a move is running, both panels hide and the moving dialog reappears. Otherwise the
        // buttons show.
        if (isDiskDevicePath() && counter <= 0) {
            findViewById(R.id.choose_destination).setVisibility(View.VISIBLE);
            findViewById(R.id.chooser_buttons).setVisibility(View.GONE);
        } else {
            if (counter > 0) {
                findViewById(R.id.choose_destination).setVisibility(View.GONE);
                findViewById(R.id.chooser_buttons).setVisibility(View.GONE);

                showMovingDialog();
            } else {
                findViewById(R.id.choose_destination).setVisibility(View.GONE);
                findViewById(R.id.chooser_buttons).setVisibility(View.VISIBLE);

                setupButtons();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5:
                    // user create a new child folder for current directory

                    newName = data.getStringExtra("name");
                    CrashlyticsLog.d(TAG, "New folder created " + newName);

                    // The new folder is pushed onto the destination stack, so the instance started
                    // next opens inside it.
                    nasController.pushDestinationLocation(newName, newName);

                    // restart current activity
                    CrashlyticsLog.d(TAG, "Location changed to " + nasController.getDestinationPath());
                    startActivity(getOnDirClickIntent());
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public Intent getOnDirClickIntent() {
        Intent currentIntent = getIntent();

        // Copying the extras and type keeps the new instance in the same mode with the same list
        // of moved items.
        Intent i = new Intent(this, DirChooserActivity.class);
        i.putExtras(currentIntent);
        i.setType(currentIntent.getType());

        return i;
    }

    @Override
    protected void updateDirPath(DirEntry e) {
        if (chooserType == ChooserType.MOVE) {
            // A drive entry sets the destination disk, and any other entry adds a level to the
            // destination path.
            if (e.isDrive()) {
                nasController.setDestinationDisk(e.getName(), e.getLabel(), e.getTypeIcon());
            } else {
                nasController.pushDestinationLocation(e.getName(), e.getName());
            }
        } else {
            super.updateDirPath(e);
        }
    }

    @Override
    protected Location getPathLastPart() {
        return chooserType == ChooserType.MOVE ? nasController.getDestinationPathLastPart() : super.getPathLastPart();
    }

    @Override
    public void popCurrentPath() {
        int pathSize;

        // In MOVE mode the destination stack is popped; otherwise the current stack is.
        if (chooserType == ChooserType.MOVE) {
            nasController.popDestinationLocation();
            pathSize = nasController.getDestinationPathSize();
        } else {
            nasController.popCurrentLocation();
            pathSize = nasController.getCurrentPathSize();
        }

        if (pathSize == 0) {
            // this is already a device top dir:
            // we are done - exit this activity
            app.killChooserActivities();
        } else {
            reload();
        }
    }

    /**
     * Counts down the replies. Only the last one dismisses the dialog, makes the destination the
     * current location and closes every chooser.
     */
    public void handleMoveSuccess() {
        CrashlyticsLog.d(TAG, "handleMoveSuccess");

        // For example, with three items the first two successes leave the dialog open, and the
        // third triggers the finish.
        counter--;

        if (counter == 0) {
            app.setMovedToPreview(false);
            DialogManager.dismissDialog(progressDialog);
            nasController.changeCurrentToDestination();
            app.killChooserActivities();
        }
    }

    public void handleMoveFailure() {
        CrashlyticsLog.w(TAG, "handleMoveFailure");

        // A single failure ends the move for every item: the dialog is dismissed even if other
        // replies are still awaited.
        app.setMovedToPreview(false);
        DialogManager.dismissDialog(progressDialog);
        handleCommunicationProblem();
    }

    class MoveFileFolderCallback extends InternetBoxResponseCallback {
        /**
         * prepareResult fills these fields from the reply, and sendResult reads them to choose
         * success or error.
         */
        private int progress;
        private String status;
        private int resultCode;

        public MoveFileFolderCallback() {
            super(DirChooserActivity.this.app);
        }

        @Override
        protected void prepareResult(InternetBoxResponse response) throws Exception {
            JSONObject result = response.getJson();
            // A streamed reply (transport=stream) is a row of progress objects; the last one tells
            // how the move ended.
            JSONTokener objects = new JSONTokener(response.getText());
            // nextClean skips whitespace. On '{' the reader steps back so nextValue can parse the
            // whole object, and this repeats until something other than an object follows. For
            // "{..progress 50..}{..progress 100..}" the result is the second object. If the text
            // does not start with an object, the getJson value is kept.
            while (objects.nextClean() == '{') {
                objects.back();
                result = (JSONObject) objects.nextValue();
            }

            // optString gives an empty string and optInt gives 0 when a key is missing, so a reply
            // without status falls through to the hc check.
            status = result.optString("status");
            progress = result.optInt("progress");
            resultCode = result.optInt("hc");
        }

        @Override
        protected void sendResult() throws Exception {
            // A non-blank status decides the outcome; otherwise the numeric hc code does.
            if (!BaseTextUtils.isBlank(status)) {
                CrashlyticsLog.d(TAG, "Moving status: " + status);

                if (status.equals("SUCCESS")) {
                    handleMoveSuccess();
                } else if (status.equals("PENDING")) {
                    CrashlyticsLog.d(TAG, "Moving progress: " + progress);

                    // A reply that ends PENDING at progress 100 counts as done; one that ends lower
                    // stopped before the move was done.
                    if (progress == 100) {
                        handleMoveSuccess();
                    } else {
                        showError(R.string.ErrorOccurred);
                    }
                } else {
                    showError(R.string.ErrorOccurred);
                }
            } else {
                // OK counts as one success, an already-exists code gets its own message, and any
                // other code gets a generic error.
                if (resultCode == ResponseCode.OK.getValue()) {
                    handleMoveSuccess();
                } else if (resultCode == ResponseCode.ALREADY_EXISTS_ERROR
                        .getValue()) {
                    showError(R.string.FileFolderAlreadyExists);
                } else {
                    showError(R.string.ErrorOccurred);
                }

            }

        }

        /**
         * Clears the preview flag, dismisses the progress dialog and shows the message. The count
         * is left as it is, and tapping the dialog closes all chooser activities.
         */
        public void showError(int msgId) {
            CrashlyticsLog.d(TAG, "showError");
            DirChooserActivity.this.app.setMovedToPreview(false);
            DialogManager.dismissDialog(DirChooserActivity.this.progressDialog);
            DialogManager.showDialog(DirChooserActivity.this, null, getString(msgId), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DirChooserActivity.this.app.killChooserActivities();
                }
            });
        }

        @Override
        protected void handleError(String msg) {
            // Logs under classsName, then handles a transport error like a failed move.
            CrashlyticsLog.e(classsName, "Error occured msg=" + msg);
            handleMoveFailure();
        }
    }

}
