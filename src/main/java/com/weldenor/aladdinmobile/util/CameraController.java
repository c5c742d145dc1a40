/*
 * Starts the device camera for either a still image or a video, and records the file name, plus
 * the target directory for images, chosen for that capture. takeCapture resets the directory,
 * generates a name, and builds the capture intent. Only for an image does it create a temp upload
 * directory and pass a file URI as the output location. getName and getTempDirectory report the
 * most recent takeCapture call, so a caller handling the result must read them before starting
 * another capture.
 */
package com.weldenor.aladdinmobile.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.controller.UploadController;
import com.weldenor.commoninterface.BaseActivityInterface;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.File;

public class CameraController {

    private Activity activity;
    private AladdinApplication app;
    private String tempDirectory;
    private String name;

    public CameraController(BaseActivityInterface hmInterface) {
        activity = hmInterface.getActivity();
        app = (AladdinApplication) hmInterface.getApp();
    }

    /**
     * The code is the request code handed to startActivityForResult, and it comes back with the
     * result so the caller can tell which capture finished.
     */
    public void takeCapture(CaptureType capture, int code) {
        String action = null;
        // Reset first so a directory left over from an earlier image capture is not attached to a
        // following video capture.
        tempDirectory = null;
        // Runs before the switch because getTempFile needs the name. A null capture type throws
        // NullPointerException here.
        generateTempName(capture);
        switch (capture) {
            case VIDEO:
                action = MediaStore.ACTION_VIDEO_CAPTURE;
                break;
            case IMAGE:
                // image is written to a temp file in the upload directory
                tempDirectory = app.getAladdinController().getRemoteNASController().generateTempDirectoryForUpload();
                action = MediaStore.ACTION_IMAGE_CAPTURE;
                break;
        }
        Intent intent = new Intent(action);
        // Only the image branch sets a directory, so a video intent carries no output extra and
        // the camera app chooses where the video goes.
        if (tempDirectory != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(tempDirectory)));
        }
        activity.startActivityForResult(intent, code);
    }

    /**
     * mkdir creates only the last path element, and the returned file joins that directory with
     * the name produced by generateTempName.
     */
    private File getTempFile(String tempDirectory) {
        File path = new File(tempDirectory);
        if (!path.exists()) {
            path.mkdir();
        }
        return new File(path, name);
    }

    private void generateTempName(CaptureType capture) {
        switch (capture) {
            case VIDEO:
                name = UploadController.generateUploadName(app, "VID", "mp4");
                break;
            case IMAGE:
                name = UploadController.generateUploadName(app, "IMG", "jpg");
                break;
            default:
                name = null;
                break;
        }
        CrashlyticsLog.d("Upload", "upload name " + name);
    }

    public String getName() {
        return name;
    }

    public String getTempDirectory() {
        return tempDirectory;
    }

    public enum CaptureType {
        IMAGE,
        VIDEO
    }
}
