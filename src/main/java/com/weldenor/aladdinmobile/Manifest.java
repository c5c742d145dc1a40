/*
 * Constants naming the app's custom permissions, so code can use these strings without repeating
 * them.
 */
package com.weldenor.aladdinmobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.weldenor.aladdinmobile.permission.C2D_MESSAGE";
        public static final String RECEIVE_CAMERA_STATUS = "com.weldenor.aladdinmobile.permission.RECEIVE_CAMERA_STATUS";
        public static final String RECEIVE_DEVICE_STATUS = "com.weldenor.aladdinmobile.permission.RECEIVE_DEVICE_STATUS";
        public static final String RECEIVE_STATUS = "com.weldenor.aladdinmobile.permission.RECEIVE_STATUS";
    }
}
