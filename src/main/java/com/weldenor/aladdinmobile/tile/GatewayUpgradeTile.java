package com.weldenor.aladdinmobile.tile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;

/**
 * Tile for displaying information about firmware update for Gateway
 * <p/>
 * On click after a failed upgrade it resets the upgrade state and calls onUpgradeStatusNone()
 */

public class GatewayUpgradeTile extends BasicDeviceTile {


    public GatewayUpgradeTile(Device device, AladdinApplication app, Context context, ViewGroup parent) {
        super(device, app, context, parent, false);
        type = TileType.UPGRADEGW;
        initRootView(context, parent);
        rootView.setOnClickListener(this);
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.upgrade_gw;
    }

    /**
     * Called only after a failed upgrade has been cleared on click; subclasses may override it.
     */
    protected void onUpgradeStatusNone() {
        // event id for an upgrade state reset
        AladdinEventBus.send(EventConstants.HIDE_GATEWAY_UPDATE_TILE);
    }


    @Override
    public void onClick(View v) {

        // Clicks do nothing unless the upgrade state is exactly "failed"; a null state is handled
        // by the constant-first equals.
        if ("failed".equals(device.getUpgradeState())) {
            device.setUpgradeState(null);
            onUpgradeStatusNone();
        }

    }

    @Override
    public String getLabel() {

        return "gateway";

    }
}
