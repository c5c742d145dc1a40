/*
 * Dialog button handler whose only action is dismissing its dialog.
 */
package com.weldenor.aladdinmobile.manager;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
