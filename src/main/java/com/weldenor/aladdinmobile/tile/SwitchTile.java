/*
 * Adapts BasicSwitchTile for switch devices: it sends "relay" as the activation parameter name,
 * takes the icon id from DeviceSwitch and shows the power draw from PowerMonitor as the on-state
 * text. The device must be both a DeviceSwitch and a PowerMonitor for these methods, or the casts
 * throw ClassCastException.
 */
package com.weldenor.aladdinmobile.tile;

import android.content.Context;
import android.view.ViewGroup;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceSwitch;
import com.weldenor.aladdincore.model.PowerMonitor;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;

import java.text.DecimalFormat;

public class SwitchTile extends BasicSwitchTile {

    public SwitchTile(Device device, AladdinApplication app, Context context, ViewGroup rooViewGroup) {
        super(device, app, context, rooViewGroup);
        type = TileType.SWITCH;
    }

    @Override
    protected String getNameParamForActivate() {
        return "relay";
    }

    protected String getIconId() {
        return ((DeviceSwitch) device).getIcon();
    }

    protected String getOnStateText() {
        PowerMonitor pm = (PowerMonitor) device;
        double power = pm.getPowerConsumption();

        // Readings of 1000 or more are divided by 1000 and shown with the kilowatt unit string.
        // The "#,##0" pattern prints no decimals: 950 gives "950" with the watt unit and 1234
        // gives 1.234, printed as "1" with the kilowatt unit.
        String unit = power >= 1000 ? context.getResources().getString(R.string.UnitKilowatt) : context.getResources().getString(R.string.UnitWatt);
        power = power >= 1000 ? power / 1000 : power;
        DecimalFormat oneDigit = new DecimalFormat("#,##0");

        return oneDigit.format(power) + " " + unit;
    }
}
