/*
 * Lists the three kinds of trigger an event can have.
 */
package com.weldenor.aladdinmobile.events;

public enum EventTrigger {
    MOTION,
    MANUAL,
    AUDIO;
}
