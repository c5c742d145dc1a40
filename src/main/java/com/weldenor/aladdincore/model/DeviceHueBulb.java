/*
 * Models a light whose state comes from the factory's constructor arguments and is then kept
 * current by subscribe messages. handleSubscribeMessage updates the online flag, name, active app,
 * on/off status and brightness. toggle sends the opposite on/off state back through the Redis
 * handle as a JSON command.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;

import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHueBulb extends Device{

	private static final long serialVersionUID = 5471413514606134618L;

	/**
	 * Transient, so the Redis handle is not written when the device is serialized.
	 */
	private transient RedisInterface redis;
	
	private String address;
	private String ifttt;
	
	private int brightness;

	public String getDeviceClass() {
        return "light";
    }

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public DeviceHueBulb(String id, RedisInterface redis, String name, DeviceStatus status, String address, String model, String version, String vendor){
		super(id);
		this.deviceType = DeviceType.HUEBULB_DEVICE;
		this.name = name;
		this.status = status;
		this.redis = redis;
		// Null address, model, version or vendor arguments leave the field as it already was.
		if(address!=null) {
			this.address = address;
		}
		if(model!=null) {
			this.model = model;
		}
		if(version!=null) {
			this.version = version;
		}
		if(vendor!=null) {
			this.vendor = vendor;
		}
	}

	@Override
	protected Bundle handleSubscribeMessage(RedisSubscribeMessage message, Bundle bundle) {
		
		// An online message with a null value fails this test and, matching no later key, ends in
		// the else branch like an unknown key.
		if(message.getKey().equals("online") && message.getValue() != null){
			isOnline = Boolean.parseBoolean(message.getValue());
		}
		else if(message.getKey().equals("name")){
			name = message.getValue();
		}
		else if(message.getKey().equals("app")){
			parseActiveAppID(message.getValue());
		}
		else if(message.getKey().equals("on")){
			status = DeviceStatus.getStatusFromString(message.getValue());
		}
		else if(message.getKey().equals("bri")){
			// Integer.parseInt throws NumberFormatException on non-integer text, and nothing here
			// catches it.
			brightness = Integer.parseInt(message.getValue());
		}
		else{
			// Unrecognized keys replace the bundle with a new empty Bundle, while handled keys
			// return the caller's bundle unchanged.
			bundle = new Bundle();
		}
		
		return bundle;
	}

	public void toggle() {
		JSONObject jsonObject = new JSONObject();
        JSONObject argsObject = new JSONObject();

        try {
            jsonObject.put("name", "on");
            jsonObject.put("args", argsObject);
            // Only ACTIVE sends off. Every other status, ERROR included, sends on, so an inactive
            // light gets {"name":"on","args":{"state":"on"}}.
            switch(status){
				case ACTIVE:
					argsObject.put("state", "off");
					break;
				default:
					argsObject.put("state", "on");
					break;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The command is sent even if building the JSON failed above.
        redis.sendCommand(id, jsonObject.toString());
	}

    @Override
    protected int getDasboardDeviceEventId() {
        return 102;
    }

    @Override
	public String getDeviceClassName() {
		return "light";
	}

    @Override
    public void setModel(String model) {
        this.model=model;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public void setVendor(String vendor) {
        this.vendor=vendor;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public void setVersion(String version) {
        this.version=version;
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
    public String getAddress() {
        return this.address;
    }

    @Override
    public String getIfttt() {
        return ifttt;
    }

    @Override
    public void setIfttt(String ifttt) {
        this.ifttt = ifttt;
    }
}
