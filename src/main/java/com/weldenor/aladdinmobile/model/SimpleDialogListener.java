package com.weldenor.aladdinmobile.model;

import android.app.Dialog;
import android.view.View;

import com.weldenor.aladdinmobile.manager.DialogManager;

/**
 * {@link View.OnClickListener} to dismiss the related dialog.
 */
public class SimpleDialogListener implements View.OnClickListener {
    private Dialog dialog;

    @Override
    public void onClick(View v) {
        // Call setDialog before a click, or null is passed on to dismissDialog.
        DialogManager.dismissDialog(dialog);
    }

    /**
     * Set related dialog to dismiss it.
     * @param dialog
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}
