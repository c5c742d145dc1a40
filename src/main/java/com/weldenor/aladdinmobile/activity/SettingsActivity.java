/*
 * Settings screen that links to the account, version info, discarded-dashboard and look-and-feel
 * screens, and opens the logout confirmation. onCreate wires the clickable rows to onClick, and
 * onClick records the chosen row with setSelectedElement before acting. After a restart,
 * restoreState reads that recorded row back and reopens the dialog the user had. The logout dialog
 * uses a different message when there is no internet connection. The account screen is opened only
 * when online; otherwise an offline-access message is shown.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.DialogManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsActivity extends AladdinActivityWithLeftMenu implements View.OnClickListener {
    private TextView
            fm_system_info,
            account_tv,
            discard_devices_tv,
            logout_tv,
            about_tv,
            look_and_feel_tv,
            tariff_plan_tv,
            help_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only account, logout, about, discarded devices and look and feel get this activity as
        // click listener; tariff plan and help only get the trailing indicator drawable.
        account_tv = (TextView) findViewById(R.id.account_btn);
        account_tv.setOnClickListener(this);
        account_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator_white, 0);

        logout_tv = (TextView) findViewById(R.id.log_btn);
        logout_tv.setOnClickListener(this);

        about_tv = (TextView) findViewById(R.id.about_tv);
        about_tv.setOnClickListener(this);
        about_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator_white, 0);

        discard_devices_tv = (TextView) findViewById(R.id.discarded_device_btn);
        discard_devices_tv.setOnClickListener(this);
        discard_devices_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator_white, 0);

        look_and_feel_tv = (TextView) findViewById(R.id.look_and_feel_btn);
        look_and_feel_tv.setOnClickListener(this);
        look_and_feel_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator_white, 0);

        tariff_plan_tv = (TextView) findViewById(R.id.tariff_plan_tv);
        tariff_plan_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator_white, 0);

        help_tv = (TextView) findViewById(R.id.help_tv);
        help_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.disclosure_indicator_white, 0);

        if (savedInstanceState != null) {
            // View.post queues restoreState on the UI thread after onCreate returns, so any dialog
            // is shown once the view hierarchy is attached rather than during creation; it runs
            // only when the activity is being recreated from saved state.
            help_tv.post(new Runnable() {

                @Override
                public void run() {
                    restoreState();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Passing 0 for both animations turns off the transition animation when leaving this
        // screen.
        overridePendingTransition(0, 0);
        super.onPause();
    }


    /**
     * Reopens the dialog that matches the element recorded by onClick; -1 means nothing was
     * recorded. For logout it repeats the online/offline choice of messages from onClick. For the
     * account row it shows only the offline message and never relaunches AccountActivity, so a
     * recreated screen that is online shows nothing.
     */
    private void restoreState() {
        int selectedId = getSelectedElementPosition();
        if (selectedId != -1) {
            if (selectedId == R.id.log_btn) {
                if (getApp().hasInternetConnection()) {
                    DialogManager.showLogoutAlertBuilder(this, R.string.LogoutConfirmation);
                } else {
                    DialogManager.showLogoutAlertBuilder(this, R.string.LocalModeWarning);
                }
            } else if (selectedId == R.id.account_btn) {
                if (!app.hasInternetConnection()) {
                    DialogManager.showDialog(this, R.string.AccessLocalModeMessage);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_btn://Account
                // The row is recorded before the connection check so restoreState can rebuild the
                // offline dialog after a rotation.
                setSelectedElement(R.id.account_btn, DialogTypeToRestore.CONTEXT_MENU, -1);
                if (app.hasInternetConnection()) {
                    Intent intent = new Intent(this, AccountActivity.class);
                    startActivity(intent);
                } else {
                    DialogManager.showDialog(this, R.string.AccessLocalModeMessage);
                }
                break;
            case R.id.log_btn://Logout
                setSelectedElement(R.id.log_btn, DialogTypeToRestore.CONTEXT_MENU, -1);
                if (getApp().hasInternetConnection()) {
                    DialogManager.showLogoutAlertBuilder(this, R.string.LogoutConfirmation);
                } else {
                    DialogManager.showLogoutAlertBuilder(this, R.string.LocalModeWarning);
                }
                break;
            case R.id.about_tv://About
                // The about, discarded-devices and look-and-feel rows open their screens
                // unconditionally, without recording a selection, so restoreState has nothing to
                // reopen for them.
                Intent intent = new Intent(this, VersionInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.discarded_device_btn://Dashboard manage
                intent = new Intent(this, DiscardedDashboardActivity.class);
                startActivity(intent);
                break;
            case R.id.look_and_feel_btn://Look and Feel
                intent = new Intent(this, DashboardSettings.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds a request map holding only the current session id under the key "sessionid";
     * LinkedHashMap keeps insertion order.
     */
    public Map<String, String> createMapForJSON() {
        Map<String, String> loginParamsMap = new LinkedHashMap<String, String>();
        loginParamsMap.put("sessionid", app.getSessionId());
        return loginParamsMap;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.Settings;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_settings;
    }
}
