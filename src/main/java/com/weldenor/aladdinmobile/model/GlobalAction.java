/*
 * Models a non-hardware action as a Device of type GLOBAL_ACTION. The device-description getters
 * return null, false or 0, and their setters discard the input. Subclasses fill the inherited
 * command and name fields in their constructors and override getGlobalActionType to name the
 * action.
 */
package com.weldenor.aladdinmobile.model;

import android.os.Bundle;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

/**
 * To represent any action that can be performed by aladdin firmware (for example, e-mail, push notification, etc.)
 */
public class GlobalAction extends Device {

    public GlobalAction(String id) {
        super(id);
        deviceType = DeviceType.GLOBAL_ACTION;
    }

    @Override
    protected Bundle handleSubscribeMessage(RedisSubscribeMessage redisMessage,
            Bundle data) {
        // Returns null for every subscribe message, so this type produces no update bundle.
        return null;
    }

    @Override
    protected int getDasboardDeviceEventId() {
        return 0;
    }

    @Override
    public String getModel() {
        return null;
    }

    @Override
    public void setModel(String model) {
    }

    @Override
    public String getVendor() {
        return null;
    }

    @Override
    public void setVendor(String vendor) {
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public void setVersion(String version) {
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public String getDeviceClass() {
        // Every subclass reports the literal "GlobalAction" as its class, whatever its action
        // type.
        return "GlobalAction";
    }

    @Override
    public String getDeviceClassName() {
        return "GlobalAction";
    }

    @Override
    public String getAddress() {
        return null;
    }

    /**
     * Global action type to identify the action
     * @return
     */
    public String getGlobalActionType() {
        // This base value is "globalaction"; the e-mail and push subclasses return "EMAIL" and
        // "GCM" instead.
        return "globalaction";
    }

    @Override
    public String getIfttt() {
        return null;
    }
}
