/*
 * Models the home gateway as a Device of type GATEWAY. The constructor takes the id and the
 * starting firmware upgrade state. Subscribe messages add nothing here, since the handler returns
 * an empty Bundle. Model, vendor and version are plain reads and writes of the inherited fields,
 * and the class and class name are both DEVICE_GATEWAY. The gateway is never virtual and has no
 * rules or address, both returned as null.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;

import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

/**
 * The home gateway itself. Its only state is the firmware upgrade state, which Device updates
 * from the "upgrade" key.
 */
public class DeviceGateway extends Device {

    private static final long serialVersionUID = 2751604213369584277L;

    public DeviceGateway(String id, String upgradeState) {
        super(id);
        // The type is assigned after super(id), because the constructor only passes the id up.
        deviceType = DeviceType.GATEWAY;
        this.upgradeState = upgradeState;
    }

    @Override
    protected Bundle handleSubscribeMessage(RedisSubscribeMessage message, Bundle bundle) {
        // Ignores both arguments and returns a new empty Bundle rather than the one passed in.
        return new Bundle();
    }

    @Override
    protected int getDasboardDeviceEventId() {
        return EventConstants.DASHBOARD_GATEWAY;
    }

    @Override
    public String getDeviceClass() {
        return DEVICE_GATEWAY;
    }

    @Override
    public String getDeviceClassName() {
        return DEVICE_GATEWAY;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public String getIfttt() {
        return null;
    }

    @Override
    public String getAddress() {
        return null;
    }

}
