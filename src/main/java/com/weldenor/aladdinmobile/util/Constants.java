/*
 * Format templates for SET commands in a Redis-style slash syntax: SET, a key made of
 * colon-separated parts, then the value. Each %s is filled in order by String.format. For example,
 * REDIS_SET_DEVICE_NAME with "12" and "Lamp" gives "SET/device:12:meta:name/Lamp".
 */
package com.weldenor.aladdinmobile.util;

public class Constants {
    /**
     * Takes three arguments in order: device id, app id, then the value.
     */
    public static final String REDIS_SET_APPLICATION_VALUES = "SET/device:%s:app:%s:values/%s";
    public static final String REDIS_SET_SCENE_COMMANDS = "SET/scene:%s:commands/%s";
    public static final String REDIS_SET_SCENE_NAME = "SET/scene:%s:name/%s";
    public static final String REDIS_SET_SCENE_ICON = "SET/scene:%s:icon/%s";
    /**
     * Takes only the value, because the key has no id part.
     */
    public static final String REDIS_SET_SCHEDULE = "SET/schedule/%s";
    public static final String REDIS_SET_DEVICE_IFTTT = "SET/device:%s:ifttt/%s";
    public static final String REDIS_SET_DEVICE_NAME = "SET/device:%s:meta:name/%s";
    public static final String REDIS_SET_DEVICE_ICON = "SET/device:%s:meta:icon/%s";
    public static final String REDIS_SET_DEVICE_PARAMS_VALUES = "SET/device:%s:driver:paramvalues/%s";
    public static final String REDIS_SET_DEVICE_EVENT_ATTRS = "SET/device:%s:driver:events:attrvalues/%s";
    public static final String REDIS_SET_APPLICATION = "SET/device:%s:app/%s";
}
