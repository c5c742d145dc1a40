/*
 * Defines two public intent-action strings, one for a single pick and one for multiple picks.
 */
package com.weldenor.commoninterface.upload.gallery;

public class Action {
    public static final String ACTION_MULTIPLE_PICK =
            "com.weldenor.commoninterface.ACTION_MULTIPLE_PICK";
    public static final String ACTION_PICK =
            "com.weldenor.commoninterface.ACTION_PICK";
}
