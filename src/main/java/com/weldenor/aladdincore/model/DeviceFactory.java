/*
 * Turns a flat list of Redis LUA responses into Device objects. getDevicesFromLUAResponses sorts
 * the list, then repeatedly takes the run of leading responses that share one id. It files each
 * response's value into a 36-slot string array, chosen by the last segment of the response's
 * namespace, and hands that array to createDevice. createDevice picks one create* builder from the
 * newdevice slot or the class slot, and each builder reads the slots for its device type. The
 * caller's list is consumed: it is sorted in place and is empty once the method returns normally.
 */
package com.weldenor.aladdincore.model;

import android.util.Log;

import com.weldenor.aladdincore.redis.LUAResponse;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceFactory {
	
	/**
	 * Slot positions in the per-device values array. The array is allocated with 36 entries, one
	 * more than the highest index here (35), so adding a slot means raising that size too. A slot
	 * that no response filled stays null.
	 */
	private static final int VALUE_ID = 0;
	private static final int VALUE_NAME = 1;
	private static final int VALUE_RELAY = 2;
	private static final int VALUE_ADDRESS = 3;
	private static final int VALUE_LIVESTREAM_FULL = 4;
	private static final int VALUE_LIVESTREAM_THUMB = 5;
	private static final int VALUE_CAPABILITIES = 6;
	private static final int VALUE_CLASS = 7;
	private static final int VALUE_HUMIDITY = 8;
	private static final int VALUE_LIGHT = 9;
	private static final int VALUE_TEMPERATURE = 10;
	private static final int VALUE_POWER = 11;
	private static final int VALUE_ON = 12;
	private static final int VALUE_BRIGHTNESS = 13;
	private static final int VALUE_ONLINE = 14;
	private static final int VALUE_MEDIA_STATUS = 15;
	private static final int VALUE_MEDIA_PLAYING = 16;
	private static final int VALUE_WEATHER = 17;
	private static final int VALUE_COMMAND = 18;
	private static final int VALUE_LOCATION_CITY = 19;
	private static final int VALUE_NEWDEVICE = 20;
	private static final int VALUE_RECORDING = 21;
	private static final int VALUE_MAC = 22;
    private static final int VALUE_TOTAL_POWER = 23;
    private static final int VALUE_PRIVACY = 24;
    private static final int VALUE_SIREN = 25;
    private static final int VALUE_TOKEN = 26;
    private static final int VALUE_DASHBOARD = 27;
    private static final int VALUE_MODEL = 28;
    private static final int VALUE_VERSION = 29;
    private static final int VALUE_VENDOR = 30;
    private static final int VALUE_IFTTT = 31;
    private static final int VALUE_APP = 32;
    private static final int VALUE_ICON = 33;
    private static final int VALUE_UPGRADE = 34;
    private static final int VALUE_ATTRVALUES = 35;
    
	public static List<Device> getDevicesFromLUAResponses(List<LUAResponse> responses, RedisInterface redis){
		List<Device> devices = new ArrayList<Device>();
		
		// Grouping below only merges responses that sit next to each other with equal ids, so this
		// sort is what must bring all of one device's responses together; it reorders the caller's
		// list in place.
		Collections.sort(responses);
		
		// Each pass builds one device. createDevice can return null (unknown class, bad camera
		// capabilities, bad newdevice JSON), and that null is still added, so the returned list
		// may hold null entries.
		while(!responses.isEmpty()){
			
			String values[] = new String[36];
			
			// Collect variables for device
			while(!responses.isEmpty()){
				// Always looks at the head of the list. Matching responses are removed so the next
				// one moves up, and the first response with a different id is left in place to
				// start the next device.
				LUAResponse response = responses.get(0);
				
				if(values[VALUE_ID] == null){
					values[VALUE_ID] = response.id;
					responses.remove(response);
				}
				else if(values[VALUE_ID].equals(response.id) && !values[VALUE_ID].equals("LAN")){
					responses.remove(response);
				}
				else{
					break;
				}
				
				// New Device
				if(response.namespace[0].equals("newdevice")){
					values[VALUE_NEWDEVICE] = response.value;
				}
				else{
					// The remaining keys are matched on the last namespace segment and the first
					// match wins. A later response with the same key overwrites the earlier value,
					// and keys matching no branch are dropped.
					if(response.namespace[response.namespace.length-1].equals("name")){
						values[VALUE_NAME] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("relay")){
						values[VALUE_RELAY] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("address") && response.namespace[2].equals("meta")){
						values[VALUE_MAC] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("address")){
						values[VALUE_ADDRESS] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("livestreamfullscreen")){
						values[VALUE_LIVESTREAM_FULL] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("livestreamthumbbig")){
						values[VALUE_LIVESTREAM_THUMB] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("capabilities")){
						values[VALUE_CAPABILITIES] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("class")){
						values[VALUE_CLASS] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("humidity") && response.namespace[2].equals("state")){
						values[VALUE_HUMIDITY] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("illumination")){
						values[VALUE_LIGHT] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("temperature")){
						values[VALUE_TEMPERATURE] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("power") && response.namespace[2].equals("state")){
						values[VALUE_POWER] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("total_power")){
						values[VALUE_TOTAL_POWER] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("on")){
						values[VALUE_ON] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("bri")){
						values[VALUE_BRIGHTNESS] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("status")){
						values[VALUE_MEDIA_STATUS] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("nowplaying")){
						values[VALUE_MEDIA_PLAYING] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("online")){
						values[VALUE_ONLINE] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("weather")){
						values[VALUE_WEATHER] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("recording")){
						values[VALUE_RECORDING] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("siren")){
						values[VALUE_SIREN] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("privacy")){
						values[VALUE_PRIVACY] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("location_city")){
						values[VALUE_LOCATION_CITY] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("commands")){
						values[VALUE_COMMAND] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("token")){
						values[VALUE_TOKEN] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("dashboard")){
						values[VALUE_DASHBOARD] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("model")){
						values[VALUE_MODEL] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("version")){
						values[VALUE_VERSION] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("vendor")){
						values[VALUE_VENDOR] = response.value;
					}
					else if(response.namespace[response.namespace.length-1].equals("ifttt")){
						values[VALUE_IFTTT] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("app")){
						values[VALUE_APP] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("icon")){
						values[VALUE_ICON] = response.value;
					}
                    else if(response.namespace[response.namespace.length-1].equals("upgrade")){
                        values[VALUE_UPGRADE] = response.value;
                    }
                    else if(response.namespace[response.namespace.length-1].equals("attrvalues")){
                        values[VALUE_ATTRVALUES] = response.value;
                    }
				}
			}
			
			devices.add(createDevice(values, redis));
		}
		
		return devices;
	}
	
	/**
	 * Builds a camera from the slots. When capabilities are present they must be a JSON array, and
	 * more than two entries selects the true flag: ["a","b","c"] has length 3 and gives
	 * DeviceClimateCamera(id, redis, true), while ["a"] gives false. With no capabilities a plain
	 * DeviceCamera is made, and malformed capabilities JSON is logged and returns null.
	 */
	private static Device createCamera(String values[], RedisInterface redis) {
		DeviceCamera newCamera = null;
		
		try {
			JSONTokener tokener = null;
			JSONArray array = null;
			
			if (values[VALUE_CAPABILITIES] != null) {
				tokener = new JSONTokener(values[VALUE_CAPABILITIES]);
				array = new JSONArray(tokener);

				if (array.length() > 2) {
					newCamera = new DeviceClimateCamera(values[VALUE_ID], redis, true);
				} else {
					newCamera = new DeviceClimateCamera(values[VALUE_ID], redis, false);
				}
			} else {
				newCamera = new DeviceCamera(values[VALUE_ID], redis);
			}
			
			// Name and command are set on every camera. Stream URIs, readings, flags and metadata
			// are only filled when an address slot is present, even if those slots were reported.
			newCamera.setName(values[VALUE_NAME]);
			newCamera.setCommand(values[VALUE_COMMAND]);
			
			if(values[VALUE_ADDRESS] != null){
				String prefix;
				String suffixThumb;
				String suffixFullscreen;
				
				prefix = values[VALUE_ADDRESS];
				
				suffixThumb = values[VALUE_LIVESTREAM_THUMB];
				suffixFullscreen = values[VALUE_LIVESTREAM_FULL];				
				
				// Set thumbnail stream uri
				if(suffixThumb != null && !suffixThumb.startsWith("/")){
					suffixThumb = "/" + suffixThumb;
				}
				else if(suffixThumb == null){
					suffixThumb = "/live2.sdp";
				}
				
				// Set fullscreen stream uri
				if(suffixFullscreen != null && !suffixFullscreen.startsWith("/")){
					suffixFullscreen = "/" + suffixFullscreen;
				}
				else if(suffixFullscreen == null){
					suffixFullscreen = "/live1.sdp";
				}
				
				prefix = "rtsp://" + prefix;
				newCamera.setThumbStreamUri(prefix + suffixThumb);
				newCamera.setFullscreenStreamUri(prefix + suffixFullscreen);
				
				if (newCamera instanceof DeviceClimateCamera) {
					DeviceClimateCamera climateCamera = (DeviceClimateCamera) newCamera;
					
					// Readings are parsed with Double.parseDouble, which throws
					// NumberFormatException on non-numeric text; only JSONException is caught
					// here, so that exception leaves the factory.
					if (values[VALUE_HUMIDITY] != null)
						climateCamera.setHumidity(Double.parseDouble(values[VALUE_HUMIDITY]));
					
					if (values[VALUE_TEMPERATURE] != null)
						climateCamera.setTemperature(Double.parseDouble(values[VALUE_TEMPERATURE]));
					
					if (values[VALUE_LIGHT] != null)
						climateCamera.setLightIntensity(Double.parseDouble(values[VALUE_LIGHT]));

                   climateCamera.setUpgradeState((values[VALUE_UPGRADE]));
				}
				
				if(values[VALUE_ONLINE] != null)
					newCamera.setOnline(Boolean.parseBoolean(values[VALUE_ONLINE]));
                // Privacy goes through StringUtils.parseOnOffString, while recording and siren use
                // Boolean.parseBoolean, which yields true only for the text true in any case and
                // false for anything else, null included.
                if (values[VALUE_PRIVACY]!=null) {
                    newCamera.setPrivacyState(StringUtils.parseOnOffString(values[VALUE_PRIVACY]));
                }
				if(values[VALUE_RECORDING]!=null)
					newCamera.setRecordingState(Boolean.parseBoolean(values[VALUE_RECORDING]));
                if(values[VALUE_SIREN]!=null)
                    newCamera.setSirenState(Boolean.parseBoolean(values[VALUE_SIREN]));
                newCamera.setAddress(values[VALUE_MAC]);
                newCamera.setToken(values[VALUE_TOKEN]);
                newCamera.setModel(values[VALUE_MODEL]);
                newCamera.setVersion(values[VALUE_VERSION]);
                newCamera.setVendor(values[VALUE_VENDOR]);
                newCamera.setIfttt(values[VALUE_IFTTT]);
                newCamera.parseActiveAppID(values[VALUE_APP]);

                newCamera.setUpgradeState((values[VALUE_UPGRADE]));

                newCamera.setAttrvalues(values[VALUE_ATTRVALUES]);
			}
		} catch (JSONException e) {
			Log.e(DeviceFactory.class.getSimpleName(), "Error creating camera", e);
			return null;
		}
		
		return newCamera;
	}
	
	/**
	 * Builds the virtual total-power device without the Redis handle. The relay slot becomes its
	 * status through DeviceStatus.getStatusFromString, so a missing relay gives ERROR.
	 */
	private static Device createTotalPowerDevice(String values[]) {
		DeviceTotalPower newDevice = 
        new DeviceTotalPower(values[VALUE_ID], DeviceStatus.getStatusFromString(values[VALUE_RELAY]), 
        		values[VALUE_NAME], values[VALUE_TOTAL_POWER], values[VALUE_ONLINE], values[VALUE_COMMAND], values[VALUE_DASHBOARD]);

        newDevice.parseActiveAppID(values[VALUE_APP]);

		return newDevice;
	}
	
	/**
	 * Maps the relay slot to the switch status and passes power, online and command as raw strings
	 * for the DeviceSwitch constructor to parse; the MAC slot becomes the switch address.
	 */
	private static Device createSwitch(String values[], RedisInterface redis) {
		DeviceSwitch newDevice = new DeviceSwitch(values[VALUE_ID], redis, DeviceStatus.getStatusFromString(values[VALUE_RELAY]), 
                values[VALUE_NAME], values[VALUE_POWER], values[VALUE_ONLINE], values[VALUE_COMMAND], values[VALUE_MAC], values[VALUE_MODEL], values[VALUE_VERSION], values[VALUE_VENDOR], values[VALUE_IFTTT]);
        newDevice.parseActiveAppID(values[VALUE_APP]);
        newDevice.setIcon(values[VALUE_ICON]);
        newDevice.setUpgradeState(values[VALUE_UPGRADE]);
        newDevice.setAttrvalues(values[VALUE_ATTRVALUES]);

        return newDevice;
	}
	
	/**
	 * The light's status comes from the on slot, not from relay. Brightness is parsed with
	 * Integer.parseInt when present, so 127 is stored as 127 and non-integer text throws
	 * NumberFormatException out of the factory.
	 */
	private static Device createHueBulb(String values[], RedisInterface redis) {
		DeviceHueBulb newDevice = new DeviceHueBulb(values[VALUE_ID], redis, values[VALUE_NAME], DeviceStatus.getStatusFromString(values[VALUE_ON]), values[VALUE_MAC], values[VALUE_MODEL], values[VALUE_VERSION], values[VALUE_VENDOR]);
		
		if(values[VALUE_BRIGHTNESS] != null){
			int brightness = Integer.parseInt(values[VALUE_BRIGHTNESS]);
			newDevice.setBrightness(brightness);
		}
		
		if(values[VALUE_ONLINE] != null){
			newDevice.setOnline(Boolean.parseBoolean(values[VALUE_ONLINE]));
		}

        newDevice.parseActiveAppID(values[VALUE_APP]);
        newDevice.setCommand(values[VALUE_COMMAND]);
        newDevice.setIfttt(values[VALUE_IFTTT]);
        newDevice.setAttrvalues(values[VALUE_ATTRVALUES]);
		
		return newDevice;
	}
	
	private static Device createLocationDevice(String values[]) {
		LocationDevice newDevice = new LocationDevice(values[VALUE_ID], values[VALUE_NAME], values[VALUE_LOCATION_CITY], values[VALUE_WEATHER], values[VALUE_ONLINE], values[VALUE_DASHBOARD]);
		newDevice.parseActiveAppID(values[VALUE_APP]);

		return newDevice;
	}

	private static Device createMediaDevice(String values[], RedisInterface redis) {
		MediaDevice newDevice = new MediaDevice(values[VALUE_ID], redis, values[VALUE_MEDIA_STATUS], values[VALUE_MEDIA_PLAYING], values[VALUE_ONLINE], values[VALUE_DASHBOARD]);
        newDevice.parseActiveAppID(values[VALUE_APP]);
		return newDevice;
	}
	
	/**
	 * A gateway keeps only its id and upgrade state; every other slot is ignored.
	 */
	private static Device createGatewayDevice(String values[]) {
		return new DeviceGateway(values[VALUE_ID], values[VALUE_UPGRADE]);
	}
	
	/**
	 * The newdevice slot must be a JSON object with a string address; that address becomes the
	 * device's MAC and the whole JSON text is kept. Invalid JSON or a missing address throws
	 * JSONException, which is printed and leaves the result null.
	 */
	private static Device createNewDevice(String values[]) {
		NewDevice nd = null;
		try {
			JSONObject newDeviceInfo = new JSONObject(values[VALUE_NEWDEVICE]);
			String MAC = newDeviceInfo.getString("address");
			nd= new NewDevice(MAC, values[VALUE_NEWDEVICE]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return nd;
	}

	
	/**
	 * Dispatch order matters: a filled newdevice slot wins over any class. Classes are compared
	 * with the literal first, so a null class slot matches nothing, and an unknown or missing
	 * class returns null.
	 */
	private static Device createDevice(String values[], RedisInterface redis){
		if(values[VALUE_NEWDEVICE] != null) {
			return createNewDevice(values);
		}
		else if("switch".equals(values[VALUE_CLASS])){
			return createSwitch(values, redis);
		}
		else if("camera".equals(values[VALUE_CLASS])){
			return createCamera(values, redis);
		}
		else if("light".equals(values[VALUE_CLASS])){
			return createHueBulb(values, redis);
		}
		else if("media".equals(values[VALUE_CLASS])){
			return createMediaDevice(values, redis);
		}
		else if("location".equals(values[VALUE_CLASS])){
			return createLocationDevice(values);
		}
		else if("totalpower".equals(values[VALUE_CLASS])) {
            return createTotalPowerDevice(values);
        }
		else if("gateway".equals(values[VALUE_CLASS])) {
			return createGatewayDevice(values);
		}
		return null;
	} 
    
}
