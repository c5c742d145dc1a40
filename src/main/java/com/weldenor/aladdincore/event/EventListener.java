package com.weldenor.aladdincore.event;

import android.os.Bundle;

/**
 * Listener for events delivered through the EventsBus.
 */
public interface EventListener {

    /**
     * Delivery an event to a registered listener
     * @param eventId Id of this event, negated when a sticky event has been removed
     * @param params Payload of the event, can be null
     * @param broadcast True if the event was sent to all receivers rather than to a specific one
     */
    void onEvent(int eventId, Bundle params, boolean broadcast);
}
