/*
 * Models a virtual media player. Its status, online flag, dashboard and now-playing title and
 * artist come from constructor strings and are then kept current by handleSubscribeMessage.
 * activate sends a playpause command through the stored RedisInterface, keyed by the device id,
 * but only while the status is PLAY or PAUSE. Vendor, model, version, ifttt and address have no
 * backing state and return null.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;

import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MediaDevice extends Device {

    private static final long serialVersionUID = -4440636095112065904L;

    /**
     * Transient, so Java serialization skips it and a deserialized instance holds null here.
     */
    private transient RedisInterface redis;

    private String playingTitle;

    private String playingArtist;

    /**
     * Constructor
     *
     * @param id ID of the MediaDevice.
     *
     */
    public MediaDevice (String id, RedisInterface redis, String status,
            String playingDetails, String online, String dashboard) {

        // Constructor of Device gets called.
        super(id);
        deviceType = DeviceType.MEDIA_DEVICE;

        // Store a reference to the RedisInterface -- will be needed to send commands.
        this.redis = redis;

        this.status = DeviceStatus.getStatusFromString(status);

        // A null online or dashboard string leaves the value set by Device unchanged.
        if(online != null)
            isOnline = Boolean.parseBoolean(online);

        if(dashboard != null)
        	this.dashboard = dashboard;

        // Null details leave title and artist as empty strings rather than null.
        parseMediaPlayingDetailsFromJSON(playingDetails);
    }

    @Override
    public String getDeviceClass(){
        return "media";
    }

    public String getPlayingTitle () {
        return playingTitle;
    }

    public void setPlayingTitle (String playingTitle) {
        this.playingTitle = playingTitle;
    }

    public String getPlayingArtist () {
        return playingArtist;
    }

    public void setPlayingArtist (String playingArtist) {
        this.playingArtist = playingArtist;
    }

    @Override
    protected Bundle handleSubscribeMessage(RedisSubscribeMessage subMsg, Bundle messageBundle) {
        // Null online values are ignored, while a name update stores the value as given, null
        // included.
        if((subMsg.getKey().equals("online")) && (subMsg.getValue() != null)){
            isOnline = Boolean.parseBoolean(subMsg.getValue());
        }
        else if(subMsg.getKey().equals("name")){
            name = subMsg.getValue();
        }
        else if(subMsg.getKey().equals("app")){
            // Same string as Fields.FIELD_APP.
            parseActiveAppID(subMsg.getValue());
        }
        else if(subMsg.getKey().equals(Fields.FIELD_MEDIA_PLAYING)){
            parseMediaPlayingDetailsFromJSON(subMsg.getValue());
        }
        else if(subMsg.getKey().equals(Fields.FIELD_MEDIA_STATUS)){
            // A new status decides whether the next activate call sends a command.
            status = DeviceStatus.getStatusFromString(subMsg.getValue());
        }
        else{
            // Unrecognised keys return a new empty bundle instead of the one passed in.
            messageBundle = new Bundle();
        }
        return messageBundle;
    }

    private void parseMediaPlayingDetailsFromJSON(String jsonString) {
        if (jsonString == null) {
            playingTitle = "";
            playingArtist = "";
            return;
        }

        try {
            JSONObject tDescription = new JSONObject(new JSONTokener(jsonString));
            // Missing keys fall back to "", so {"title":"Song"} gives title "Song" and artist "".
            playingTitle = tDescription.optString("title", "");
            playingArtist = tDescription.optString("artist", "");
        }
        catch (JSONException e) {
            playingTitle = "";
            playingArtist = "";
            e.printStackTrace();
        }
    }

    @Override
    protected int getDasboardDeviceEventId() {
        return 105;
    }

    /**
     * Returns false without sending for any other status. Otherwise it builds
     * {"name":"playpause","args":{}}, hands it to redis.sendCommand with this id and returns true
     * once that call returns, whatever the device then does.
     */
    public boolean activate () {
        boolean result = false;

        // Only send play/pause commands if we know the current status:
        if (status != DeviceStatus.PLAY && status != DeviceStatus.PAUSE)
            return result;

        JSONObject playpause = new JSONObject();
        JSONObject parameters = new JSONObject();
        try {
            playpause.put("name", "playpause");
            playpause.put("args", parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        redis.sendCommand(id, playpause.toString());
        result = true;

        return result;
    }

    @Override
    public String getVendor() {
        return null;
    }

    @Override
    public void setVendor(String vendor) {}

    @Override
    public String getModel() {
        return null;
    }

    @Override
    public void setModel(String model) {}

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public void setVersion(String version) {}

    @Override
    public String getIfttt() {
        return null;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public String getDeviceClassName() {
        return "media";
    }

}
