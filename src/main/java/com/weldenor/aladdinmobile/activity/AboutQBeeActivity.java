package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;

import com.weldenor.aladdinmobile.R;

/**
 * Static help screen: what the system is and how to use the app.
 */
public class AboutQBeeActivity extends AladdinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_qbee);
        // Called after setContentView, since the toolbar views are looked up in the inflated
        // layout.
        setToolbarWithoutSettingsIcon(getString(R.string.AboutQBee));
    }
}
