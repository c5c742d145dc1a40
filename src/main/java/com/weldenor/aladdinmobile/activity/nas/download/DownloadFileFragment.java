/*
 * Downloads one remote file into a temporary folder from the NAS controller, decodes it into a
 * bitmap no larger than the screen, and shows it with a progress bar until then.
 * DownloadFileAsyncTask reports back through the DownloadFileReceiver callbacks. Those callbacks
 * may arrive before the view exists or after it is rebuilt, so they only record state in fields,
 * and showState redraws the view from those fields. The start is either immediate in onCreate, or
 * deferred until resumeDownload when the fragment was created paused.
 */
package com.weldenor.aladdinmobile.activity.nas.download;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.controller.RemoteNASPairController;
import com.weldenor.commoninterface.download.DownloadFileAsyncTask;
import com.weldenor.commoninterface.download.DownloadFileInterface;
import com.weldenor.commoninterface.download.DownloadFileReceiver;
import com.weldenor.commoninterface.interfaces.TouchImageInterface;
import com.weldenor.commoninterface.utils.BaseImageUtils;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.File;

/**
 * One page of the image viewer: downloads one file of the storage device into a temporary folder
 * and shows it. A tap is passed to the activity, a double tap zooms in or out. A fragment created
 * paused downloads nothing until resumeDownload.
 */
public class DownloadFileFragment extends Fragment implements DownloadFileReceiver {
    private static final String TAG = "DownloadFileFragment";
    /**
     * Scale that a double tap zooms to; onDoubleTap switches between this and 1.
     */
    private static final float ZOOM = 2f;

    private String id;
    private String name;
    private String path;
    private String parentId;
    private long size;
    /**
     * Kept only on the instance, not in the arguments bundle, so a fragment rebuilt from its
     * arguments alone starts with paused false.
     */
    private boolean paused;

    private DownloadFileAsyncTask task;
    private File file;
    private Bitmap bitmap;
    /**
     * Set by onPostExecute on every outcome, failure included, so a finished page never starts a
     * second download.
     */
    private boolean finished;
    /**
     * True whenever no bitmap exists after the download ends, whether the transfer failed or the
     * file could not be decoded.
     */
    private boolean errorOccurs;
    /**
     * Starts true and turns false only when a file arrived but decoding it gave no bitmap.
     */
    private boolean supported = true;
    /**
     * Remembered so a view created later gets the same visibility.
     */
    private boolean fileNameVisible = true;

    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView fileNameView;
    private TextView messageView;

    public static DownloadFileFragment newInstance(String id, String name, String extension, String path, String parentId,
            long size, boolean paused) {
        DownloadFileFragment fragment = new DownloadFileFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("name", name);
        args.putString("extension", extension);
        args.putString("path", path);
        args.putString("parentId", parentId);
        args.putLong("size", size);
        fragment.setArguments(args);
        // Set directly on the object rather than through the bundle; onCreate reads it to decide
        // whether to start at once.
        fragment.paused = paused;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        id = args.getString("id");
        name = args.getString("name");
        path = args.getString("path");
        parentId = args.getString("parentId");
        size = args.getLong("size");
        // Runs before onCreateView, so the callbacks may fire while the views are still null; each
        // of them checks for that.
        if (!paused) {
            startDownload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_file_fragment, container, false);
        imageView = (ImageView) view.findViewById(R.id.image);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        fileNameView = (TextView) view.findViewById(R.id.file_name);
        messageView = (TextView) view.findViewById(R.id.download_message);
        fileNameView.setText(name);
        setFileNameVisibility(fileNameVisible);

        // onDown returns true so that onTouch reports the down event as handled; otherwise the
        // view would not get the rest of the gesture and no tap could be detected.
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                ((TouchImageInterface) getActivity()).handleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // At scale 2 a double tap animates back to 1; at 1 or below it animates to 2.
                float scale = imageView.getScaleX() > 1f ? 1f : ZOOM;
                imageView.animate().scaleX(scale).scaleY(scale);
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        // Applies state gathered before the view existed, for example a download that finished
        // while the page was off screen.
        showState();
        return view;
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        // The shown bitmap stays in memory; the downloaded copy is not needed any more.
        if (file != null) {
            file.delete();
            // The temporary folder is created per download; File.delete removes a directory only
            // when it is empty, so other files in it keep it.
            file.getParentFile().delete();
            file = null;
        }
        super.onDestroy();
    }

