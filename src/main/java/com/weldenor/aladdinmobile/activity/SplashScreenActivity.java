/*
 * Splash screen that waits three seconds after resuming and then either runs an automatic login or
 * moves on to the welcome screen. The delayed task runs only when there is no pending redirect and
 * the push notification device token check passes. It is cancelled on pause, so a backgrounded
 * splash never logs in. Login failure and login error both lead to the welcome screen.
 * dismissProgressDialog is overridden to do nothing.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.weldenor.aladdinmobile.R;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;

public class SplashScreenActivity extends BaseLoginActivity {
    /**
     * Delay in milliseconds before the autologin attempt.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    // set while rotating so the delayed autologin does not show the loading dialog again
    private boolean blockLoadingDialogWhileRotation = false;

    private final Handler autologinHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.splash_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume that passes this check posts a delayed autologin; a pending one is
        // removed first and on pause.
        if (!redirect && app.checkGetPushNotificationsDeviceToken()) {
            autologinHandler.removeCallbacksAndMessages(null);
            autologinHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tryAutologin()) {
                        if (!blockLoadingDialogWhileRotation) {
                            showLoadingDialog(true);
                        }
                    } else {
                        startWelcomeActivity();
                    }
                }
            }, SPLASH_DISPLAY_LENGTH);
        }

        // Cleared after the check, so only a configuration change that happens before the delayed
        // task fires suppresses the loading dialog.
        blockLoadingDialogWhileRotation = false;
    }

    @Override
    protected void onPause() {
        // Cancelling here pairs with the removal in onResume, so at most one autologin task is
        // pending, and none while paused.
        autologinHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Reload progress dialog for new Orientation
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        blockLoadingDialogWhileRotation = true;
        // Only tablet devices rebuild the custom loading dialog for the new orientation.
        if (isTabletDevice()) {
            updateCustomLoadingDialog();
        }
    }


    @Override
    public void onBackPressed() {
        // Back sends the app to the background instead of finishing the splash and exposing
        // whatever lies behind it.
        BaseNavigationUtils.moveActivityToBackground(this);
    }

    @Override
    public void onLoginFailed(int messageId) {
        startWelcomeActivity();
    }

    @Override
    public void onLoginError() {
        startWelcomeActivity();
    }

    @Override
    public void dismissProgressDialog() {
    }

    public void startWelcomeActivity() {
        BaseNavigationUtils.changeActivityAndFinish(this, WelcomeActivity.class);
    }
}
