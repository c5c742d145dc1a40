/*
 * Holds action-name strings, each namespaced under the application package, so that code
 * announcing an event and code listening for it can refer to one shared value instead of retyping
 * the text. Several constant names differ in wording from their string values. For example,
 * INTERNET_CONNECTION_CHANGED holds a value ending in internetConnectionAvailable. Matching is
 * done on the string value, never on the constant's name.
 */
package com.weldenor.aladdinmobile.util;

public class Broadcasts {

    public static final String INTERNET_DISCONNECTED = "com.weldenor.aladdinmobile.internetDisconnected";
    public static final String INTERNET_CONNECTION_CHANGED = "com.weldenor.aladdinmobile.internetConnectionAvailable";
    public static final String DEVICE_ROOT_STATUS_CHANGE_BROADCAST_ACTION = "com.weldenor.aladdinmobile.deviceRootStatus";
    public static final String LOCAL_DEVICE_AVAILABLE_BROADCAST_ACTION = "com.weldenor.aladdinmobile.localDeviceAvailable";
    public static final String ACTIVE_STATUS_CHANGE_BROADCAST_ACTION = "com.weldenor.aladdinmobile.activeStatus";
    public static final String FILE_UPLOAD_PROGRESS_BROADCAST_ACTION = "com.weldenor.aladdinmobile.fileUploadProgress";
    public static final String FILE_UPLOAD_FINISH_BROADCAST_ACTION = "com.weldenor.aladdinmobile.fileUploadFinish";
    /**
     * Unlike the surrounding constants, this field and the next are not final, so their values can
     * be reassigned at run time by any code in the app.
     */
    public static String RECORDING_BROADCAST_ACTION = "com.weldenor.aladdinmobile.activity.recording";
    public static String ILLUMINATION_BROADCAST_ACTION = "com.weldenor.aladdinmobile.activity.illumination";

    public static final String DLNA_PATHS_READY_ACTION = "com.weldenor.aladdinmobile.dlnaPathsReady";
    public static final String DLNA_PATHS_REFRESH_ACTION = "com.weldenor.aladdinmobile.dlnaPathsRefresh";
    public static final String MOVE_FILEFOLDER_ACTION = "com.weldenor.aladdinmobile.moveFileFolder";
    public static final String MOVE_FOLDER_ACTION = "com.weldenor.aladdinmobile.moveFolders";
    public static final String DLNA_MEDIA_PATHS_READY_ACTION = "com.weldenor.aladdinmobile.dlnaMediaPathsReady";

    public static final String CAMERA_STATUS_CHANGE_ACTION = "com.weldenor.aladdinmobile.cameraStatus";
    public static final String CAMERA_PRIVACY_CHANGE_ACTION = "com.weldenor.aladdinmobile.cameraPrivacy";
    public static final String NEXT_FRAME_ACTION = "com.weldenor.aladdinmobile.nextFrame";

    public static final String MEDIA_PLAYER_SERVICE_READY_ACTION = "com.weldenor.aladdinmobile.mediaPlayerServiceReady";
    /**
     * The value keeps its exact casing, including the capital H, so any code matching it must use
     * this constant rather than a retyped literal.
     */
    public static final String KILL_CHOOSER_ACTION = "com.weldenor.aladdinmobile.killCHooser";
    public static final String KILL_ACTION = "com.weldenor.aladdinmobile.kill";

    public static final String DLNA_OFF_ACTION = "com.weldenor.aladdinmobile.dlnaOff";

    /**
     * These four values end in upper-case words, and string comparison is case-sensitive, so a
     * lower-case spelling of the same word would not match.
     */
    public static final String ACTION_NEXT = "com.weldenor.aladdinmobile.NEXT";
    public static final String ACTION_PREV = "com.weldenor.aladdinmobile.PREV";
    public static final String ACTION_PLAY_PAUSE = "com.weldenor.aladdinmobile.PAUSE_PLAY";
    public static final String ACTION_CLOSE = "com.weldenor.aladdinmobile.CLOSE";

    private static final String APP_PACKAGE = "com.weldenor.aladdinmobile";
}
