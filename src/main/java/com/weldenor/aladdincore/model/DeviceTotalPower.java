/*
 * Models a virtual total-power reading that keeps no Redis handle and sends no commands. The first
 * constructor parses the factory's raw power and online strings, and handleSubscribeMessage then
 * keeps the online flag, name and total in step. The model, vendor and version setters discard
 * their input, and the getters for those fields and for address and ifttt return null.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;
import android.util.Log;

import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

public class DeviceTotalPower extends Device {

	private static final long serialVersionUID = -6496253296852657338L;

	private double totalPowerConsumption;

	public double getTotalPowerConsumption() {
		return totalPowerConsumption;
	}

	public void setTotalPowerConsumption(double totalPowerConsumption) {
		this.totalPowerConsumption = totalPowerConsumption;
	}

	public DeviceTotalPower(String id, DeviceStatus status, String name, String power, String online, String command, String dashboard){
		super(id);
		this.deviceType = DeviceType.DEVICETOTALPOWER;
		
		this.status = status;
		this.name = name;

		// A null or nil power string leaves the total at 0.0, while other non-numeric text makes
		// Double.parseDouble throw NumberFormatException out of the constructor.
		if(power != null && !power.equals("nil")){
			totalPowerConsumption = Double.parseDouble(power);
		}
		
		if(online != null){
			isOnline = Boolean.parseBoolean(online);
		}
		
		if(command != null){
			this.command = command;
		}
		if (dashboard!=null) {
			this.dashboard= dashboard;
		}
		
	}
	
	/**
	 * The Redis argument here and in the next constructor is accepted but not stored.
	 */
	public DeviceTotalPower(String id, RedisInterface redis, String name) {
		super(id);
		this.deviceType = DeviceType.DEVICETOTALPOWER;

		this.name = name;
	}
    public DeviceTotalPower(String id, RedisInterface redis) {
        super(id);
        this.deviceType = DeviceType.DEVICETOTALPOWER;
    }
    
	protected Bundle handleSubscribeMessage(RedisSubscribeMessage message, Bundle bundle) {		
		// An online message with a null value matches no branch and ends in the else branch.
		if(message.getKey().equals("online") && message.getValue() != null){
			isOnline = Boolean.parseBoolean(message.getValue());
		}
		else if(message.getKey().equals("name")){
			name = message.getValue();
		}
		else if(message.getKey().equals("total_power")){
			// Bad input resets the total to 0 rather than keeping the last value. A null value
			// also resets the total to 0.
			double parsedValue = 0;
			
			try {
				parsedValue = message.getValue() == null ? 0 : Double.parseDouble(message.getValue());
			} catch (NumberFormatException e) {
				Log.e(getClass().getSimpleName(), "Got error when parsing power.", e);
			}

			totalPowerConsumption = parsedValue;
		}
		else{
			// Any other key, app included, yields a new empty Bundle instead of the caller's one.
			bundle = new Bundle();
		}
		
		return bundle;
	}

	@Override
	public String getDeviceClass() {
		return "totalpower";
	}

	@Override
	public String getDeviceClassName() {
		return "totalpower";
	}

	@Override
	public void setModel(String model) {
	}
	
	@Override
	public String getModel() {
		return null;
	}
	
	@Override
	public void setVendor(String model) {
	}
	
	@Override
	public String getVendor() {
		return null;
	}
	
	@Override
	public void setVersion(String model) {
	}
	
	@Override
	public String getVersion() {
		return null;
	}
	
	@Override
	public boolean isVirtual() {
		return true;
	}
	
	@Override
	public String getAddress() {
	    return null;
	}

	@Override
	public String getIfttt() {
		return null;
	}

	@Override
	protected int getDasboardDeviceEventId() {
		return 106;
	}
}
