/*
 * Dialog button handler that dismisses its dialog and then, when a target activity class was
 * given, navigates from the stored context to it.
 */
package com.weldenor.aladdinmobile.manager;

import android.content.Context;
import android.content.DialogInterface;

import com.weldenor.commoninterface.utils.BaseNavigationUtils;

class ChangeActivityListener implements DialogInterface.OnClickListener {

    Context context;
    Class<?> toActivity;
    public ChangeActivityListener(Context context, Class<?> toActivity)
    {
        this.context = context;
        this.toActivity = toActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A null target makes the button act as a plain dismiss.
        if (toActivity != null)
            BaseNavigationUtils.changeActivity(context, toActivity);
    }
}
