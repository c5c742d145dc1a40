/*
 * Wraps a Dialog or AlertDialog that shows the connection_waiting layout and switches between its
 * progress, connection error, action and menu sections. Each constructor installs the layout,
 * resizes the window if it is already showing, and caches the child views in protected fields. The
 * public set methods then record a ViewType and call showView, which toggles section visibility by
 * that type, before filling in text. The static resize helpers stretch a showing dialog to the
 * screen, and can be applied to whichever dialog DialogManager reports as current.
 */
package com.weldenor.aladdinmobile.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.DialogManager;

public class AladdinDialog {
    protected Button actionButton1;
    protected LinearLayout actionLayout;
    protected Button actionButton2;
    protected View progressBar;
    protected LinearLayout menuLayout;
    protected LinearLayout progressLayout;
    protected LinearLayout connectionErrorLayout;
    protected TextView connectionErrorTitle;
    protected TextView connectionErrorMessage;
    protected Button connectionErrorButton;
    protected TextView progressTitle;
    protected TextView extraProgressButton;
    protected TextView actionTitle;
    protected TextView actionTitleDetails;
    /**
     * Written only through setViewType and read by showView; it stays null until one of the set
     * methods runs.
     */
    protected ViewType viewType;
    /**
     * Exactly one of these two fields is non-null, depending on which constructor ran, so the
     * getter for the other returns null.
     */
    private Dialog mDialog;
    private AlertDialog mAlertDialog;

    public enum ViewType {
        WaitingWithMessage,
        WaitingWithMessageAndButton,
        MessageWithButton,
        MessageWithDoubleButtons,
        TwoMessagesWithOneButton,
        TwoMessagesWithDoubleButtons,
    }

    /**
     * AlertDialog extends Dialog, so both constructors share setDialogDisplayParameters and differ
     * only in which field keeps the dialog.
     */
    public AladdinDialog(Context context, Dialog dialog) {
        this.mDialog = dialog;
        setDialogDisplayParameters(context, dialog);
    }

    public AladdinDialog(Context context, AlertDialog dialog) {
        this.mAlertDialog = dialog;
        setDialogDisplayParameters(context, dialog);
    }

    /**
     * The content view must be set first because setElements looks its views up in that layout;
     * without it every cached field would be null. Resizing here has no effect unless the dialog
     * is already showing.
     */
    protected void setDialogDisplayParameters(Context context, Dialog dialog) {
        dialog.setContentView(R.layout.connection_waiting);
        resizeDialog(context, dialog);
        setElements(dialog);
    }

