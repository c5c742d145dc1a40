package com.weldenor.aladdinmobile.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.http.InternetBoxResponse;
import com.weldenor.commoninterface.http.InternetBoxResponseCallback;
import com.weldenor.commoninterface.http.RestClient;
import com.weldenor.commoninterface.models.DirEntry;
import com.weldenor.commoninterface.models.ResponseCode;
import com.weldenor.commoninterface.upload.DbAdapter;
import com.weldenor.commoninterface.upload.UploadFileTask;
import com.weldenor.commoninterface.upload.UploadHandler;
import com.weldenor.commoninterface.upload.UploadedFile;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Handles uploads to NAS.
 *
 */
public class UploadController implements UploadHandler {
    private static final String TAG = "UploadController";

    /**
     * Map of file upload lists.
     */
    private Map<String, List<DirEntry>> uploads = new HashMap<String, List<DirEntry>>();

    private AladdinApplication app;

    private RemoteNASController nasController;

    /**
     * True if currently there is an upload to NAS in progress.
     */
    private boolean isUploadOn;

    private RestClient restClient;

    /**
     * Executor service.
     */
    private ExecutorService executorService;

    /**
     * Main thread handler.
     */
    private Handler mainHandler;

    /**
     * Uploaded files database.
     */
    private DbAdapter dbAdapter;

    /**
     * Object which represents file upload task.
     */
    private UploadFileTask fileUploadTask;

