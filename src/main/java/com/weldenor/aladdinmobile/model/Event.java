/*
 * Holds one recorded camera event parsed from JSON, plus playback and UI state (media player,
 * image view, bitmap, prepared flag) that callers attach later. Parsing runs in the constructor.
 * The camera name is looked up through the activity's application by lanDeviceId and falls back to
 * a localized default when no camera matches. Numeric fields set to JSON null become 0, and null
 * or empty dates become null. isVideo is derived from whether a start-request date exists.
 */
package com.weldenor.aladdinmobile.model;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.ImageView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.events.EventTrigger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Event{


	private String TAG = "Event";
	private int eventId; 
	private Date dateEvent; 
	private int lanDeviceId; 
	private String cameraName;
	private EventTrigger eventTrigger;
	private int imageFileSize;
	private int videoFileSize; 
	private int duration; 
	private Date dateStartRequested; 
	private Date dateStarted;
	private Date dateStopRequested; 
	private Date dateStopped;
	private boolean snapshotExist;
	private boolean videoExist;
	private boolean isVideo;

	private boolean isPrepared;
	private MediaPlayer mediaPlayer;
	private ImageView image;
	private AladdinActivity context;
	private Bitmap bitmap;
	
	/**
	 * context must be set before parsing, because parseJSONDetails uses it to find the camera.
	 */
	public Event(JSONObject eventJSON, AladdinActivity context) {
		this.context = context;
		parseJSONDetails(eventJSON);
	}
	
	/**
	 * @return the bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @param bitmap the bitmap to set
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getLanDeviceId() {
		return lanDeviceId;
	}

	public void setLanDeviceId(int lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	public String getCameraName() {
		// A null name, for example when no camera matched the lanDeviceId, yields the localized
		// default camera label.
		return cameraName == null ? context.getString(R.string.Camera) : cameraName;
	}

	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}
	
	public Date getDateEvent() {
		return dateEvent;
	}

	public void setDateEvent(Date dateEvent) {
		this.dateEvent = dateEvent;
	}

	public int getImageFileSize() {
		return imageFileSize;
	}

	public void setImageFileSize(int imageFileSize) {
		this.imageFileSize = imageFileSize;
	}

	public EventTrigger getEventTrigger() {
		return eventTrigger;
	}

	public void setEventTrigger(EventTrigger eventTrigger) {
		this.eventTrigger = eventTrigger;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Date getDateStartRequested() {
		return dateStartRequested;
	}

	public void setDateStartRequested(Date dateStartRequested) {
		this.dateStartRequested = dateStartRequested;
	}

	public Date getDateStarted() {
		return dateStarted;
	}

	public void setDateStarted(Date dateStarted) {
		this.dateStarted = dateStarted;
	}

	public Date getDateStopRequested() {
		return dateStopRequested;
	}

	public void setDateStopRequested(Date dateStopRequested) {
		this.dateStopRequested = dateStopRequested;
	}

	public Date getDateStopped() {
		return dateStopped;
	}

	public void setDateStopped(Date dateStopped) {
		this.dateStopped = dateStopped;
	}

	public int getVideoFileSize() {
		return videoFileSize;
	}

	public void setVideoFileSize(int videoFileSize) {
		this.videoFileSize = videoFileSize;
	}
	
	public boolean isSnapshotExist() {
		return snapshotExist;
	}

	public void setSnapshotExist(boolean snapshotExist) {
		this.snapshotExist = snapshotExist;
	}

	public boolean isVideoExist() {
		return videoExist;
	}

	public void setVideoExist(boolean videoExist) {
		this.videoExist = videoExist;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}
	
	public ImageView getImage() {
		return image;
	}

	public void setImage(ImageView image) {
		this.image = image;
	}

	/**
	 * Parses fields in order and stops at the first exception, such as a missing key, a bad date
	 * or an unknown trigger. Later fields then keep their defaults. The failure is only logged,
	 * and only if the exception has a message.
	 */
	public void parseJSONDetails(JSONObject eventJSON){
		try {
			eventId = eventJSON.getInt("eventId");
			// No time zone is set, so dates are read in the device's default zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateEvent = simpleDateFormat.parse(eventJSON.getString("dateEvent"));
			lanDeviceId = eventJSON.getInt("lanDeviceId");
			// A lookup miss leaves cameraName null, which getCameraName turns into the default
			// label.
			CommonCamera camera = context.getApp().getCameraByHmId(lanDeviceId); 
			if(camera != null){
				cameraName = camera.getName();
			}
			// valueOf throws for a trigger name not in the enum, which ends parsing here.
			eventTrigger = EventTrigger.valueOf(eventJSON.getString("eventTrigger"));
			Object object = eventJSON.get("imageFileSize");
			// An explicit JSON null becomes 0; an absent key makes get throw instead.
			if(object == null || object == JSONObject.NULL){
				imageFileSize = 0;
			}else{
				imageFileSize = eventJSON.getInt("imageFileSize");
			}
			object = eventJSON.get("videoFileSize");
			if(object == null || object == JSONObject.NULL){
				videoFileSize = 0;
			}else{
				videoFileSize = eventJSON.getInt("videoFileSize");
			}
			
			object = eventJSON.get("duration");
			if(object == null || object == JSONObject.NULL){
				duration = 0;
			}else{
				duration = eventJSON.getInt("duration");	
			}
			
			dateStartRequested = getDate(simpleDateFormat, "dateStartRequested",eventJSON);
			// An event counts as video exactly when a start was requested; for example, a null
			// dateStartRequested gives isVideo false.
			isVideo = dateStartRequested != null;
			dateStarted = getDate(simpleDateFormat, "dateStarted",eventJSON);
			dateStopRequested = getDate(simpleDateFormat, "dateStopRequested",eventJSON);
			dateStopped = getDate(simpleDateFormat, "dateStopped",eventJSON);
			object = eventJSON.get("videoExist");
			if(object == null || object == JSONObject.NULL){
				videoExist = false;
			}else{
				videoExist = eventJSON.getBoolean("videoExist");
			}
		} catch (Exception e) {
			if(e.getMessage()!= null)
				Log.w(TAG, e.getMessage());
		}
	}
	
	public boolean isPrepared() {
		return isPrepared;
	}

	public void setPrepared(boolean isPrepared) {
		this.isPrepared = isPrepared;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	/**
	 * Returns null for the text "null" or an empty string, so JSON null, which getString renders
	 * as "null", maps to no date.
	 */
	private Date getDate(SimpleDateFormat simpleDateFormat, String key, JSONObject json) throws JSONException, ParseException{
		String dateString = json.getString(key);
		Date date = null;
		if(dateString != null && dateString != JSONObject.NULL && !dateString.equals("null") && !dateString.equals("")){
			date = simpleDateFormat.parse(dateString);
		}
		return date;
	}

}