    /**
     * Does nothing for a null or hidden dialog. The context is cast to Activity, so callers must
     * pass one. The window takes the full screen width and the screen height less 40 pixels, e.g.
     * a 1080x1920 display gives 1080x1880, and its background is made transparent so only the
     * layout itself is drawn.
     */
    public static void resizeDialog(Context context, Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Activity currentActivity = (Activity) context;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            params.width = width;
            params.height = height - 40;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Re-applies the full-screen size to the dialog DialogManager tracks; a missing or hidden
     * dialog is skipped.
     */
    public static void updateCurrentDialog(Context context) {
        final Dialog dialog = DialogManager.getCurrentDialog();
        if (dialog != null && dialog.isShowing()) {
            resizeDialog(context, dialog);
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public AlertDialog getAlertDialog() {
        return mAlertDialog;
    }

    public Button getFirstButton() {
        return actionButton1;
    }

    public Button getSecondButton() {
        return actionButton2;
    }

    /**
     * Caches the views of all four sections. Each id must exist in the installed layout, since
     * showView and the set methods use these fields without null checks.
     */
    protected void setElements(Dialog dialog) {
        connectionErrorLayout = (LinearLayout) dialog.findViewById(R.id.ConnectionErrorLayout);
        connectionErrorTitle = (TextView) dialog.findViewById(R.id.error_title);
        connectionErrorMessage = (TextView) dialog.findViewById(R.id.error_message);
        connectionErrorButton = (Button) dialog.findViewById(R.id.error_button);

        progressLayout = (LinearLayout) dialog.findViewById(R.id.ProgressLayout);
        progressBar = dialog.findViewById(R.id.progress_bar);
        progressTitle = (TextView) dialog.findViewById(R.id.contacting_message);
        extraProgressButton = (TextView) dialog.findViewById(R.id.extra_connecting_button);

        actionLayout = (LinearLayout) dialog.findViewById(R.id.ActionLayout);
        actionTitle = (TextView) dialog.findViewById(R.id.state_text);
        actionTitleDetails = (TextView) dialog.findViewById(R.id.state_details_text);
        actionButton1 = (Button) dialog.findViewById(R.id.action_button_1);
        actionButton2 = (Button) dialog.findViewById(R.id.action_button_2);

        menuLayout = (LinearLayout) dialog.findViewById(R.id.menuLayout);
    }


    /**
     * Shows only the progress section with the given message and hides the extra button beneath
     * it.
     */
    public void setWaitingDialog(String message) {
        setViewType(ViewType.WaitingWithMessage);
        showView();
        progressTitle.setText(message);
        extraProgressButton.setVisibility(View.GONE);
    }

    public void setWaitingWithMessageAndButton(String message, String buttonDescription) {
        setViewType(ViewType.WaitingWithMessageAndButton);
        showView();
    }

    public void setMessageWithButton(String message, String buttonDescription) {
        setViewType(ViewType.MessageWithButton);
        showView();
    }

    public void setMessageWithDoubleButtons(String message, String buttonDescription, String secondButtonDescription) {
        setViewType(ViewType.MessageWithDoubleButtons);
        showView();
    }

    public void setDoubleMessageWithButton() {
        setViewType(ViewType.TwoMessagesWithDoubleButtons);
        showView();
    }

    /**
     * Switches to the action section, then fills its title, detail text and both button labels;
     * callers can then reach the buttons through getFirstButton and getSecondButton to attach
     * listeners.
     */
    public void setDoubleMessageWithDoubleButtons(String message, String secondMessage, String buttonDescription, String secondButtonDescription) {
        setViewType(ViewType.TwoMessagesWithDoubleButtons);
        showView();
        actionTitle.setText(message);
        actionTitleDetails.setText(secondMessage);
        actionButton1.setText(buttonDescription);
        actionButton2.setText(secondButtonDescription);
    }


    /**
     * Copies the matching constant into viewType; a null type matches no branch and leaves the
     * previous value in place.
     */
    protected void setViewType(ViewType type) {
        if (type == ViewType.WaitingWithMessage) {
            viewType = ViewType.WaitingWithMessage;
        }
        if (type == ViewType.WaitingWithMessageAndButton) {
            viewType = ViewType.WaitingWithMessageAndButton;
        }
        if (type == ViewType.MessageWithButton) {
            viewType = ViewType.MessageWithButton;
        }
        if (type == ViewType.MessageWithDoubleButtons) {
            viewType = ViewType.MessageWithDoubleButtons;
        }
        if (type == ViewType.TwoMessagesWithDoubleButtons) {
            viewType = ViewType.TwoMessagesWithDoubleButtons;
        }
        if (type == ViewType.TwoMessagesWithOneButton) {
            viewType = ViewType.TwoMessagesWithOneButton;
        }
    }

    /**
     * Only WaitingWithMessage, TwoMessagesWithOneButton and TwoMessagesWithDoubleButtons change
     * visibility: they show the progress, connection error and action section respectively and
     * hide the other sections. Any other type leaves every section as it was.
     */
    protected void showView() {
        if (viewType == ViewType.WaitingWithMessage) {
            connectionErrorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
        } else {
            if (viewType == ViewType.TwoMessagesWithOneButton) {
                connectionErrorLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
            } else {
                if (viewType == ViewType.TwoMessagesWithDoubleButtons) {
                    connectionErrorLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.VISIBLE);
                    menuLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