    /**
     * Constructor.
     *
     * @param app
     *            - Aladdin application
     * @param nasController
     *            - controller for NAS
     */
    public UploadController(AladdinApplication app, RemoteNASController nasController) {
        this.app = app;
        this.nasController = nasController;
        restClient = nasController.getRestClient();
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        mainHandler = new Handler(app.getMainLooper());
        // The database is opened on the worker thread to keep disk work off the main thread. The
        // follow-up step is posted back to the main looper.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                prepareUploadDatabase();
            }
        });
    }

    /**
     * Creates database adapter for uploads.
     */
    private void prepareUploadDatabase() {
        // The gate is reset before the adapter exists, so the first onDatabaseReady call can start
        // processing any rows left from an earlier session.
        isUploadOn = false;
        dbAdapter = new DbAdapter(app.getApplicationContext());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDatabaseReady();
            }
        });
    }

    /**
     * Called when upload database is ready.
     */
    private void onDatabaseReady() {
        CrashlyticsLog.i(TAG, "onDatabaseReady");
        // The isUploadOn flag acts as a single-upload gate. It is set before the background query
        // is queued, so a second trigger arriving meanwhile is ignored instead of starting a
        // parallel upload.
        if (nasController.isLoggedIn() && !isUploadOn) {
            isUploadOn = true;
            processUpload(-1);
        }
    }

    /**
     * Prepares bundle for given device.
     *
     * @param deviceId
     *            - id of device
     */
    private Bundle getUploadFromDatabase(int deviceId) {
        Bundle result = null;
        if (dbAdapter.open() == null) {
            CrashlyticsLog.e(TAG, "Failed to open database");
        } else {
            if (!nasController.isDeviceActive()) {
                CrashlyticsLog.e(TAG, "NAS disk not active");
            } else {
                Cursor results;
                String username = app.getUsername();
                // A device id of -1 means any device: rows for every device of the current user
                // are selected.
                if (deviceId == -1) {
                    results = dbAdapter.selectAll(username);
                } else {
                    results = dbAdapter.selectAll(username, deviceId);
                }
                if (results != null && results.moveToFirst()) {
                    boolean foundActiveDisk = false;
                    result = new Bundle();
                    // The loop stops at the first row for which the device reports active. Only
                    // one row is turned into a bundle per call, so uploads are processed one at a
                    // time.
                    while (!foundActiveDisk && !results.isAfterLast()) {
                        if (nasController.isDeviceActive()) {
                            setupBundle(result, results);
                            foundActiveDisk = true;
                        }
                        results.moveToNext();
                    }
                    // When no row qualifies, the busy flag is cleared so that a later
                    // checkUploadState call can start processing again. The null result stops
                    // processUpload from posting any work.
                    if (!foundActiveDisk) {
                        isUploadOn = false;
                        result = null;
                    }
                    results.close();
                    dbAdapter.close();
                } else {
                    CrashlyticsLog.d(TAG, "Results null or empty");
                    if (results != null) {
                        results.close();
                    }
                    dbAdapter.close();
                    isUploadOn = false;
                }
            }
        }
        // Nothing to upload now (also when the database fails or the device is inactive): the gate
        // opens again, so the next checkUploadState resumes the queue.
        if (result == null) {
            isUploadOn = false;
        }
        return result;
    }

    /**
     * Fills bundle.
     *
     * @param result
     *            - bundle to be filled
     * @param results
     *            - database query result
     */
    private void setupBundle(Bundle result, Cursor results) {
        // The column indexes must match the table layout used by DbAdapter. The cursor must
        // already be positioned on a row.
        result.putString("user", results.getString(6));
        result.putLong("id", results.getLong(0));
        result.putInt("deviceId", results.getInt(5));
        result.putString("url", results.getString(2));
        result.putString("source", results.getString(1));
        result.putLong("size", results.getLong(4));
        result.putLong("sent", results.getLong(3));
        result.putString("diskName", results.getString(7));
    }

    /**
     * Prepares bundle for upload. Checks if there is another upload to process in database.
     *
     * @param deviceId
     *            - deviceId or -1 for any device
     */
    private void processUpload(final int deviceId) {
        // All database access goes through the same executor, which is single-threaded unless
        // replaced. This serialises reads, inserts, progress updates and deletes on the shared
        // adapter.
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                final Bundle result = getUploadFromDatabase(deviceId);
                if (result != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initUploadWithData(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts new upload task.
     *
     * @param result
     *            - data for upload task
     */
    private void initUploadWithData(Bundle result) {
        String user = result.getString("user");
        long uploadId = result.getLong("id");
        int deviceId = result.getInt("deviceId");
        int devPort = nasController.getDevicePort();
        // A port of -1 means the device is not found or not active. The row stays queued and the
        // gate opens, so the upload resumes once the device is active again.
        if (devPort == -1) {
            CrashlyticsLog.w(TAG, "Upload failed. Device not found or not active");
            isUploadOn = false;
        } else {
            String source = result.getString("source");
            String diskName = result.getString("diskName");
            String url = result.getString("url");
            long size = result.getLong("size");
            long sent = result.getLong("sent");

            int lastIndexOfDel = url.lastIndexOf("/");
            String name = url.substring(lastIndexOfDel + 2);
            String path = url.substring(0, lastIndexOfDel);

            CrashlyticsLog.i(TAG, "File to upload: id=" + uploadId + ", source=" + source + ", url=" + url + ", size=" + size + ", sent=" + sent
                    + ", user=" + user + ", deviceId=" + deviceId + ", devPort= " + devPort + "diskName= " + diskName);

            try {
                String encodedUrl = BaseNavigationUtils.getEncodedUrlString(devPort, diskName, url, null, null);
                CrashlyticsLog.i(TAG, "encodedUrl " + encodedUrl);
                // Passing the stored "sent" count lets the task continue a partially sent file
                // rather than start again from zero.
                fileUploadTask = new UploadFileTask(uploadId, encodedUrl, source, name, path, diskName, this, sent, size,
                        nasController.getUploadBlockSize(deviceId));
                fileUploadTask.executeTask("");
            } catch (URISyntaxException e) {
                CrashlyticsLog.w(TAG, "Upload failed.: " + e.getMessage());
                // A malformed URL is treated like a failed transfer: the row is deleted and the
                // next queued upload is started, so one bad entry cannot block the queue.
                handleUploadError(uploadId, url.substring(url.lastIndexOf("/") + 2));
            }
        }
    }

    /**
     * Checks if there is an upload to process for given device.
     *
     * @param deviceId
     *            - deviceId or -1 for any device
     */
    public void checkUploadState(int deviceId) {
        CrashlyticsLog.d(TAG, "checkUploadState for deviceId=" + deviceId);
        // This is the single entry point for starting the queue. It does nothing while an upload
        // is running or the NAS session is not logged in. Callers use -1 to take the next row for
        // any device.
        if (nasController.isLoggedIn() && !isUploadOn) {
            isUploadOn = true;
            processUpload(deviceId);
        } else {
            CrashlyticsLog.d(TAG, "Upload is on or not logged in");
        }
    }

    /**
     * Calculates file size.
     *
     * @param fileURI
     *            - file URL
     */
    private long getFileSize(String fileURI) {
        return (new File(fileURI)).length();
    }

    /**
     * Adds file to upload database.
     *
     * @param deviceId
     *            - device ID
     * @param name
     *            - file name
     * @param diskName
     *            - disk name
     * @param path
     *            - file path
     * @param fileURI
     *            - file URI
     * @param fileSize
     *            - file size
     */
    private void addFileToDatabase(final int deviceId, final String name, final String diskName, final String path, final String fileURI,
            final long fileSize) {
        if (dbAdapter.open() == null) {
            CrashlyticsLog.e(TAG, "Failed to open database");
        } else {
            UploadedFile uploadEntry = new UploadedFile(0, deviceId, diskName, fileURI, path, app.getUsername(), fileSize, 0);
            long result = dbAdapter.insertRow(uploadEntry);
            if (result == -1) {
                CrashlyticsLog.w(TAG, "Failed to queue upload. Error");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUploadAdditionAlert(false, name);
                    }
                });
            } else {
                CrashlyticsLog.d(TAG, "File upload successfully queued");
            }
            dbAdapter.close();
            // The queue is only rechecked after a successful insert and after the adapter is
            // closed. The check runs on the main thread for the controller's current device, and
            // is skipped when that device id is null.
            if (result != -1) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Integer deviceId = nasController.getDeviceId();
                        if (deviceId != null) {
                            checkUploadState(deviceId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds new upload.
     *
     * @param deviceId
     *            - device ID
     * @param name
     *            - file name
     * @param diskName
     *            - disk name
     * @param path
     *            - file path
     * @param fileURI
     *            - file URI
     * @param fileSize
     *            - file size
     */
    public boolean addToUpload(final int deviceId, final String name, final String diskName, final String path, final String fileURI,
            long fileSize) {
        CrashlyticsLog.d(TAG, "addToUpload for file " + fileURI + " to path:" + path + ", deviceId=" + deviceId + ", diskName= " + diskName);
        // A size of 0 means the caller did not know the size, so it is read from disk. A missing
        // file also reports length 0 and is rejected here. This means a genuinely empty file can
        // never be queued.
        if (fileSize == 0) {
            if (fileURI == null || (fileSize = getFileSize(fileURI)) == 0) {
                CrashlyticsLog.d(TAG, "File does not exist! Upload not queued");
                showUploadAdditionAlert(false, name);
                return false;
            }
            CrashlyticsLog.d(TAG, "File " + fileURI + " has size " + fileSize);
        }
        // A copy is taken because the parameter is reassigned above, and only effectively final
        // locals can be captured by the Runnable.
        final long uploadSize = fileSize;
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                addFileToDatabase(deviceId, name, diskName, path, fileURI, uploadSize);
            }
        });
        // The return value only means the request was handed to the worker. An insert failure is
        // reported later through an alert posted to the main thread.
        return true;
    }

    /**
     * Handles upload completion.
     *
     * @param uploadId
     *            - upload ID
     * @param name
     *            - file name
     */
    private void handleUploadComplete(long uploadId, String name) {
        CrashlyticsLog.d(TAG, "handleUploadComplete for uploadId=" + uploadId + " name=" + name);
        showUploadFinishedAlert(true, name);
        deleteFromDatabaseAndCheckNextUpload(uploadId);
    }

    /**
     * Handles upload progress.
     *
     * @param uploadId
     *            - upload ID
     * @param sent
     *            - bytes sent so far
     */
    private void handleUploadProgress(final long uploadId, final long sent) {
        CrashlyticsLog.d(TAG, "handleUploadProgress for uploadId=" + uploadId + " sent=" + sent);
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                if (dbAdapter.open() == null) {
                    CrashlyticsLog.e(TAG, "Failed to open database");
                } else {
                    // Only the id and sent fields of this entry matter for the update; the other
                    // fields are placeholders.
                    boolean result = dbAdapter.updateRow(new UploadedFile(uploadId, 0, null, null, null, null, 0, sent));
                    if (!result) {
                        CrashlyticsLog.w(TAG, "Failed to update row for uploadId=" + uploadId + ". Error");
                    }
                    dbAdapter.close();
                }
            }
        });
    }

    /**
     * Handles removal of finished file upload from database. Handles next file upload.
     *
     * @param uploadId
     *            - upload ID
     */
    private void deleteFromDatabaseAndCheckNextUpload(final long uploadId) {
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                if (dbAdapter.open() == null) {
                    CrashlyticsLog.e(TAG, "Failed to open database");
                } else {
                    boolean result = dbAdapter.deleteRow(uploadId);
                    if (!result) {
                        CrashlyticsLog.w(TAG, "Failed to delete row for uploadId =" + uploadId);
                    } else {
                        CrashlyticsLog.d(TAG, "Row deleted for uploadId=" + uploadId);
                    }
                    // The gate is cleared even when the delete fails, so the queue keeps moving. A
                    // row that failed to delete may then be picked again by the following check.
                    isUploadOn = false;
                    dbAdapter.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check for the next upload is posted to the main thread, the same
                            // thread that starts uploads and sets the gate.
                            checkUploadState(-1);
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles upload error.
     *
     * @param uploadId
     *            - upload ID
     * @param name
     *            - file name
     */
    private void handleUploadError(long uploadId, String name) {
        CrashlyticsLog.d(TAG, "handleUploadError for uploadId=" + uploadId);
        showUploadFinishedAlert(false, name);
        deleteFromDatabaseAndCheckNextUpload(uploadId);
    }

    /**
     * Gets executor service.
     */
    public ExecutorService getExecutorService() {
        // The executor is created lazily in case setExecutorService replaced it with null, so
        // callers always get a usable executor.
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        return executorService;
    }

    /**
     * Sets executor service.
     */
    public void setExecutorService(ExecutorService service) {
        executorService = service;
    }

    /**
     * Copies file from given URI into temporary upload directory.
     *
     * @param name
     *            - file name
     * @param src
     *            - URI of source file
     * @return path of copied file or null on failure
     */
    public String saveFileAndAddToUpload(String name, String src) {
        // Any failure to open or copy is logged and yields null. The input stream is closed on
        // every path.
        InputStream input = null;
        String shareLocalPath = null;
        try {
            ContentResolver cr = app.getContentResolver();
            input = cr.openInputStream(Uri.parse(src));
            shareLocalPath = writeFile(input, name);
        } catch (Exception e) {
            CrashlyticsLog.d(TAG, "Exception in saveFileAndAddToUpload: " + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    CrashlyticsLog.d(TAG, "Exception in saveFileAndAddToUpload: " + e.getMessage());
                }
            }
        }
        return shareLocalPath;
    }

    /**
     * Writes file from input stream to local storage.
     *
     * @param src
     *            - input stream
     * @param fileName
     *            - name of file when saving in local storage
     * @return file path
     * @throws IOException
     *             - IO exception
     */
    private String writeFile(InputStream src, String fileName) throws IOException {
        String uploadDirectory = nasController.generateTempDirectoryForUpload();
        File dir = new File(uploadDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File output = new File(uploadDirectory, fileName);
        // A trailing separator is added so that a sibling directory sharing the same prefix, such
        // as "upload2" next to "upload", does not pass the prefix check.
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Resolving both paths canonically rejects a file name that would land outside the upload
        // directory, such as one containing "../" segments or a symbolic link that points
        // elsewhere.
        if (!output.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        output.createNewFile();
        BaseUtils.copy(src, output);
        return output.getPath();
    }

    /**
     * Cancels current upload.
     */
    public void suspendUpload() {
        // The task is only cancelled when an upload is marked running and not already cancelled.
        // The gate is cleared in every case, so the next checkUploadState can restart the queue.
        if ((isUploadOn) && (fileUploadTask != null) && (!fileUploadTask.isCancelled())) {
            fileUploadTask.cancel(true);
            CrashlyticsLog.d(TAG, "current upload is canceled");
        }
        isUploadOn = false;
    }

    /**
     * Gets upload map.
     */
    public Map<String, List<DirEntry>> getUploads() {
        return uploads;
    }

    /**
     * Gets uploads for current path.
     */
    public List<DirEntry> getCurrentPathUploads() {
        return uploads.get(nasController.getCurrentPath());
    }

    /**
     * Sends broadcast if upload list changed.
     *
     * @param path
     *            - path when upload list change occured
     * @param isFinished
     *            - true if upload is finished
     */
    private void notifyIfListChanged(String path, boolean isFinished) {
        String currentPath = nasController.getCurrentPath();
        // A broadcast is sent only when the change concerns the directory currently shown. A null
        // current path would throw here.
        if (currentPath.equals(path)) {
            app.sendDeviceStatusBroadcast(isFinished ? "com.weldenor.aladdinmobile.fileUploadFinish"
                    : "com.weldenor.aladdinmobile.fileUploadProgress");
        }
    }

    /**
     * Removes given upload from upload map.
     *
     * @param uploadId
     *            - upload ID
     * @param name
     *            - upload name
     * @param path
     *            - path to upload
     */
    private void removeUpload(long uploadId, String name, String path) {
        List<DirEntry> currentUploads = uploads.get(path);
        if (currentUploads != null) {
            DirEntry finishedUpload = BaseUtils.findEntry(name, currentUploads);
            if (finishedUpload != null) {
                currentUploads.remove(finishedUpload);
                // An empty list is removed from the map so getCurrentPathUploads returns null
                // rather than an empty list for that path.
                if (currentUploads.isEmpty()) {
                    uploads.remove(path);
                }
                notifyIfListChanged(path, true);
            }
        }
    }

    /**
     * Handles upload error.
     *
     * @param uploadId
     *            - upload ID
     * @param name
     *            - upload name
     * @param path
     *            - path to upload
     * @param url
     *            - file URL
     */
    @Override
    public void onUploadError(long uploadId, String name, String path, String url) {
        CrashlyticsLog.e(TAG, "Upload error");
        // After a failed transfer, the partly written remote file is asked to be removed,
        // independently of the local row deletion that follows.
        restClient.removeFile(new RemoveFileCallback(), url);
        removeUpload(uploadId, name, path);
        handleUploadError(uploadId, name);
    }

    /**
     * Handles upload complete.
     *
     * @param uploadId
     *            - upload ID
     * @param name
     *            - upload name
     * @param path
     *            - path to upload
     * @param diskName
     *            - disk name
     * @param url
     *            - file URL
     */
    @Override
    public void onUploadComplete(long uploadId, String name, String path, String diskName, String url) {
        CrashlyticsLog.d(TAG, "Upload complete of file: " + name);
        // The rename result is handled asynchronously by RenameFileCallback. The local row is
        // deleted and the next upload started without waiting for it.
        restClient.renameFile(new RenameFileCallback(name, url), url, path, name);
        removeUpload(uploadId, name, path);
        handleUploadComplete(uploadId, name);
    }

    /**
     * Handles upload progress.
     *
     * @param uploadId
     *            - upload ID
     * @param name
     *            - upload name
     * @param path
     *            - path to upload
     * @param progress
     *            - file size sent so far
     */
    @Override
    public void onUploadProgress(long uploadId, String name, String path, long progress) {
        CrashlyticsLog.d(TAG, "Upload progress " + progress);
        handleUploadProgress(uploadId, progress);
        List<DirEntry> currentUploads = uploads.get(path);
        if (currentUploads != null) {
            DirEntry upload = BaseUtils.findEntry(name, currentUploads);
            if (upload != null) {
                upload.setUploadedSize(progress);
                notifyIfListChanged(path, false);
            }
        }
    }

    /**
     * Shows alert indicating success of starting the upload of file.
     *
     * @param isSuccessUpload
     *            - result of trying to start the upload
     * @param name
     *            - file name
     */
    public void showUploadAdditionAlert(boolean isSuccessUpload, String name) {
        Activity currentContext = app.getCurrentContext();
        if (currentContext != null) {
            String title = app.getString(isSuccessUpload ? R.string.UploadAdded : R.string.UploadFailed);
            String message = isSuccessUpload ? app.getString(R.string.UploadAddedOf, name) : app.getString(R.string.UploadNotAddedOf, name);
            DialogManager.showDialog(currentContext, title, message, null);
        }
    }

    /**
     * Shows alert indicating failure of upload.
     *
     * @param isSuccessUpload
     *            - result of upload
     * @param name
     *            - file name
     */
    public void showUploadFinishedAlert(boolean isSuccessUpload, String name) {
        Activity currentContext = app.getCurrentContext();
        if (currentContext != null && !isSuccessUpload) {
            String title = app.getString(R.string.UploadFailed);
            String message = app.getString(R.string.UploadFailedOf, name);
            DialogManager.showDialog(currentContext, title, message, null);
        }
    }

    /**
     * Generates unique file name for upload.
     *
     * @param app
     *            - application
     * @param prefix
     *            - name prefix
     * @param extension
     *            - file extension
     * @return generated name
     */
    public static String generateUploadName(AladdinApplication app, String prefix, String extension) {
        // The millisecond timestamp plus a counter keeps names distinct. For prefix "IMG" and
        // extension "jpg" at 10:05:07.123 on 1 March 2024, the first candidate is
        // "IMG_20240301_100507123_0.jpg".
        String date = new SimpleDateFormat("_yyyyMMdd_HHmmssSSS_", Locale.getDefault()).format(new Date());
        String pattern = prefix + date + "%d." + extension;
        int i = 0;
        String tmpName = null;
        // The counter increases until findEntry returns null for a name. The loop has no upper
        // bound, so it relies on findEntry eventually reporting a free name.
        while (true) {
            tmpName = String.format(pattern, i++);
            DirEntry entry = app.getAladdinController().getRemoteNASController().findEntry(tmpName);
            if (entry == null) {
                CrashlyticsLog.d(TAG, "pattern " + pattern + " name " + tmpName);
                break;
            }
        }
        return tmpName;
    }

    /**
     * Represents callback to be called when file rename occurs.
     */
    class RenameFileCallback extends InternetBoxResponseCallback {
        /**
         * File name.
         */
        private String name;

        /**
         * File URL.
         */
        private String url;

        /**
         * Server response code.
         */
        private int resultCode;

        /**
         * Server error message.
         */
        private String error;

        /**
         * Constructor.
         *
         * @param name
         *            - file name
         * @param url
         *            - file URL
         */
        public RenameFileCallback(String name, String url) {
            super(app);
            this.name = name;
            this.url = url;
        }

        @Override
        protected void prepareResult(InternetBoxResponse result) throws Exception {
            JSONObject resultJSON = result.getJson();
            resultCode = result.getJson().getInt("hc");
            error = resultJSON.optString("error");
        }

        @Override
        protected void sendResult() throws Exception {
            if (resultCode == ResponseCode.OK.getValue()) {
                // showUploadFinishedAlert shows nothing for success, so this branch produces no
                // dialog.
                showUploadFinishedAlert(true, name);
                // The listing asked for when the upload finished may have come before this rename.
                app.sendDeviceStatusBroadcast("com.weldenor.aladdinmobile.fileUploadFinish");
            } else if (resultCode == ResponseCode.ALREADY_EXISTS_ERROR.getValue()) {
                handleError("RenameFileCallback: Rename failed file already exists");
                restClient.removeFile(new RemoveFileCallback(), url);
                showUploadFinishedAlert(false, name);
            } else {
                handleError("RenameFileCallback: Rename failed error=" + error);
            }
        }

        @Override
        protected void handleError(String error) {
            CrashlyticsLog.e(classsName, "Error occured msg=" + error);
        }
    }

    /**
     * Represents callback to be called when file remove occurs.
     */
    class RemoveFileCallback extends InternetBoxResponseCallback {
        /**
         * Server response code.
         */
        private int resultCode;

        /**
         * Server error message.
         */
        private String error;

        /**
         * Constructor.
         */
        public RemoveFileCallback() {
            super(app);
        }

        @Override
        protected void prepareResult(InternetBoxResponse result) throws Exception {
            JSONObject resultJSON = result.getJson();
            resultCode = result.getJson().getInt("hc");
            error = resultJSON.optString("error");
        }

        @Override
        protected void sendResult() throws Exception {
            if (resultCode == ResponseCode.OK.getValue()) {
                CrashlyticsLog.d(TAG, "RemoveFileCallback: Remove success");
            } else {
                handleError("RemoveFileCallback: Remove failed error=" + error);
            }
        }

        @Override
        protected boolean isFinishing() {
            // Returning false always lets this callback complete regardless of activity state,
            // since removal runs in the background after an upload ends.
            return false;
        }

        @Override
        protected void handleError(String error) {
            CrashlyticsLog.e(classsName, "Error occured msg=" + error);
        }
    }
}
