package com.weldenor.aladdincore.event;

/**
 * Identifiers of all events that flow through the EventsBus
 */
public class EventConstants {

    /*
        general
     */

    /** Command has been executed **/
    public static final int COMMAND_EXECUTED = 1;

    /**
     * Bundle keys attached to COMMAND_EXECUTED events; listeners read the status, result and
     * sender under these names.
     */
    public static final String EXTRA_COMMAND_STATUS = "EXTRA_COMMAND_STATUS";
    public static final String EXTRA_COMMAND_RESULT = "EXTRA_COMMAND_RESULT";
    public static final String EXTRA_COMMAND_SENDER = "EXTRA_COMMAND_SENDER";

    /**
     * Dashboard update events
     */
    public static final int REFRESH_DASHBOARD = 6;

    /** Dashboard has been stopped **/
    public static final int DASHBOARD_STOPPED = 7;
    /** Dashboard has been resumed after a stop **/
    public static final int DASHBOARD_RESTARTED = 8;
    /** Dashboard has been started from a closed state **/
    public static final int DASHBOARD_STARTED = 9;
    /**
     * Values are not in declaration order here and below; each id only has to be unique across the
     * whole class, since listeners switch on the raw int.
     */
    public static final int DASHBOARD_HIDE_FOCUS = 10;

    /** Message Queue has been (re)connected **/
    public static final int MESSAGE_CONNECTED = 12;
    /** Message Queue needs to subscribe to a command response event **/
    public static final int MESSAGE_SUBSCRIBE = 11;
    /** Message Queue needs to remove a message from the queue **/
    public static final int MESSAGE_DEL_MESSAGE = 13;
    /** Message Queue needs to add a new message to the queue **/
    public static final int MESSAGE_SET_MESSAGE = 14;
    /** Message Queue needs to send a command to a remote gateway **/
    public static final int MESSAGE_REMOTE = 15;
    /**
     * Plain queue control ids beside 11 to 15; any new message event must avoid the numbers
     * already taken.
     */
    public static final int MESSAGE_CONTROL = 16;
    public static final int MESSAGE_RESET = 17;

    /**
     * Bundle key carrying the device concerned by an event.
     */
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    /** Tile has been clicked by the user **/
    public static final int TILE_CLICKED = 21;
    /** A custom tile has been reordered on the dashboard **/
    public static final int TILE_REORDER = 22;

    /**
     * Bundle keys for the id, message and key code packed into a bundled event.
     */
    public static final String EXTRA_BUNDLED_ID = "EXTRA_BUNDLED_ID";
    public static final String EXTRA_BUNDLED_MESSAGE = "EXTRA_BUNDLED_MESSAGE";
    public static final String EXTRA_BUNDLED_KEYCODE = "EXTRA_BUNDLED_KEYCODE";

    /** Device adapter has been loaded **/
    public static final int DEVICES_LOADED = 30;
    /** A device adapter has been loaded **/
    public static final int DEVICE_LOADED = 31;
    /** A device adapter has not been properly loaded **/
    public static final int DEVICE_LOAD_ERROR = 32;

    /*
        50-59: scenes
     */

    /** The list of scenes has been loaded also if the list is empty **/
    public static final int SCENES_ADDED = 50;
    /**
     * 53 sits inside the 50 to 59 scenes range; 51 is still unused.
     */
    public static final int SCENE_ADDED = 53;
    public static final int SCENES_ACTIVATE_FAVOURITE = 52;

    /*
        40-49: devices
     */

    /** The list of devices has been loaded also if the list is empty **/
    public static final int DEVICES_ADDED = 40;
    /**
     * Values 41 and 42 stay inside the 40 to 49 device range.
     */
    public static final int DEVICE_ADDED = 41;
    public static final int DEVICE_FW_UPGRADE = 42;

    /*
        60-69: activities events
     */

    public static final int ACTIVITY_DESTROYED_SCENES = 60;
    /**
     * Value 61 is in the 60 to 69 range for activity events.
     */
    public static final int CUSTOM_TILES_ADDED = 61;

