package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdinmobile.R;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

/**
 * Progress screen shown while connecting. Menu items stay disabled until the devices-added event
 * moves the user on.
 * Nothing starts it: discovery opens MainMenuActivity directly, which shows the same progress header
 * and disabled menu until its tiles are loaded.
 */
public class ConnectingActivity extends AladdinActivityWithLeftMenu implements EventListener{

    private static final String TAG = "ConnectingActivity";
    private LinearLayout llHeaderProgress;
    protected int registerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        llHeaderProgress = (LinearLayout) findViewById( R.id.llHeaderProgress);
        llHeaderProgress.setVisibility(View.VISIBLE);

        disableMenuElements(DISABLED_LEFT_MENU_ITMES_FOR_LOADING);
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.AppName;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connecting;
    }

    @Override
    public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
        switch ( eventId) {
            // Event 40 means devices were added. Outside the app this opens the main menu; inside
            // it, this screen just closes and returns to the previous one.
            case EventConstants.DEVICES_ADDED: // devices added
                CrashlyticsLog.d( TAG, "reloadTiles DEVICES_ADDED");
                // Return to main activity
                if(!app.isInsideApp()) {
                    BaseNavigationUtils.changeActivityAndFinish(app.getCurrentContext(), MainMenuActivity.class);
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected boolean shouldKeepInHistory() {
        return true;
    }

}
