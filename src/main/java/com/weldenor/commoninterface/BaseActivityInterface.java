/*
 * Adds to the dialog contract the calls that let shared code end progress, show alert or loading
 * dialogs, and reach the activity's BaseApplication and its strings.
 */
package com.weldenor.commoninterface;

import com.weldenor.commoninterface.application.BaseApplication;

public interface BaseActivityInterface extends DialogActivityInterface {
    void handleProgressComplete();
    void showAlertDialog(Integer messageResourceId);
    void showLoadingDialog(boolean show);
    BaseApplication getApp();
    String getString(int messageResource);
}
