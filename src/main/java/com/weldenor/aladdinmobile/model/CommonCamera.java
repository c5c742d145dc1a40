/*
 * Models one camera device whose state comes from three sources: a Redis-side DeviceCamera copied
 * in by addRedisDetails, Redis subscribe messages handled key by key, and JSON device info read by
 * updateDetails. Toggle methods send a JSON command through a RedisInterface and then flip the
 * local flag at once, without waiting for a reply. Audio toggles go through the home monitor
 * controller reached via the application object, addressed by getCameraId, which prefers the local
 * id when one is set. Privacy is tied to audio: turning privacy on, locally or by message, stops
 * talking and listening. While privacy is on, talking and listening can only be turned off.
 */
package com.weldenor.aladdinmobile.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceCamera;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdincore.utils.StringUtils;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.controller.HomeMonitorController;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonCamera extends Device {

	private static final String TAG = "CommonCamera";
	/**
	 * -1 means no id has been assigned.
	 */
	private int hmId = -1; 
	/**
	 * -1 means the camera is not local; isLocal and getCameraId test for this value.
	 */
	private int localHmId = -1;
	/**
	 * Filled from the Redis device address and returned by getAddress; it is kept apart from mac,
	 * which updateDetails reads from JSON.
	 */
	private String macAddress; 
	private boolean isStreaming;
	/**
	 * Transient fields such as this bitmap, the URIs and the app reference are skipped when the
	 * object is serialized.
	 */
	private transient Bitmap lastImage;
	/**
	 * Only 2 counts as ready; updateDetails sets -1 when the gateway client reports DISCONNECTED.
	 */
	private int connectionStatus; 
	private String videoEncoding;
	private boolean illuminationOn;
	protected boolean isRecording;
	protected boolean isSirenOn;
	private String mac; 
	private String name; 
	private String token;
	private boolean isOnline; 
	private transient Uri fullscreenUri; 
	private transient Uri thumbUri;
	private String model; 
	private String version;
	private String vendor;
	private String resolutionStringLow; 
	private transient Bitmap snapshot;
	private String fullscreenStream;
	private String thumbStream;
	private String ifttt;
	protected boolean isPrivacyOn;
	
	protected boolean isListening;
	protected boolean talkToCamera;
	private transient AladdinApplication app;
	
	/**
	 * The app reference is needed later for broadcasts and for reaching the home monitor
	 * controller.
	 */
	public CommonCamera(String id, AladdinApplication app) {
		super(id);
		deviceType = DeviceType.DEVICECAMERA;
		this.app = app;
	}
	
	public String getResolutionStringLow() {
		return resolutionStringLow;
	}
	
	public void setResolutionStringLow(String resolutionStringLow) {
		this.resolutionStringLow = resolutionStringLow;
	}
	
	/**
	 * Casts to DeviceCamera, so any other Device type throws ClassCastException. It overwrites id
	 * and the listed fields, but leaves local-only state such as the ids, streaming and audio
	 * flags untouched.
	 */
	public void addRedisDetails(Device device){
		DeviceCamera dev = (DeviceCamera) device;
		id = dev.getID();
		macAddress = dev.getAddress();
		name = dev.getName();
		token = dev.getToken();
		isOnline = dev.isOnline();
		fullscreenUri = dev.getFullscreenStreamUri();
		thumbUri = dev.getThumbStreamUri();
		isRecording = dev.isRecording();
		model = dev.getModel();
		version = dev.getVersion();
		vendor = dev.getVendor();
		command = dev.getCommand();
		ifttt = dev.getIfttt();
		isPrivacyOn = dev.isPrivacyOn();
		isSirenOn = dev.isSirenOn();
		upgradeState = dev.getUpgradeState();
				
	}
	
	public boolean isSirenOn() {
		return isSirenOn;
	}
	
	public void setSirenOn(boolean isSirenOn) {
		this.isSirenOn = isSirenOn;
	}
	
	/**
	 * Updates one field per known key, then posts the caller's bundle to the dashboard camera
	 * event if it is non-empty, and returns that bundle. An unknown key returns a fresh empty
	 * Bundle and posts nothing. An "online" message with a null value falls through to that same
	 * branch.
	 */
	@Override
	protected Bundle handleSubscribeMessage(RedisSubscribeMessage message, Bundle bundle) {
		
		if(message.getKey().equals("online") && message.getValue()!= null){
			isOnline = Boolean.parseBoolean(message.getValue());			
		} else if(message.getKey().equals("privacy")){
			// Unlike the boolean keys, privacy arrives as an on/off string; when privacy turns on,
			// any active talk or listen session is stopped.
			isPrivacyOn = StringUtils.parseOnOffString(message.getValue()); 
			
			CrashlyticsLog.d(TAG, "Video Privacy changed " + isPrivacyOn());
			// The broadcast is addressed by getCameraId, so it carries the local id when one is
			// set.
			app.sendCameraBroadcast(getCameraId(), "com.weldenor.aladdinmobile.cameraPrivacy");
			if(isPrivacyOn){
				turnOffToggleListen();
			}
			
		}  else if(message.getKey().equals("recording")){
			isRecording= Boolean.parseBoolean(message.getValue());		
		} else if (message.getKey().equals("app")){
			parseActiveAppID(message.getValue());			
		} else if(message.getKey().equals("siren")){
			isSirenOn = Boolean.parseBoolean(message.getValue());			
		} else if(message.getKey().equals("name")){
			name = message.getValue();			
		}else{
			return new Bundle();
		}
		
		if(!bundle.isEmpty()){
			AladdinEventBus.send(EventConstants.DASHBOARD_CAMERA, bundle);
		}
		
		return bundle;
	}
	
	
	public boolean isPrivacyOn() {
		return isPrivacyOn;
	}
	
	public void setPrivacyOn(boolean isPrivacyOn) {
		this.isPrivacyOn = isPrivacyOn;
	}
	
	/**
	 * This fixed class string identifies the device as a camera.
	 */
	@Override
	public String getDeviceClass() {
		return "camera";
	}
	
	public boolean isIlluminationOn() {
		return illuminationOn;
	}

	public void setIlluminationOn(boolean illuminationOn) {
		this.illuminationOn = illuminationOn;
	}

	/**
	 * Always returns true; no field is checked.
	 */
	public boolean isValid() {
		return true;
	}

	public boolean isStreaming() {
		return isStreaming;
	}

	public void setStreaming(boolean isStreaming) {
		this.isStreaming = isStreaming;
	}
	
	/**
	 * Stores the raw string in fullscreenStream; getUri returns the separate fullscreenUri copied
	 * in by addRedisDetails.
	 */
	public void setFullscreenStreamUri(String uri) {
		fullscreenStream = uri;
	}
	
	public void setThumbStreamUri(String uri) {
		thumbStream = uri;
	}
	
	public void setHMId(int id) {
		hmId = id;
	}
	public int getHMId(){
		return hmId;
	}
	
	public int getLocalHmId() {
		return localHmId;
	}

	public void setLocalHmId(int localHmId) {
		this.localHmId = localHmId;
	}
	
	public boolean isLocal(){
		return localHmId != -1;
	}
	
	/**
	 * Picks localHmId when set, else hmId. For example, local 5 and remote 12 gives 5; local -1
	 * and remote 12 gives 12.
	 */
	public int getCameraId(){
		return isLocal() ? localHmId : hmId;
	}

	public void setMacAddress(String mac) {
		 this.macAddress = mac;
	}
	
	@Override
	public String getAddress(){
		return macAddress;
	}
	
	public Bitmap getLastImage() {
		return lastImage;
	}

	public void setLastImage(Bitmap lastImage) {
		this.lastImage = lastImage;
	}
	
	/**
	 * Only status 2 is ready; 0, the default, and -1 are not.
	 */
	public boolean isReady(){
		return connectionStatus == 2;
	}

	public int getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(int connectionStatus) {
		this.connectionStatus = connectionStatus;
	}
	
	/**
	 * Reads lanDeviceId, the gateway status, videoEncoding, mac and the low resolution in that
	 * order. A missing key throws JSONException partway, leaving the earlier fields already
	 * updated. A gateway status other than DISCONNECTED leaves connectionStatus unchanged rather
	 * than resetting it.
	 */
	public void updateDetails(JSONObject deviceInfo) throws JSONException, ParseException{
		hmId = deviceInfo.getInt("lanDeviceId");
		JSONObject jsonObject = deviceInfo.getJSONObject("gatewayClient") ;
		if(jsonObject.getString("status").equals("DISCONNECTED")){
			connectionStatus = -1;
		}
		videoEncoding = deviceInfo.getString("videoEncoding");
		mac = deviceInfo.getString("mac");
		jsonObject = deviceInfo.getJSONObject("videoStreamParams");
		resolutionStringLow = jsonObject.getString("resolutionLow");
	}
	
	public String getVideoEncoding() {
		return videoEncoding;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}

	@Override
	public void setName(String name) {
		this.name = name;	
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	public Uri getUri() {
		return fullscreenUri;
	}
	
	public Uri getThumbUri() {
		return thumbUri;
	}
	
	

	@Override
	public boolean isOnline() {
		return isOnline;
	}

	@Override
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline; 
	}

	@Override
	public String getDeviceClassName() {
		// Returns null rather than a class name.
		return null;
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
	 * Sends the opposite of the current state, then flips the local flag. For example, with
	 * isRecording false it sends enable=true and the flag becomes true.
	 */
	public void toggleRecord(RedisInterface redis) {
		toggleCommand(redis, "videorecording", !isRecording);
		setRecording(!isRecording());
	}
	
	/**
	 * Always sends enable=true and keeps no local snapshot state.
	 */
	public void toggleSnapshot(RedisInterface redis) {
		toggleCommand(redis, "snapshot", true);
	}
	
	/**
	 * Works only when talk is active, so it can be stopped, or when privacy is off. With privacy
	 * on and talk off, the call does nothing. Starting two-way audio also sets the microphone gain
	 * to 1.
	 */
	public void toggleTalkToCamera(){
		if(talkToCamera || !isPrivacyOn) {
			HomeMonitorController homeMonitorController = app.getAladdinController().getHomeMonitorController();
			final int hmId = getCameraId();
			
			if(talkToCamera){		
				homeMonitorController.stopTwoWayAudio(hmId);
			}
			else{
				// Gain is set after the audio is started.
				homeMonitorController.startTwoWayAudio(hmId);	
				homeMonitorController.setMicrophoneGain(hmId, 1f);
			}
			talkToCamera = !talkToCamera;
		}
	}
	
	/**
	 * Same privacy rule as talk. If currently listening it mutes, otherwise it unmutes, then flips
	 * isListening.
	 */
	public void toggleMute(){
		if(isListening || !isPrivacyOn) {
			HomeMonitorController homeMonitorController = app.getAladdinController().getHomeMonitorController();
			final int hmId = getCameraId();
			
			if(isListening){
				homeMonitorController.mute(hmId);
			}else{
				homeMonitorController.unmute(hmId);
			}
			isListening = !isListening;
		}
	}
	
	/**
	 * Sends the negated siren state, then flips the flag locally.
	 */
	public void toggleSirenAlarm(RedisInterface redis){
		toggleCommand(redis, "siren", !isSirenOn);
		isSirenOn = !isSirenOn;
	}
	
	/**
	 * Unlike the other toggles, privacy goes out as a "state" argument of "on" or "off" rather
	 * than a boolean "enable". The flag is flipped before turnOffToggleListen runs, so that method
	 * sees privacy as on.
	 */
	public void togglePrivacy(RedisInterface redis) {
		toggleCommand(redis, "privacy", "state",isPrivacyOn? "off" : "on");
		isPrivacyOn = !isPrivacyOn;
		
		CrashlyticsLog.d(TAG,"Video togglePrivacy "+ isPrivacyOn);
		
		if(isPrivacyOn){
			turnOffToggleListen();
		}
	}
	
	/**
	 * Called only once privacy is on; each toggle then passes its guard only because its own flag
	 * is true, so both talking and listening end false.
	 */
	private void turnOffToggleListen() {
		if(talkToCamera){
			toggleTalkToCamera();
		}
		if(isListening){
			toggleMute();
		}
	}
	
	/**
	 * Uses "enable" as the argument name, giving a payload such as
	 * {"name":"siren","args":{"enable":true}}.
	 */
	private void toggleCommand(RedisInterface redis, String commandName, boolean parameterValue) {
		toggleCommand(redis, commandName, "enable", parameterValue);
	}
	
	/**
	 * Builds {"name": commandName, "args": {parameterName: parameterValue}} and sends it under
	 * this device's id. A JSONException is only printed, and the command is still sent.
	 */
	private void toggleCommand(RedisInterface redis, String commandName, String parameterName, boolean parameterValue) {
		JSONObject jsonCommand = new JSONObject();
		JSONObject jsonArgs = new JSONObject();
		try {
			jsonCommand.put("name", commandName);
			jsonArgs.put(parameterName, parameterValue);
			jsonCommand.put("args", jsonArgs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		redis.sendCommand(getID(), jsonCommand.toString());
	}
	
	/**
	 * String-valued twin of the boolean overload; it builds the same payload shape.
	 */
	private void toggleCommand(RedisInterface redis, String commandName, String parameterName, String parameterValue) {
		JSONObject jsonCommand = new JSONObject();
		JSONObject jsonArgs = new JSONObject();
		try {
			jsonCommand.put("name", commandName);
			jsonArgs.put(parameterName, parameterValue);
			jsonCommand.put("args", jsonArgs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		redis.sendCommand(getID(), jsonCommand.toString());
	}

	@Override
	public String toString() {
		return "CommonCamera [snapshot=" + snapshot + ", fullscreenStream="
				+ fullscreenStream + ", thumbStream=" + thumbStream
				+ ", isPrivacyOn=" + isPrivacyOn
				+ ", isRecording=" + isRecording
				+ ", isSirenOn="+ isSirenOn + ", hmId="
				+ hmId + ", macAddress=" + macAddress + ", isStreaming="
				+ isStreaming + ", lastImage="
				+ lastImage + ", connectionStatus=" + connectionStatus
				+ ", videoEncoding=" + videoEncoding + ", illuminationOn="
				+ illuminationOn + ", isRecording=" + isRecording + ", mac="
				+ mac + ", name=" + name + ", token="
				+ token + ", isOnline="
				+ isOnline + ", fullscreenUri=" + fullscreenUri + ", thumbUri="
				+ thumbUri + ", model=" + model + ", version=" + version
				+ ", vendor=" + vendor + ", resolutionStringLow="
				+ resolutionStringLow + ", ifttt=" + ifttt + "]";
	}

	/**
	 * @return the isListening
	 */
	public boolean isListening() {
		return isListening;
	}

	/**
	 * @param isListening the isListening to set
	 */
	public void setListening(boolean isListening) {
		this.isListening = isListening;
	}

	/**
	 * @return the talkToCamera
	 */
	public boolean isTalkToCamera() {
		return talkToCamera;
	}

	/**
	 * @param talkToCamera the talkToCamera to set
	 */
	public void setTalkToCamera(boolean talkToCamera) {
		this.talkToCamera = talkToCamera;
	}

	
	@Override
	public String getUpgradeState() {
		return upgradeState;
	}
	
	@Override
	public void setUpgradeState(String upgradeState) {
		this.upgradeState = upgradeState;
	}

	/**
	 * Fixed dashboard event id for cameras.
	 */
	@Override
	protected int getDasboardDeviceEventId() {
		return 101;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
}