    private void startDownload() {
        // Skips a download already running, one already finished, or a fragment not attached,
        // which has no application to reach the controller through.
        if (task != null || finished || getActivity() == null) {
            return;
        }
        RemoteNASPairController controller = ((AladdinApplication) getActivity().getApplication()).getAladdinController()
                .getRemoteNASController();
        try {
            // With an id the file is fetched through its DLNA resource path; without one the URL
            // is built from the controller's port, current disk and current path plus the file
            // name.
            String url = id != null ? controller.getDLNAReourcePath(id, path, parentId)
                    : BaseNavigationUtils.getEncodedUrlString(controller.getDevicePort(), controller.getCurrentDiskName(),
                            controller.getCurrentPath(), name, null);
            // A negative size is passed as null, leaving the length unknown to the task.
            task = new DownloadFileAsyncTask(controller.generateTempDirectory(), name, size >= 0 ? size : null, this, true);
            task.executeTask(url);
        } catch (Exception e) {
            CrashlyticsLog.w(TAG, "Download of " + name + " not started: " + e.getMessage());
            // A failure to start goes through the normal completion path with no file, so the page
            // ends finished with an error and the activity is still notified.
            onPostExecute(null, null);
        }
    }

    public void resumeDownload() {
        paused = false;
        startDownload();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDownloadFinished() {
        return finished;
    }

    public boolean isErrorOccurs() {
        return errorOccurs;
    }

    /** False when the file arrived but is no image that can be shown. */
    public boolean isSupported() {
        return supported;
    }

    /**
     * Shows the not-supported text and forces the file name visible so the user sees which file it
     * was.
     */
    public void handleUnsupportedDownload() {
        if (messageView != null) {
            messageView.setText(R.string.FileNotSupported);
            messageView.setVisibility(View.VISIBLE);
        }
        setFileNameVisibility(true);
    }

    public void setFileNameVisibility(boolean visible) {
        fileNameVisible = visible;
        if (fileNameView != null) {
            fileNameView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Zooms the image back out, smoothly when animate is set. */
    public void resetImage(boolean animate) {
        if (imageView != null) {
            if (animate) {
                imageView.animate().scaleX(1f).scaleY(1f);
            } else {
                imageView.setScaleX(1f);
                imageView.setScaleY(1f);
            }
        }
    }

    private void showState() {
        if (imageView == null) {
            return;
        }
        progressBar.setVisibility(finished ? View.GONE : View.VISIBLE);
        imageView.setImageBitmap(bitmap);
        // An unsupported file also has errorOccurs set, but gets no DownloadFailed text here; its
        // message comes from handleUnsupportedDownload.
        if (finished && errorOccurs && supported) {
            messageView.setText(R.string.DownloadFailed);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartDownload(int fileLength) {
        if (progressBar != null) {
            // The bar stays indeterminate until the task reports the length, then counts up to
            // fileLength.
            progressBar.setIndeterminate(false);
            progressBar.setMax(fileLength);
        }
    }

    @Override
    public void onProgressUpdate(Integer currentProgress) {
        if (progressBar != null) {
            progressBar.setProgress(currentProgress);
        }
    }

    @Override
    public void onCancelled(DownloadFileAsyncTask asyncTask) {
        // Clears only the task, leaving finished false, so a later startDownload can begin again.
        task = null;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute(DownloadFileAsyncTask asyncTask, File downloadedFile) {
        // With no file: bitmap stays null, supported stays true, errorOccurs is true, and
        // showState shows DownloadFailed. With a file that does not decode: supported is false and
        // errorOccurs is true. With a decoded file: errorOccurs is false.
        task = null;
        finished = true;
        file = downloadedFile;
        if (downloadedFile != null) {
            // System display metrics give the full screen size, which bounds the decoded bitmap.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            bitmap = BaseImageUtils.shrinkBitmap(downloadedFile.getPath(), metrics.widthPixels, metrics.heightPixels);
            supported = bitmap != null;
        }
        errorOccurs = bitmap == null;
        showState();
        Activity activity = getActivity();
        // A host that does not implement DownloadFileInterface is simply not told.
        if (activity instanceof DownloadFileInterface) {
            ((DownloadFileInterface) activity).handleDownloadComplete(name);
        }
    }
}
