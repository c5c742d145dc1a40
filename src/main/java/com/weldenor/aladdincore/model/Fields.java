/*
 * Holds string constants that the model classes compare against subscribe message keys, read from
 * JSON or send as values. Several constants carry the same string under different names, for
 * example "name", "icon", "commands", "on", "ifttt", "address" and the live stream keys, so
 * changing the value of one does not change its twin. Some classes still compare raw literals such
 * as "name", "app" or "commands" instead of these constants, so a change here does not reach them.
 */
package com.weldenor.aladdincore.model;

public class Fields {

    /**
     * Device fields
     * */

    public static final String FIELD_DEVICE_META = "meta";
    /**
     * Same string as FIELD_META_NAME, which Scene matches against subscribe keys to update its
     * name.
     */
    public static final String FIELD_DEVICE_META_NAME = "name";
    public static final String FIELD_DEVICE_META_CLASS = "class";
    public static final String FIELD_DEVICE_META_CAPABILITIES = "capabilities";
    public static final String FIELD_DEVICE_STATE = "state";
    public static final String FIELD_DEVICE_STATE_CITY = "location_city";
    public static final String FIELD_META_NAME = "name";
    public static final String FIELD_META_ICON = "icon";
    public static final String FIELD_DEVICE_MODEL = "model";
    public static final String FIELD_DEVICE_VENDOR = "vendor";
    public static final String FIELD_DEVICE_VERSION = "version";
    public static final String FIELD_DEVICE_NEWDEVICE = "newdevice";
    /**
     * Same string as VALUE_RULE.
     */
    public static final String FIELD_DEVICE_IFTTT = "ifttt";
    public static final String FIELD_DEVICE_DRIVER_ATTRIBUTES_ADDRESS = "address";
    public static final String FIELD_DEVICE_DRIVER_ATTRIBUTES_LIVESTREAMFULLSCREEN = "livestreamfullscreen";
    public static final String FIELD_DEVICE_DRIVER_ATTRIBUTES_LIVESTREAMTHUMBSMALL = "livestreamthumbsmall";
    public static final String FIELD_DEVICE_DRIVER_ATTRIBUTES_LIVESTREAMTHUMBBIG = "livestreamthumbbig";
    /**
     * Same string as FIELD_META_ICON, which Scene matches against subscribe keys to update its
     * icon name.
     */
    public static final String FIELD_DEVICE_ICON = "icon";
    public static final String FIELD_DEVICE_TOKEN = "token";

    /**
     * Same string as FIELD_SCENE_COMMANDS; SceneFactory matches the literal "commands" rather than
     * either constant.
     */
    public static final String FIELD_DEVICE_DRIVER_COMMAND = "commands";

    public static final String FIELD_DEVICE_STATE_TOTAL_POWER = "total_power";
    public static final String FIELD_DEVICE_STATE_POWER = "power";
    public static final String FIELD_DEVICE_STATE_TEMPERATURE = "temperature";
    public static final String FIELD_DEVICE_STATE_HUMIDITY = "humidity";
    public static final String FIELD_DEVICE_STATE_WEATHER = "weather";
    public static final String FIELD_DEVICE_STATE_LIGHT = "illumination";
    public static final String FIELD_DEVICE_STATE_ONLINE = "online";
    /**
     * Same string as VALUE_STATUS_ON.
     */
    public static final String FIELD_DEVICE_STATE_ON = "on";
    public static final String FIELD_DEVICE_STATE_BRIGHTNESS = "bri";
    public static final String FIELD_DEVICE_STATE_RELAY = "relay";
    public static final String FIELD_DEVICE_STATE_SNAPSHOT = "snapshot";
    public static final String FIELD_DEVICE_STATE_RECORDING = "recording";
    public static final String FIELD_DEVICE_STATE_SIREN = "siren";
    public static final String FIELD_DEVICE_STATE_PRIVACY = "privacy";
    public static final String FIELD_DEVICE_DASHBOARD = "dashboard";

    /**
     * Scene fields
     * */

    public static final String FIELD_SCENE_COMMANDS = "commands";

    /**
     * Gateway fields
     * */

    public static final String FIELD_DESC = "desc";
    public static final String FIELD_ATTRVALUES = "attrvalues";
    public static final String FIELD_VALUES = "values";
    public static final String FIELD_BLUETOOTH = "bluetooth";
    public static final String FIELD_UPGRADE = "upgrade";
    public static final String FIELD_UPGRADE_CONF = "conf";
    /**
     * LocationDevice matches subscribe keys against this constant, while MediaDevice compares the
     * literal "app", so a change here reaches only the former.
     */
    public static final String FIELD_APP = "app";

    /**
     * Media Device fields
     * */

    public static final String FIELD_MEDIA_STATUS = "status";
    /**
     * MediaDevice reads this key's value as a JSON object with optional "title" and "artist"
     * strings, and hands the FIELD_MEDIA_STATUS value to DeviceStatus.getStatusFromString.
     */
    public static final String FIELD_MEDIA_PLAYING = "nowplaying";

    /**
     * Drivers fields
     * */

    public static final String DRIVER_ATTRIBUTES_ADDRESS = "address";
    /**
     * These driver keys repeat the values of the FIELD_DEVICE_DRIVER_ATTRIBUTES_ constants above;
     * NewDevice reads "address" as a literal.
     */
    public static final String DRIVER_ATTRIBUTES_LIVEFULL = "livestreamfullscreen";
    public static final String DRIVER_ATTRIBUTES_LIVETHUMBSMALL = "livestreamthumbsmall";
    public static final String DRIVER_ATTRIBUTES_LIVETHUMBBIG = "livestreamthumbbig";
    public static final String DRIVER_ATTRIBUTES_USERNAME = "username";
    public static final String DRIVER_ATTRIBUTES_PASSWORD = "password";

    /**
     * Values
     * */

    public static final String VALUE_STATUS_ON = "on";
    public static final String VALUE_STATUS_OFF = "off";
    public static final String VALUE_REMOTE = "remote";
    public static final String VALUE_SCHEDULE = "schedule";
    public static final String VALUE_FAVOURITE = "scene:favourite";
    public static final String VALUE_RULE = "ifttt";
    public static final String VALUE_STB_CONTROL = "stb:control";
    /**
     * Matches the channel prefix Redis uses for keyspace notifications on database 0.
     */
    public static final String VALUE_KEYSPACE = "__keyspace@0__";
    public static final String VALUE_DEVICE = "device";
    public static final String VALUE_SCENE = "scene";
    public static final String VALUE_RESET = "gatewayfactoryreset";
    public static final String VALUE_PLAY = "play";
    public static final String VALUE_STOP = "stop";
    public static final String VALUE_PAUSE = "pause";
}
