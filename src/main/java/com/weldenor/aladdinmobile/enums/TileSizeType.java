/*
 * Two tile sizes, each carrying a fixed integer code returned by getValue.
 */
package com.weldenor.aladdinmobile.enums;

public enum TileSizeType {

    SMALL(0), BIG(1);

    private int value;

    private TileSizeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
