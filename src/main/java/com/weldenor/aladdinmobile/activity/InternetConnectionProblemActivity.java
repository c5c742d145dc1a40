/*
 * Blocks the screen with a progress dialog while a task checks for an internet connection and
 * reposts itself every second on this activity's Handler. Once a connection is found, it asks the
 * app to connect the NAS and closes itself. The check starts on each resume and is killed on
 * pause, so it polls only while this screen is in front.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.os.Handler;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.nas.BaseActivity;
import com.weldenor.commoninterface.models.KillableRunnable;
import com.weldenor.commoninterface.utils.BaseMobileUtils;

public class InternetConnectionProblemActivity extends BaseActivity {

    private static final String TAG = "InternetConnectionProblemActivity";
    private Handler handler = new Handler();

    private KillableRunnable checkInternetConnectionTask = new KillableRunnable() {

        @Override
        protected void doWork() {
            if (BaseMobileUtils.isInternetConnectionAvailable(InternetConnectionProblemActivity.this)) {
                app.connectNAS();
                InternetConnectionProblemActivity.this.finish();
            } else {
                // Reposting the same runnable keeps the poll going at 1000 ms intervals until a
                // connection is found or onPause kills it.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void stopCheckInternetConnectionTask() {
        checkInternetConnectionTask.kill();
        dismissProgressDialog();
    }

    private void startCheckInternetConnectionTask() {
        // Running the stop path first kills any earlier run and dismisses its dialog. Without it,
        // a second resume could leave two polling loops and stacked dialogs.
        stopCheckInternetConnectionTask();
        showBlockingDialog(getString(R.string.CheckConnection), true);
        checkInternetConnectionTask.resetAndRun(handler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited redirect flag for this screen before anything else runs.
        this.redirectDisabled = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        startCheckInternetConnectionTask();
    }

    @Override
    protected void onPause() {
        stopCheckInternetConnectionTask();
        super.onPause();

    }

    @Override
    public boolean handleInternetConnectionProblem() {
        return false;
    }

}
