/*
 * Models a power-measuring switch. The long constructor takes the factory's raw strings and parses
 * power and online. handleSubscribeMessage then applies updates for online, name, app, relay
 * status, power and icon, and toggle sends the opposite relay state as a JSON command through the
 * Redis handle. copyData copies power and icon from another switch on top of the superclass
 * fields.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;
import android.util.Log;

import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSwitch extends Device implements PowerMonitor {

	private static final long serialVersionUID = -5913172989729942462L;

	private double powerConsumption;
	
	private transient RedisInterface redis;
	
	private String address;
	private String ifttt;

	private String icon;


    public DeviceSwitch(String id, RedisInterface redis, DeviceStatus status, String name, String power, String online, String command, String address, String model, String version, String vendor, String ifttt){
		super(id);
		// Only this constructor sets the device type; the two shorter ones leave it as the
		// superclass set it.
		deviceType = DeviceType.POWER_MONITOR;
		
		this.status = status;
		this.name = name;
		this.redis = redis;

		// A null or nil power string leaves consumption at 0.0; other non-numeric text makes
		// Double.parseDouble throw NumberFormatException.
		if(power != null && !power.equals("nil")){
			powerConsumption = Double.parseDouble(power);
		}
		
		if(online != null){
			isOnline = Boolean.parseBoolean(online);
		}
		
		if(command != null){
			this.command = command;
		}
		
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
		
		if(ifttt!=null) {
			this.ifttt = ifttt;
		}
	}
	
	public DeviceSwitch(String id, RedisInterface redis, String name) {
		super(id);

		this.name = name;
		this.redis = redis;
	}
    public DeviceSwitch(String id, RedisInterface redis) {
        super(id);

        this.redis = redis;
    }

    public String getDeviceClass() {
        return "switch";
    }

    public void copyData(Device device) {
    	super.copyData(device);
    	
		// Power and icon are only copied when the source is also a switch; otherwise only the
		// superclass data is taken.
		if (device instanceof DeviceSwitch) {
			DeviceSwitch ds = (DeviceSwitch) device;
			
			this.powerConsumption = ds.getPowerConsumption();
			this.icon = ds.getIcon();
		}
    }
    
	@Override
	public double getPowerConsumption() {
		return powerConsumption;
	}
	
	public void setPowerConsumption(double power){
		this.powerConsumption = power;
	}

	@Override
	protected Bundle handleSubscribeMessage(RedisSubscribeMessage message, Bundle bundle) {		
		// An online message with a null value fails this test and, matching no other key, ends in
		// the else branch.
		if(message.getKey().equals("online") && message.getValue() != null){
			isOnline = Boolean.parseBoolean(message.getValue());
		}
		else if(message.getKey().equals("name")){
			name = message.getValue();
		}
		else if(message.getKey().equals("app")){
			parseActiveAppID(message.getValue());
		}
		else if(message.getKey().equals("relay")){
			status = DeviceStatus.getStatusFromString(message.getValue());
		}
		else if(message.getKey().equals("power")){
			try{
				// nil in any letter case sets 0. Unparseable text is logged and the previous value
				// is kept, unlike the total-power device, which resets to 0.
				powerConsumption = message.getValue().equalsIgnoreCase("nil") ? 0 : Double.parseDouble(message.getValue());
			}catch(Exception e){
				Log.d("DeviceSwitch", e.getMessage());
			}
		} else if (message.getKey().equals("icon")) {
            icon = message.getValue();
        }
		else{
			// Unrecognized keys yield a new empty Bundle; handled keys return the caller's bundle.
			bundle = new Bundle();
		}
		
		return bundle;
	}

	public void toggle() {
		JSONObject jsonObject = new JSONObject();
        JSONObject argsObject = new JSONObject();

        try {
            jsonObject.put("name", "relay");
            jsonObject.put("args", argsObject);
            // Only ACTIVE sends off and any other status sends on, under the command name relay
            // rather than the light's on.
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

        redis.sendCommand(id, jsonObject.toString());
	}

    @Override
    protected int getDasboardDeviceEventId() {
        return 103;
    }

    @Override
	public String getDeviceClassName() {
		return "switch";
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	@Override
	public String getAddress() {
		return this.address;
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
    public String getIfttt() {
        return ifttt;
    }

	public void setIfttt(String ifttt) {
		this.ifttt = ifttt;
	}

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }


}
