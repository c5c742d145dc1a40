/*
 * Base activity that the app's screens extend. onCreate caches the application and restores the
 * selected element (position, action, dialog type) written by onSaveInstanceState. onResume
 * registers the activity as the current context, runs the redirect check, reopens a manager dialog
 * once after recreation and applies the orientation rule. One progressDialog field holds whichever
 * loading or progress dialog is current; the loading and progress show methods first hide the
 * previous one, and onDestroy dismisses it. Toolbar views are looked up whenever a setToolbar
 * variant runs, and the later toolbar calls skip any view that is absent.
 */
package com.weldenor.aladdinmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.dialog.AladdinDialog;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.commoninterface.BaseActivityInterface;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.List;

/**
 * Base of the app's screens: registers itself as the current activity, redirects on connection
 * problems, owns the loading dialog and the toolbar views, and keeps the element whose menu or
 * dialog is open so it can be reopened after the activity is recreated.
 */
public class AladdinActivity extends AppCompatActivity implements BaseActivityInterface {

    /**
     * Which kind of UI is open for the selected element; stored as a Serializable so onCreate can
     * tell whether the manager dialog needs reopening.
     */
    public static enum DialogTypeToRestore {
        CONTEXT_MENU, DIALOG, DIALOG_FROM_MANAGER
    }

    /**
     * Bundle keys for the selected-element state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SELECTED_POSITION = "selectedElementPosition";
    private static final String SELECTED_TYPE = "selectedElementType";
    private static final String SELECTED_ACTION = "selectedElementAction";

    protected AladdinApplication app;
    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    protected String className = getClass().getSimpleName();
    /**
     * Result of BaseNavigationUtils.redirect, refreshed on every resume.
     */
    protected boolean redirect;
    /**
     * Reported through isRedirectDisabled; false unless a subclass sets it.
     */
    protected boolean redirectDisabled;
    /**
     * When true the screen may rotate even on a phone; globalOrientationChange, true by default,
     * lets tablets rotate.
     */
    protected boolean forceOrientationChangeForActivity;
    protected boolean globalOrientationChange = true;

    protected Toolbar toolbar;
    protected ImageView back_iv;
    protected View settings_icon;
    protected View add_icon;
    protected TextView toolbarTitle;

