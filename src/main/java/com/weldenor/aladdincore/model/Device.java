/*
 * Base for devices that each listen on the event bus under their own id. The constructor registers
 * the instance. onEvent passes subscribe messages to handleSubscribeMessageWithUpgrade, which
 * stores an "upgrade" value itself and otherwise asks the subclass's handleSubscribeMessage to
 * update fields and fill a bundle. A non-empty result is sent to the subclass's dashboard event
 * id. A delete message carrying this device's id unregisters it, and two devices are equal when
 * their ids match.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import java.io.Serializable;

public abstract class Device implements Serializable, EventListener {
    public static final String DEVICE_CAMERA = "camera";
    public static final String DEVICE_LOCATION = "location";
    public static final String DEVICE_SWITCH = "switch";
    public static final String DEVICE_MEDIA = "media";
    public static final String DEVICE_HUE = "light";
    public static final String DEVICE_TOTAL_POWER = "totalpower";
    public static final String DEVICE_GATEWAY = "gateway";
    public static final String DEVICE_NEWDEVICE = "newdevice";
    private static final long serialVersionUID = -3602441692836614290L;
    /**
     * Handle returned by AladdinEventBus.register; unregister passes it back and then sets it to
     * -1.
     */
    private int registeredID;
    protected String id;
    protected String name;
    protected DeviceStatus status;
    protected String activeAppID;
    protected boolean isOnline;
    protected String command;
    /**
     * Starts as an empty string rather than null.
     */
    protected String dashboard = "";
    protected DeviceType deviceType;
    protected String model;
    protected String vendor;
    protected String version;
    protected String upgradeState;
    protected String attrvalues;
    /**
     * Registering here means each constructed device is on the bus from the start and stays there
     * until unregister; status starts INACTIVE.
     */
    public Device(String id) {
        this.id = id;
        status = DeviceStatus.INACTIVE;
        this.registeredID = AladdinEventBus.register(id, this);
    }

    /**
     * Receives a bundle already holding EXTRA_BUNDLED_ID. Returning that bundle lets the caller
     * send a dashboard event; returning an empty bundle means nothing is sent.
     */
    protected abstract Bundle handleSubscribeMessage(RedisSubscribeMessage message, Bundle bundle);

    public String getID() {
        return id;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copies only name, status and activeAppID; id, online state, command, model and the other
     * fields keep their current values.
     */
    public void copyData(Device newVersion) {
        this.name = newVersion.name;
        this.status = newVersion.status;
        this.activeAppID = newVersion.activeAppID;
    }

    public abstract String getDeviceClass();

    public abstract String getDeviceClassName();

    public abstract String getModel();

    public abstract String getVendor();

    public abstract String getVersion();

    public abstract void setModel(String model);

    public abstract void setVendor(String vendor);

    public abstract void setVersion(String version);

    public abstract boolean isVirtual();

    public abstract String getIfttt();

    /**
     * The device's rules (JSON array) as just saved; only the classes that have rules keep them.
     */
    public void setIfttt(String ifttt) {
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public abstract String getAddress();

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public void onEvent(int eventID, Bundle b, boolean isBroadcasted) {
        // Event ids other than subscribe and delete are ignored.
        switch (eventID) {
            case EventConstants.MESSAGE_SUBSCRIBE: // subscribed message
                gotSubscribeMessage(b);
                break;
            case EventConstants.MESSAGE_DEL_MESSAGE: // delete message
                gotDeleteMessage(b);
                break;
        }

    }

    /**
     * Reads the message stored under EXTRA_BUNDLED_MESSAGE and unregisters only when its id equals
     * this device's id.
     */
    protected void gotDeleteMessage(Bundle b) {
        RedisDeleteMessage message = (RedisDeleteMessage) b.getSerializable("EXTRA_BUNDLED_MESSAGE");

        if (message.getID().equals(id)) {
            unregister();
        }
    }

    private void gotSubscribeMessage(Bundle b) {
        RedisSubscribeMessage message = (RedisSubscribeMessage) b.getSerializable("EXTRA_BUNDLED_MESSAGE");
        // Drops a missing message, a message with a null value, and a message for another device
        // id.
        if (message == null || message.getValue() == null || !message.getID().equals(id)) {
            return;
        }
        Bundle bundle = handleSubscribeMessageWithUpgrade(message);
        // A bundle carrying the id is never empty, so every key the handler accepts is forwarded.
        // For example, "upgrade" with value "2" sets upgradeState to "2" and the id bundle is
        // sent, while an unknown key returns new Bundle() and is skipped.
        if (!bundle.isEmpty()) {
            AladdinEventBus.send(getDasboardDeviceEventId(), bundle);
        }
    }

    private Bundle handleSubscribeMessageWithUpgrade(RedisSubscribeMessage message) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_BUNDLED_ID", id);
        // An "upgrade" value equal to the text "null" is not stored and goes to the subclass
        // handler instead.
        if (message.getKey().equals("upgrade") && message.getValue() != null && !message.getValue().equals("null")) {
            upgradeState = message.getValue();
        } else {
            bundle = handleSubscribeMessage(message, bundle);
        }
        return bundle;
    }

    protected abstract int getDasboardDeviceEventId();

    public void unregister() {
        AladdinEventBus.unregister(registeredID);
        registeredID = -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Device) {
            Device compareTo = (Device) o;
            return id.equals(compareTo.id);
        }
        return false;
    }

    public String getActiveAppID() {
        return activeAppID;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * null, the empty string, and "null" or "nil" in any case all clear the active app. The
     * ACTIVE_APPLICATION event is sent on every call, even if the value did not change, and
     * carries the device id plus the app id, which may be null.
     */
    protected void parseActiveAppID(String data) {
        if (data == null || data.isEmpty() || data.equalsIgnoreCase("null") || data.equalsIgnoreCase("nil")) {
            activeAppID = null;
        } else {
            activeAppID = data;
        }

        Bundle b = new Bundle();
        b.putString("EXTRA_BUNDLED_ID", getID());
        b.putString("EXTRA_BUNDLED_MESSAGE", activeAppID);
        // active app changed
        AladdinEventBus.send(EventConstants.ACTIVE_APPLICATION, b);
    }

    public String getDashboard() {
        return dashboard;
    }

    public void setDashboard(String dashboard) {
        this.dashboard = dashboard;
    }

    public String getUpgradeState() {
        return upgradeState;
    }

    public void setUpgradeState(String upgradeState) {
        this.upgradeState = upgradeState;
    }

    public String getAttrvalues() {
        return attrvalues;
    }

    public void setAttrvalues(String attrvalues) {
        this.attrvalues = attrvalues;
    }
}
