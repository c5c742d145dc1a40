/*
 * A non-virtual camera whose state is kept in memory from subscribe messages and whose controls
 * are sent as JSON commands through RedisInterface. The subscribe keys privacy, recording, siren,
 * name, app, address and online update fields. Any other key returns an empty bundle, so Device
 * sends no dashboard event. The record and siren toggles invert the current local flags, so they
 * depend on earlier state messages. redis and snapshot are transient, so both are null on a
 * deserialized instance.
 */
package com.weldenor.aladdincore.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdincore.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCamera extends Device implements Camera, HomeMonitorCamera {
    private transient RedisInterface redis;
    private transient Bitmap snapshot;
    /**
     * Stream addresses are kept as strings so they serialize; the getters parse a Uri on every
     * call.
     */
    private String fullscreenStream;
    private String thumbStream;
    protected boolean isPrivacyOn;
    protected boolean isRecording;
    protected boolean isSirenOn;
    private String token;
    private int hmId;
    private String macAddress;
    private String ifttt;
    private static final long serialVersionUID = -4693886768087418064L;

    public DeviceCamera(String id, RedisInterface redis) {
        super(id);
        super.deviceType = DeviceType.DEVICECAMERA;
        this.redis = redis;
    }

    @Override
    public String getDeviceClass() {
        return DEVICE_CAMERA;
    }

    @Override
    public void setSnapshotAsBase64String(String base64String) {
        // BitmapFactory returns null when the decoded bytes are not an image, so the snapshot
        // getter can then return null.
        byte[] bitmapData = Base64.decode(base64String.getBytes(), Base64.DEFAULT);
        snapshot = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
    }

    @Override
    public Bitmap getSnapshotAsBitmap() {
        return snapshot;
    }

    @Override
    public void setFullscreenStreamUri(String streamUri) {
        fullscreenStream = streamUri;
    }

    @Override
    public void setThumbStreamUri(String thumbUri) {
        thumbStream = thumbUri;
    }

    @Override
    public Uri getFullscreenStreamUri() {
        return Uri.parse(fullscreenStream);
    }

    @Override
    public Uri getThumbStreamUri() {
        return Uri.parse(thumbStream);
    }

    @Override
    protected Bundle handleSubscribeMessage(RedisSubscribeMessage message, Bundle bundle) {
        // Only "online" with a non-null value takes the else branch. "online" with a null value
        // runs through the chain, matches nothing, and returns an empty bundle.
        if (!message.getKey().equals("online") || message.getValue() == null) {
            if (message.getKey().equals("privacy")) {
                // Privacy goes through parseOnOffString, while recording and siren use
                // Boolean.parseBoolean, which is true only for "true" in any case; "on" gives
                // false there.
                isPrivacyOn = StringUtils.parseOnOffString(message.getValue());
            } else if (message.getKey().equals("recording")) {
                isRecording = Boolean.parseBoolean(message.getValue());
            } else if (message.getKey().equals("siren")) {
                isSirenOn = Boolean.parseBoolean(message.getValue());
            } else if (message.getKey().equals("name")) {
                this.name = message.getValue();
            } else if (message.getKey().equals("app")) {
                // Besides the returned dashboard bundle, this also sends an ACTIVE_APPLICATION
                // event.
                parseActiveAppID(message.getValue());
            } else if (message.getKey().equals("address")) {
                changeAddress(message.getValue());
            } else {
                // The new bundle lacks EXTRA_BUNDLED_ID and is empty, which stops the dashboard
                // event.
                bundle = new Bundle();
            }
        } else {
            isOnline = Boolean.parseBoolean(message.getValue());
        }
        return bundle;
    }

    protected void changeAddress(String address) {
        if (address == null || address.isEmpty()) {
            return;
        }
        fullscreenStream = fullscreenStream.replaceAll("rtsp://[^/\\s]+/", "rtsp://" + address + "/");
        thumbStream = thumbStream.replaceAll("rtsp://[^/\\s]+/", "rtsp://" + address + "/");
    }

    @Override
    public boolean isPrivacyOn() {
        return isPrivacyOn;
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public boolean isSirenOn() {
        return isSirenOn;
    }

    public void setHMId(int id) {
        this.hmId = id;
    }

    public int getHMId() {
        return hmId;
    }

    /**
     * Stores the value getAddress returns; this is separate from the stream host that
     * changeAddress rewrites.
     */
    public void setAddress(String address) {
        this.macAddress = address;
    }

    @Override
    public String getAddress() {
        return macAddress;
    }

    public void setPrivacyState(boolean isOn) {
        this.isPrivacyOn = isOn;
    }

    public void setRecordingState(boolean isOn) {
        this.isRecording = isOn;
    }

    public void setSirenState(boolean isOn) {
        this.isSirenOn = isOn;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Sends {"name":"privacy","args":{"state":"toggle"}}. The device is told to toggle, so the
     * local flag is not used. args is filled after nesting, and the stored reference still
     * serializes with its field.
     */
    public void togglePrivacy() {
        JSONObject privacyCommand = new JSONObject();
        JSONObject args = new JSONObject();
        try {
            privacyCommand.put("name", "privacy");
            privacyCommand.put("args", args);
            args.put("state", "toggle");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        redis.sendCommand(id, privacyCommand.toString());
    }

    public void toggleRecord() {
        JSONObject recordCommand = new JSONObject();
        JSONObject args = new JSONObject();
        try {
            recordCommand.put("name", "videorecording");
            recordCommand.put("args", args);
            // enable is the opposite of the local flag, which changes only when a "recording"
            // subscribe message arrives. Two quick calls before that message therefore send the
            // same value. length is fixed at 180.
            args.put("enable", !isRecording);
            args.put("length", 180);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        redis.sendCommand(id, recordCommand.toString());
    }

    public void toggleSiren() {
        JSONObject recordCommand = new JSONObject();
        JSONObject args = new JSONObject();
        try {
            recordCommand.put("name", "siren");
            recordCommand.put("args", args);
            // Same pattern as recording: enable inverts isSirenOn, which only a "siren" subscribe
            // message updates.
            args.put("enable", !isSirenOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        redis.sendCommand(id, recordCommand.toString());
    }

    public void takeSnapshot() {
        JSONObject command = new JSONObject();
        JSONObject args = new JSONObject();
        try {
            command.put("name", "snapshot");
            command.put("args", args);
            args.put("enable", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        redis.sendCommand(id, command.toString());
    }

    /**
     * Gives the same "camera" value as getDeviceClass.
     */
    @Override
    public String getDeviceClassName() {
        return Device.DEVICE_CAMERA;
    }

    @Override
    public void setModel(String model) {
        this.model = model;

    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public String getIfttt() {
        return ifttt;
    }

    /**
     * Overrides the base class's empty setIfttt so the rules are kept for getIfttt.
     */
    public void setIfttt(String ifttt) {
        this.ifttt = ifttt;
    }

    @Override
    protected int getDasboardDeviceEventId() {
        // dashboard camera event
        return 101;
    }

}
