/*
 * About screen whose button clears the remote NAS controller's cache and reveals a check-marked
 * confirmation. The confirmation is hidden again on each resume, so it appears only after a click
 * during the current visit.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;

public class VersionInfoActivity extends AladdinActivity implements View.OnClickListener {

    TextView clearedTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        setToolbarWithoutSettingsIcon(getString(R.string.About));

        Button btn = (Button) findViewById(R.id.clear_cache_btn);
        btn.setOnClickListener(this);
        // Removing the transformation method keeps the button text as written, without all-caps.
        btn.setTransformationMethod(null);
        clearedTextView = (TextView) findViewById(R.id.cache_cleared_tv);
        clearedTextView.setText("\u2713 " + getResources().getString(R.string.CacheCleared));
    }

    @Override
    public void onClick(View view) {
        app.getAladdinController().getRemoteNASController().clearCache();
        clearedTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        clearedTextView.setVisibility(View.GONE);
    }
}
