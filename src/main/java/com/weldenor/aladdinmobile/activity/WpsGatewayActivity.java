/*
 * Gateway-adding screen that shows a WPS instruction and starts the app's UDP connection on
 * creation. Several left-menu entries are disabled during this step. The setProgressInfo override
 * reveals a progress message and bar. Back moves the app to the background instead of leaving this
 * screen.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;

import java.util.Arrays;
import java.util.HashSet;

public class WpsGatewayActivity extends AladdinActivityWithLeftMenu {
    private TextView progressMessage;
    private ProgressBar progress;
    /**
     * Left-menu entries, identified by their title string ids, that are disabled while a gateway
     * is being added.
     */
    private static final HashSet<Integer> DISABLED_LEFT_MENU_ITMES = new HashSet<Integer>(Arrays.asList(new Integer[]{
            R.string.PlayPause, R.string.Music, R.string.Cameras, R.string.Switches, R.string.Scenes, R.string.Events
    }));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableMenuElements(DISABLED_LEFT_MENU_ITMES);

        TextView label = (TextView) findViewById(R.id.label);
        progressMessage = (TextView) findViewById(R.id.label2);
        progress = (ProgressBar) findViewById(R.id.progressbar);

        label.setText(R.string.WpsMessage);

        app.startUdpConnection(false);
    }

    /**
     * Unhides the second label and the progress bar, which stay hidden until this override is
     * called.
     */
    @Override
    public void setProgressInfo() {
        progressMessage.setVisibility(View.VISIBLE);
        progressMessage.setText(R.string.AddingGatewayMessage);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        BaseNavigationUtils.moveActivityToBackground(this);
    }

    @Override
    protected void onPause() {
        // Passing zero for both animations turns off the transition animation when leaving this
        // screen.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.AddGateway;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wps_gateway;
    }
}
