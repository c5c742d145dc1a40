/*
 * Gathers shared constants: timing values written as multiples of 1000, byte sizes, query-string
 * fragments, limits, sentinel values and type tags.
 */
package com.weldenor.commoninterface.utils;

public class BaseConstants {

    public static final int REQUEST_AUDIO_FOCUS_TIMEOUT = 1000 * 10;
    public static final int REQUEST_AUDIO_FOCUS_DELAY = 500;
    public static final float TALK_TO_CAMERA_MICROPHONE_VOLUME = 1.0f;
    public static final int STATUS_REFRESH_INTERVAL = 1000 * 10;
    public static final int DLNA_PATHS_REFRESH_INTERVAL = 1000 * 60;
    public static final int DLNA_PATHS_CHECK_INTERVAL = 1000 * 10;
    /**
     * 65536 bytes, the same as 64 * KB.
     */
    public static final int BLOCK_SIZE = 64 * 1024;
    public static final int KB = 1024;
    public static final int MB = 1024 * 1024;

    /**
     * The width and height fragments end in '=' so a number is appended to each; the other three
     * are complete key=value pairs.
     */
    public static final String WIDTH_MAX_PARAM = "wmax=";
    public static final String HEIGHT_MAX_PARAM = "hmax=";
    public static final String REFRESH_PARAM = "refresh=yes";
    public static final String QUERY_PATH_PARAM = "querypath=yes";
    public static final String STREAM_TRANSPORT_PARAM = "transport=stream";
    /**
     * Sentinel -1 for a value that is not known.
     */
    public static final int UNKNOWN = -1;
    public static final int MAX_CAMERAS_NUM = 4;
    public static final int DEVICE_NAME_MAX_LENGTH = 15;
    public static final String PUSH_NOTIFICATIONS_EMAIL_TYPE = "EMAIL";
    public static final String PUSH_NOTIFICATIONS_GCM_TYPE = "GCM";
    public static final int CHECK_INTERNET_CONNECTION_DELAY = 1000;

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
