/*
 * A camera that also holds climate readings. It inherits DeviceCamera's commands and streams but
 * sets deviceType to CLIMATE_MONITOR. It replaces the subscribe handler with one that repeats the
 * camera keys and adds temperature, humidity and illumination. hasTemperature is fixed at
 * construction and is reported as given.
 */
package com.weldenor.aladdincore.model;

import android.os.Bundle;
import android.util.Log;

import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdincore.utils.StringUtils;

public class DeviceClimateCamera extends DeviceCamera implements ClimateMonitor {
	private double temperature;
	private double humidity;
	private double lightIntensity;
	private static final long serialVersionUID = -5278737000727978926L;
	private static final String TAG = "DeviceClimateCamera";
	private boolean hasTemperature;

	public DeviceClimateCamera(String id, RedisInterface redis, boolean hasTemperature) {
		super(id, redis);
		super.deviceType = DeviceType.CLIMATE_MONITOR;
		// Only reported through hasTemperature and written to the temperature log; it does not
		// stop temperature values from being parsed.
		this.hasTemperature = hasTemperature;
	}

	@Override
	public double getTemperature() {
		return temperature;
	}

	@Override
	public double getHumidity() {
		return humidity;
	}

	@Override
	public void setTemperature(double value) {
		temperature = value;
	}

	@Override
	public void setHumidity(double value) {
		humidity = value;
	}

	@Override
	public double getLightIntensity() {
		return lightIntensity;
	}

	@Override
	public void setLightIntensity(double value) {
		lightIntensity = value;
	}

	@Override
	protected Bundle handleSubscribeMessage(RedisSubscribeMessage message, Bundle bundle) {
		// Same key routing as the camera handler, including the quirk where "online" with a null
		// value gives an empty bundle.
		if (!message.getKey().equals("online") || message.getValue() == null) {
			if (message.getKey().equals("privacy")) {
				isPrivacyOn = StringUtils.parseOnOffString(message.getValue());
			} else if (message.getKey().equals("recording")) {
				isRecording = Boolean.parseBoolean(message.getValue());
			} else if (message.getKey().equals("siren")) {
				isSirenOn = Boolean.parseBoolean(message.getValue());
			} else if (message.getKey().equals("name")) {
				this.name = message.getValue();
			} else if (message.getKey().equals("app")) {
				parseActiveAppID(message.getValue());
			} else if (message.getKey().equals("temperature")) {
				// For example, "21.5" becomes 21.5. A value like "abc", or a null value
				// (parseDouble throws NullPointerException, caught here), is logged and the old
				// reading is kept, but the bundle still holds the id, so the dashboard event is
				// sent anyway.
				try {
					this.temperature = Double.parseDouble(message.getValue());
				} catch (Exception e) {
					Log.d(TAG, "Invalid temperature value " + message + " exception: " + e.getMessage() + " hasTemperature " + hasTemperature);
				}
			} else if (message.getKey().equals("humidity")) {
				try {
					this.humidity = Double.parseDouble(message.getValue());
				} catch (Exception e) {
					Log.d(TAG, "Invalid humidity value " + message + " exception: " + e.getMessage());
				}
			} else if (message.getKey().equals("illumination")) {
				// The "illumination" key sets the light-intensity value.
				try {
					this.lightIntensity = Double.parseDouble(message.getValue());
				} catch (Exception e) {
					Log.d(TAG, "Invalid lightIntensity value " + message + " exception: " + e.getMessage());
				}
			} else if (message.getKey().equals("address")) {
				changeAddress(message.getValue());
			} else {
				// Keys that neither this class nor the camera keys cover end with an empty bundle,
				// so no dashboard event is sent.
				bundle = new Bundle();
			}
		} else {
			isOnline = Boolean.parseBoolean(message.getValue());
		}
		return bundle;
	}

	@Override
	public boolean hasTemperature() {
		return hasTemperature;
	}
}
