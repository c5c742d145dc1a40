/*
 * Kinds of device that model classes store in their deviceType field.
 */
package com.weldenor.aladdincore.model;

public enum DeviceType {
	GATEWAY,
	POWER_MONITOR,
	CLIMATE_MONITOR,
	NEW_DEVICE,
	HUEBULB_DEVICE,
	LOCATION_DEVICE,
	MEDIA_DEVICE,
	CAMERA,
	DEVICECAMERA,
	DEVICETOTALPOWER,
	GLOBAL_ACTION
}
