/*
 * Models a virtual device holding a city, a temperature and a weather icon ID. The constructor
 * takes the initial values as strings and parses the weather JSON through parseDataFromJSON. After
 * that, handleSubscribeMessage applies single-key updates and reuses the same parser for
 * "weather". Vendor, model, version, ifttt and address have no backing state: their getters return
 * null and their setters do nothing.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;

import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationDevice extends Device {

	private static final long serialVersionUID = 1413675855777893581L;

    /** Location of location device */
    private String location;

    /** Temperature at this location */
    private double temperature;

    /** Weather icon ID */
    private String iconID;


    /**
     * Constructor
     *
     * @param id     ID of the LocationDevice
     */
    public LocationDevice(String id, String name, String location, String weather, String online, String dashboard) {
        super(id);

        deviceType = DeviceType.LOCATION_DEVICE;
        this.name = name;

        this.location = location;

        // Boolean.parseBoolean yields true only for "true" in any letter case, so null or any
        // other text marks the device offline.
        isOnline = Boolean.parseBoolean(online);

        // A null dashboard keeps whatever value Device assigned.
        if (dashboard!=null)
            this.dashboard = dashboard;

        parseDataFromJSON(weather);

    }

    @Override
    public String getDeviceClass() {
        return "location";
    }


    /**
     * Parses the JSON information, that was received from the server.
     * */
    private void parseDataFromJSON(String jsonString) {
        // Missing weather data gives a NaN temperature and an empty icon ID, so no reading stays
        // distinguishable from a real reading of zero.
        if (jsonString == null) {
            temperature = Double.NaN;
            iconID = "";
            return;
        }

        try {
            JSONObject tDescription = new JSONObject(new JSONTokener(jsonString));
            // optDouble returns NaN when "temp" is absent or not numeric, and optString returns ""
            // when "icon" is absent; {"temp":21.5} gives 21.5 and "".
            temperature = tDescription.optDouble("temp");
            iconID = tDescription.optString("icon");
        }
        catch (JSONException e) {
            temperature = Double.NaN;
            iconID = "";
            e.printStackTrace();
        }
    }

    
    @Override
    protected Bundle handleSubscribeMessage(RedisSubscribeMessage subMsg,
            Bundle messageBundle) {
        // A null online value is ignored so the last known state stays, whereas name and
        // location_city store null as given.
        if((subMsg.getKey().equals("online")) && (subMsg.getValue() != null)){
            isOnline = Boolean.parseBoolean(subMsg.getValue());
        }
        else if(subMsg.getKey().equals("name")){
            name = subMsg.getValue();
        }
        else if(subMsg.getKey().equals("location_city")){
            location = subMsg.getValue();
        }
        else if (subMsg.getKey().equals(Fields.FIELD_APP)) {
            parseActiveAppID(subMsg.getValue());
        }
        else if(subMsg.getKey().equals("weather")){
            parseDataFromJSON(subMsg.getValue());
        }else {
            // Unrecognised keys replace the caller's bundle with a new empty one; handled keys
            // return the bundle that was passed in.
            messageBundle = new Bundle();
        }
        return messageBundle;
    }


    public String getIconID(){
    	return iconID;
    }

    public double getTemperature(){
    	return temperature;
    }
    
    public String getLocation(){
    	return location;
    }
    
    @Override
    public String getDeviceClassName(){
    	return "location";
    }

    @Override
    protected int getDasboardDeviceEventId() {
        return 104;
    }

    @Override
    public boolean isVirtual() {
        return true;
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
    public void setModel(String model) { }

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

}
