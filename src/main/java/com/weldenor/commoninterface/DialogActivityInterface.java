/*
 * Contract that lets shared code manage an activity's progress dialog, react to connectivity and
 * communication failures, and read its screen and mode flags without knowing the concrete
 * activity.
 */
package com.weldenor.commoninterface;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

public interface DialogActivityInterface {
    Dialog getProgressDialog();
    void setProgressDialog(Dialog progressDialog);
    void showProgressDialog(String title, String message, boolean cancelable);
    boolean handleInternetConnectionProblem();
    void handleCommunicationProblem();
    Application getApp();
    Activity getActivity();
    boolean isFullScreen();
    boolean isNASActivity();
    boolean isRedisActivity();
    boolean isRedirectDisabled();
}