    /**
     * The current loading or progress dialog, or null; dialogs are replaced rather than stacked.
     */
    protected Dialog progressDialog;
    protected DialogTypeToRestore restoreDialogType;
    /**
     * -1 means no element is selected and no action is chosen; the same default is used when the
     * bundle lacks the key.
     */
    private int selectedElementPosition = -1;
    private int selectedElementAction = -1;
    /**
     * True only between a recreation that saved DIALOG_FROM_MANAGER and the next onResume.
     */
    private boolean managerDialogPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AladdinApplication) getApplication();
        if (savedInstanceState != null) {
            selectedElementPosition = savedInstanceState.getInt(SELECTED_POSITION, -1);
            selectedElementAction = savedInstanceState.getInt(SELECTED_ACTION, -1);
            // Null when nothing was selected, which leaves managerDialogPending false.
            restoreDialogType = (DialogTypeToRestore) savedInstanceState.getSerializable(SELECTED_TYPE);
            managerDialogPending = restoreDialogType == DialogTypeToRestore.DIALOG_FROM_MANAGER;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the application's current context always follows the screen in
        // front.
        app.setCurrentContext(this);
        redirect = BaseNavigationUtils.redirect(this);
        // Only once after a recreation: the dialog is still on screen after a plain pause.
        if (managerDialogPending) {
            managerDialogPending = false;
            DialogManager.restoreDialog(this);
        }
        applyOrientation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_POSITION, selectedElementPosition);
        outState.putInt(SELECTED_ACTION, selectedElementAction);
        outState.putSerializable(SELECTED_TYPE, restoreDialogType);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so a dialog still showing is not left attached to the
        // finished activity.
        DialogManager.dismissDialog(progressDialog);
        super.onDestroy();
    }

    /** Phones stay in portrait; tablets and screens that ask for it follow the device. */
    private void applyOrientation() {
        // Example: a phone (size NORMAL) without the force flag gets PORTRAIT; a LARGE tablet with
        // the global flag on gets UNSPECIFIED and lets the system choose.
        boolean rotate = forceOrientationChangeForActivity || (globalOrientationChange && isTabletDevice());
        int orientation = rotate ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Requested only when it differs, so an unchanged value causes no call on each resume.
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    public boolean isTabletDevice() {
        // screenLayout packs several fields and the mask keeps only the size bits; LARGE and
        // XLARGE are both >= LARGE, so both count as tablets.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // ---- loading dialog ----

    @Override
    public void showLoadingDialog(boolean cancelable) {
        showLoadingDialog(getString(R.string.Loading), cancelable);
    }

    public void showLoadingDialog(String message, boolean cancelable) {
        // Drops any current dialog first, so at most one is referenced at a time.
        hideProgressDialog();
        try {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // AladdinDialog fills the dialog with the waiting layout and the message.
            new AladdinDialog(this, dialog).setWaitingDialog(message);
            dialog.setCancelable(cancelable);
            // The back key cancels only when cancelable is true; a touch outside never cancels.
            dialog.setCanceledOnTouchOutside(false);
            // Stored before the isFinishing check, so a dialog built while finishing is still
            // dismissed later by hideProgressDialog or onDestroy, even though it was never shown.
            progressDialog = dialog;
            if (!isFinishing()) {
                dialog.show();
                AladdinDialog.resizeDialog(this, dialog);
            }
        } catch (Throwable e) {
            // Any Throwable is logged as a warning and swallowed; the caller gets no signal that
            // the dialog is missing.
            CrashlyticsLog.w(className, "Exception during showLoadingDialog: " + e.getMessage());
        }
    }

    /**
     * true puts up a loading dialog that cannot be cancelled; false removes the current dialog,
     * whatever kind it is.
     */
    public void showBlockingDialog(String message, boolean show) {
        if (show) {
            showLoadingDialog(message, false);
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Passes progressDialog as it stands, which is null when no dialog is current.
     */
    public void updateCustomLoadingDialog() {
        AladdinDialog.resizeDialog(this, progressDialog);
    }

    /**
     * Nulling the field after dismissing keeps a later hide or onDestroy from acting on the same
     * dialog again.
     */
    public void hideProgressDialog() {
        DialogManager.dismissDialog(progressDialog);
        progressDialog = null;
    }

    public void dismissProgressDialog() {
        hideProgressDialog();
    }

    @Override
    public Dialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    public void setProgressDialog(Dialog progressDialog) {
        // Replaces the reference without dismissing the previous dialog.
        this.progressDialog = progressDialog;
    }

    @Override
    public void showProgressDialog(String title, String message, boolean cancelable) {
        hideProgressDialog();
        // While finishing no dialog is created and the field stays null from the hide above.
        if (!isFinishing()) {
            ProgressDialog dialog = DialogManager.showProgressDialog(this, title, message);
            dialog.setCancelable(cancelable);
            progressDialog = dialog;
        }
    }

    /** Hook for screens that show the progress of a connection; UdpConnection calls it. */
    public void setProgressInfo() {
    }

    @Override
    public void handleProgressComplete() {
    }

    @Override
    public void showAlertDialog(Integer messageResourceId) {
        DialogManager.showDialog(this, messageResourceId);
    }

    // ---- toolbar ----

    public void setToolbar(int titleRes) {
        setToolbar(getString(titleRes));
    }

    public void setToolbar(String title) {
        // Back and settings icons shown, add icon hidden.
        initToolbar(title, true, true, false);
    }

    public void setToolbarWithoutSettingsIcon(String title) {
        initToolbar(title, true, false, false);
    }

    public void setToolbarWithoutIcons(String title) {
        initToolbar(title, false, false, false);
    }

    public void setToolbarWithAddIcon(String title) {
        initToolbar(title, true, false, true);
    }

    /**
     * The custom image replaces the back arrow but keeps its click behaviour.
     */
    public void setToolbarWithCustomIcon(String title, int iconRes) {
        initToolbar(title, true, false, false);
        if (back_iv != null) {
            back_iv.setImageResource(iconRes);
        }
    }

    /**
     * Looks up all five views on each call, so it must run after setContentView; any view missing
     * from the layout stays null and is skipped by the helpers below.
     */
    private void initToolbar(String title, boolean back, boolean settings, boolean add) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        back_iv = (ImageView) findViewById(R.id.back_icon);
        settings_icon = findViewById(R.id.settings_icon);
        add_icon = findViewById(R.id.add_icon);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbar != null) {
            // A non-null empty title keeps the framework action bar from writing the window title.
            toolbar.setTitle("");
        }
        // The title goes to the custom TextView, not to the Toolbar's own title.
        updateTitle(title);
        setVisible(back_iv, back);
        setVisible(settings_icon, settings);
        setVisible(add_icon, add);
        if (back_iv != null) {
            // The back icon goes through onBackIconPressed, which subclasses can override; by
            // default it acts as the back key.
            back_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackIconPressed();
                }
            });
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden icon takes no space in the toolbar.
     */
    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void updateTitle(int titleRes) {
        updateTitle(getString(titleRes));
    }

    /**
     * Does nothing before any setToolbar call, since toolbarTitle is still null then.
     */
    public void updateTitle(String title) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    public void setToolbarColor(int color) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public void setToolbarTextColor(int color) {
        if (toolbarTitle != null) {
            toolbarTitle.setTextColor(color);
        }
    }

    protected void onBackIconPressed() {
        onBackPressed();
    }

    // ---- element whose menu or dialog is open ----

    public void setSelectedElement(int position, DialogTypeToRestore type, int action) {
        // The three values are saved together on recreation; the type DIALOG_FROM_MANAGER makes
        // the next onResume ask DialogManager to reopen its dialog.
        selectedElementPosition = position;
        restoreDialogType = type;
        selectedElementAction = action;
    }

    /**
     * Back to the no-selection defaults: position and action -1, no dialog type.
     */
    public void clearSelectedElement() {
        setSelectedElement(-1, null, -1);
    }

    public int getSelectedElementPosition() {
        return selectedElementPosition;
    }

    public void setSelectedElementPosition(int position) {
        selectedElementPosition = position;
    }

    public int getSelectedElementAction() {
        return selectedElementAction;
    }

    // ---- cameras ----

    public void openCameraFullScreen(String deviceId) {
        Intent intent = new Intent(this, FullscreenCameraActivity.class);
        // The camera id travels in the deviceId extra.
        intent.putExtra("deviceId", deviceId);
        startActivity(intent);
    }

    public void openFirstCameraFullScreen() {
        List<CommonCamera> cameras = app.getCameras();
        // Does nothing when no cameras are known; otherwise opens the first in the list.
        if (cameras != null && !cameras.isEmpty()) {
            openCameraFullScreen(cameras.get(0).getID());
        }
    }

    // ---- BaseActivityInterface ----

    @Override
    public AladdinApplication getApp() {
        return app;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean handleInternetConnectionProblem() {
        return app.showInternetConnectionProblemAlert();
    }

    @Override
    public void handleCommunicationProblem() {
        app.showCommunicationProblemAlert();
    }

    /**
     * Defaults for screens to override: not full screen, and not a NAS or Redis screen.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isNASActivity() {
        return false;
    }

    @Override
    public boolean isRedisActivity() {
        return false;
    }

    @Override
    public boolean isRedirectDisabled() {
        return redirectDisabled;
    }
}
