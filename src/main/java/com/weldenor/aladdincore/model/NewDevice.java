/*
 * Holds the class, vendor, model, domain, address and optional preview URL of a NEW_DEVICE, all
 * read from one JSON string by setValues, which the constructor calls. Subscribe messages never
 * change its state, and version and ifttt are always null.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;

import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDevice extends Device {

	private static final long serialVersionUID = 1L;

	private String className;
	private String vendor;
	private String model;
	private String domain;
    private String address;
    private String previewUrl = null;

    /**
     * constructor
     *
     * @param id     ID of the new device
     * @param values JSON description of the new device
     */
    public NewDevice (String id, String values) {
        super(id);
        deviceType = DeviceType.NEW_DEVICE;

        setValues(values);

    }

    public String getClassName(){
    	return className;
    }

    public void setClassName(String value){
    	className = value;
    }

    @Override
    public String getVendor(){
    	return vendor;
    }

    @Override
    public void setVendor(String value){
    	vendor = value;
    }

    @Override
    public String getModel(){
    	return model;
    }

    @Override
    public void setModel(String value){
    	model = value;
    }

    public String getDomain(){
    	return domain;
    }

    public void setDomain(String value){
    	domain = value;
    }

    @Override
    public String getAddress(){
        return address;
    }

    public void setAddress(String value){
        address = value;
    }

    public void setPreviewUrl(String url){
        previewUrl = url;
    }
    public String getPreviewurl(){
        return previewUrl;
    }

    @Override
    protected Bundle handleSubscribeMessage(RedisSubscribeMessage subMsg,
            Bundle messageBundle) {
        // Every message yields a new empty bundle and leaves the fields untouched.
        messageBundle = new Bundle();
        return messageBundle;
    }

    @Override
    public String getDeviceClass () {
        return "newdevice";
    }

    /**
     * getString throws at the first missing key and the catch only logs, so fields read before it
     * keep their new values and the rest keep their old ones. For example, JSON without "domain"
     * sets class, vendor and model but leaves domain, address and preview URL as they were.
     */
    public void setValues(String jsonString) {
    	try {
    		JSONObject tDescription = new JSONObject(jsonString);

        	className = tDescription.getString("class");
			vendor = tDescription.getString("vendor");
        	model = tDescription.getString("model");
        	domain = tDescription.getString("domain");
            address = tDescription.getString("address");

            // preview_url is optional; when it is absent, previewUrl keeps its prior value, which
            // is null for a fresh object.
            if(tDescription.has("preview_url")){
                previewUrl = tDescription.getString("preview_url");
            }

    	}catch (JSONException e) {
            e.printStackTrace();
        }

	}

	@Override
	public void setVersion(String version) {

	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getIfttt() {
		return null;
	}

    @Override
    protected int getDasboardDeviceEventId() {
        return 0;
    }

    @Override
    public boolean isVirtual() {
        // Unlike LocationDevice and MediaDevice, reports itself as not virtual.
        return false;
    }

	@Override
	public String getDeviceClassName() {
		return "newdevice";
	}

}
