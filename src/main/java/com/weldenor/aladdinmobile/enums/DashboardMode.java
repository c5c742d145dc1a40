package com.weldenor.aladdinmobile.enums;

/**
 * Passed to a dashboard as the int extra "CAMERA": DEFAULT (0) shows all tiles, CAMERA (1) only
 * the camera tiles.
 */
public enum DashboardMode {

    /**
     * The int, not the name, travels in the extra, so keep these numbers fixed.
     */
    DEFAULT(0), CAMERA(1);

    private int value;

    private DashboardMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
