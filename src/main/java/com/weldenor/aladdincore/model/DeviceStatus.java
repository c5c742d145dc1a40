/*
 * Lists device states. getStatusFromString maps the text off, on, play, pause and stop onto them,
 * is case-sensitive, returns ERROR for null or any other text, and never returns ALARM.
 */
package com.weldenor.aladdincore.model;

public enum DeviceStatus {
    
    INACTIVE,
    ACTIVE,
    ERROR,
    ALARM,
    PLAY,
    PAUSE,
    STOP;
	
	public static DeviceStatus getStatusFromString(String string){
		return "off".equals(string) ? DeviceStatus.INACTIVE : 
					"on".equals(string) ? DeviceStatus.ACTIVE:
					"play".equals(string) ? DeviceStatus.PLAY:
					"pause".equals(string) ? DeviceStatus.PAUSE:
					"stop".equals(string) ? DeviceStatus.STOP: DeviceStatus.ERROR;
	}
    
}
