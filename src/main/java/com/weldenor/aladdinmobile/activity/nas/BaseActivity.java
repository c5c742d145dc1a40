package com.weldenor.aladdinmobile.activity.nas;

import com.weldenor.aladdinmobile.activity.AladdinActivity;

/**
 * Base of the screens that work on the storage device: when the device is not active they are
 * redirected to the home screen.
 */
public class BaseActivity extends AladdinActivity {

    @Override
    public boolean isNASActivity() {
        // Returning true marks this screen as one that depends on the storage device being active.
        return true;
    }
}
