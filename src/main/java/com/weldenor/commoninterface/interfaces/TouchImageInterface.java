/*
 * Single-method callback: implementers react to a tap through handleTap.
 */
package com.weldenor.commoninterface.interfaces;

public interface TouchImageInterface {
    public void handleTap();
}
