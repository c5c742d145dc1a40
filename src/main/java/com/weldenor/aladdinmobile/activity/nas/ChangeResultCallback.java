package com.weldenor.aladdinmobile.activity.nas;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.http.InternetBoxResponse;
import com.weldenor.commoninterface.http.InternetBoxResponseCallback;
import com.weldenor.commoninterface.models.ResponseCode;

/**
 * Result of a change on the storage box (a new folder, a rename, a delete): hides the progress
 * dialog, then {@link #onChanged()} when the box answers OK, otherwise a dialog says why.
 */
abstract class ChangeResultCallback extends InternetBoxResponseCallback {
    private final BaseActivity owner;
    private int resultCode;

    ChangeResultCallback(BaseActivity owner) {
        super(owner.getApp());
        this.owner = owner;
    }

    /** The box made the change. */
    protected abstract void onChanged();

    @Override
    protected void prepareResult(InternetBoxResponse response) throws Exception {
        // When "hc" is missing it reads as 0, and 0 is then compared with the response codes like
        // any other value.
        resultCode = response.getJson().optInt("hc");
    }

    @Override
    protected void sendResult() throws Exception {
        // The progress dialog is hidden first on every outcome, so it never stays up after the box
        // has answered.
        owner.hideProgressDialog();
        if (resultCode == ResponseCode.OK.getValue()) {
            onChanged();
        } else {
            // Only an already-existing name gets its own message; every other code shows the
            // general error.
            DialogManager.showDialog(owner, resultCode == ResponseCode.ALREADY_EXISTS_ERROR.getValue()
                    ? R.string.FileFolderAlreadyExists : R.string.ErrorOccurred);
        }
    }

    /** A refused change (e.g. permission denied) or no answer. */
    @Override
    protected void handleError(String error) {
        owner.hideProgressDialog();
        DialogManager.showDialog(owner, R.string.ErrorOccurred);
    }

    @Override
    protected boolean isFinishing() {
        return owner.isFinishing();
    }
}