    /*
        70-79: multimedia events
     */
    public static final int MEDIA_PLAY_PAUSE = 70;
    /**
     * Value 71 is in the 70 to 79 range for multimedia events.
     */
    public static final int UPDATE_MEDIA_PLAYER_STATE = 71;

    /*
        80-89: network events
     */
    public static final int NETWORK_CONNECTED = 80;
    /**
     * Value 81 is in the 80 to 89 range for network events.
     */
    public static final int NETWORK_DISCONNECTED = 81;

    /*
        90-100: remote pairing events
     */
    public static final int REMOTE_CONNECTED = 90;
    /**
     * Values from 90 belong to the remote pairing range, which ends at 100.
     */
    public static final int REMOTE_CONNECTION_FAILED = 91;
    public static final int REMOTE_UNPAIRED = 92;
    public static final int REMOTE_START_PAIRING = 93;

    /*
        101-120: dashboard events
     */
    public static final String EXTRA_VERSION_CONF = "EXTRA_VERSION_CONF";
    /**
     * Dashboard event ids run from 101 to 120; they must stay positive because a negated id means
     * a sticky event was removed.
     */
    public static final int DASHBOARD_CLIMATE_CAMERA = 101;
    public static final int DASHBOARD_HUE_BULB = 102;
    public static final int DASHBOARD_SWITCH = 103;
    public static final int DASHBOARD_LOCATION = 104;
    public static final int DASHBOARD_MEDIA = 105;
    public static final int DASHBOARD_TOTAL_POWER = 106;
    public static final int NEWDEVICE_ADDED = 107;
    public static final int DASHBOARD_SCENE = 108;
    public static final int DASHBOARD_UPDATE_TILE = 109;
    public static final int SCHEDULER_LOADED = 110;
    public static final int SCHEDULER_SAVED = 111;
    public static final int EVENTS_LOADED = 112;
    public static final int DASHBOARD_CAMERA = 113;
    public static final int HISTORY_DATA = 114;
    public static final int DASHBOARD_GATEWAY = 115;

    /*
        update tiles
     */
    public static final int SHOW_STB_UPDATE_TILE = 418;
    /**
     * Update-tile ids sit at 418 to 421, outside every range used elsewhere in this class.
     */
    public static final int SHOW_GATEWAY_UPDATE_TILE = 419;
    public static final int HIDE_GATEWAY_UPDATE_TILE = 420;
    public static final int HIDE_STB_UPDATE_TILE = 421;

    /**
     * 300 is a single id with no range of its own.
     */
    public static final int REFRESH_FAVOURITES = 300;

    /*
        software update
     */
    public static final int UPDATE_DOWNLOAD_STARTED = 501;
    public static final int UPDATE_DOWNLOAD_STOPPED = 502;
    /**
     * 500 cancels a download and is declared after its 501 and 502 siblings; 503 is taken by
     * GET_NETWORK_ID below.
     */
    public static final int CANCEL_UPDATE_DOWNLOAD = 500;

    /*
        farm
     */
    public static final int APPLICATIONS_LOADED = 504;
    public static final int ACTIVE_APPLICATION = 505;
    public static final int APPLICATION_VALUES = 506;
    public static final int DEVICE_PARAMETERS = 507;
    public static final int DEVICE_PARAMS_VALUES = 508;
    /**
     * Farm ids share the 500s with software update, so check the whole class before picking a
     * number here.
     */
    public static final int GET_NETWORK_ID = 503;
    /**
     * The open-screen ids take 200 to 202.
     */
    public static final int OPEN_SCENES = 200;
    public static final int OPEN_DEVICES = 201;
    public static final int OPEN_FAVORITES = 202;

    /**
     * The 600s hold startup and event-attribute notifications.
     */
    public static final int BOOT_ANIMATION_COMPLETED = 600;
    public static final int EVENTS_ATTRVALUES = 601;
}
