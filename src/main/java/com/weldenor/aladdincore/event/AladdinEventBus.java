package com.weldenor.aladdincore.event;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * EventsBus for the most abstract communications between android parts and modules
 */
public class AladdinEventBus {

    /** Internal EventBus instance **/
    private static EventBus eventBus;

    /** List of active receivers indexed on their registration id **/
    private static Map<Integer, EventsReceiver> receiversMap;
    /** Registration id **/
    private static int registrationId;
    /** List of sticky events **/
    private static Map<String, EventPayload> stickyEventsMap;

    /**
     * Initialization method to be called before use this EventsBus
     */
    public static void init() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
            receiversMap = new HashMap<>();
            stickyEventsMap = new HashMap<>();
        }
    }

    /**
     * Utility function to check EventsBus initialization
     */
    private static void check() {
        if (eventBus == null) {
            throw new RuntimeException("EventsBus was not initialized with init() method.");
        }
    }

    /**
     * Subscribes a receiver to receive global events
     * @param listener Callback which implements EventListener interface
     */
    public static int register(EventListener listener) {
        return register(null, listener);
    }

    /**
     * Subscribes a receiver to receive targeted events
     * @param receiverId Target receiver id
     * @param listener Callback which implements EventListener interface
     */
    public static synchronized  int register(String receiverId, EventListener listener) {
        check();

        if (listener == null) {
            throw new RuntimeException("Listener cannot be null");
        }

        EventsReceiver receiver = new EventsReceiver();
        receiver.receiverId = receiverId;
        // Held weakly so the bus does not keep a listener alive; once it is collected, the next
        // delivery unregisters the receiver.
        receiver.listener = new WeakReference<>(listener);
        // Ids only ever grow and are never reused within the process, even after unregisterAll.
        receiver.registrationId = ++registrationId;

        receiversMap.put(new Integer(receiver.registrationId), receiver);

        // Registered before the stored sticky payloads are replayed below, so the receiver sees
        // them both from the underlying bus and from this loop; listeners may therefore get the
        // same sticky event twice.
        eventBus.registerSticky(receiver);

        // Replays every stored sticky event to the new receiver; targeted ones are dropped inside
        // onEvent unless the receiver id matches.
        for (EventPayload sticky : stickyEventsMap.values()) {
            receiver.onEvent(sticky);
        }

        return receiver.registrationId;
    }

    /**
     * Unregister a receiver
     * @param registrationId Registration id for this receiver
     */
    public static synchronized void unregister(int registrationId) {
        check();

        EventsReceiver receiver = receiversMap.get(registrationId);
        // A missing id is a no-op apart from the lookup.
        receiversMap.remove(new Integer(registrationId));
        if (receiver != null) {
            eventBus.unregister(receiver);
        }
    }

    /**
     * Unregister all receivers
     */
    public static synchronized void unregisterAll() {
        check();

        for (EventsReceiver receiver : receiversMap.values()) {
            eventBus.unregister(receiver);
        }

        // Sticky events are kept; only receivers are dropped.
        receiversMap.clear();
    }

    /**
     * Send a normal event to all registered receivers
     * @param eventId Event id
     */
    public static void send(int eventId) {
        send(eventId, null, false, null);
    }

    /**
     * Send a normal event to all registered receivers and attach some parameters
     * @param eventId Event id to be sent
     * @param params Parameters to be attached
     */
    public static void send(int eventId, Bundle params) {
        send(eventId, params, false, null);
    }

    /**
     * Send an event to a specified receiver
     * <p>
     *     If a receiver with same id is not found the event is not delivered.
     * </p>
     * @param eventId Event id to be sent
     * @param receiverId Id of the receiver which will receive the event
     */
    public static void send(int eventId, String receiverId) {
        send(eventId, null, false, receiverId);
    }

    /**
     * Send an normal event to a specified receiver and attach some parameters
     * <p>
     *     If a receiver with same id is not found the event is not delivered.
     * </p>
     * @param eventId Event id to be sent
     * @param params Parameters to be attached
     * @param receiverId Id of the receiver which will receive the event
     */
    public static void send(int eventId, String receiverId, Bundle params) {
        send(eventId, params, false, receiverId);
    }

    /**
     * Send a sticky event to all registered receivers
     * <p>
     *     If a receiver registers after this event, it gets notified. To use
     *     it properly, pay attention to register an event handler just a time.
     * </p>
     * @param eventId Event id to be sent
     */
    public static void sendSticky(int eventId) {
        send(eventId, null, true, null);
    }

    /**
     * Send a sticky event to all registered receivers and attach some parameters
     * <p>
     *     If a receiver registers after this event, it gets notified. To use
     *     it properly, pay attention to register an event handler just a time.
     * </p>
     * @param eventId Event id to be sent
     * @param params Parameters to be attached
     */
    public static void sendSticky(int eventId, Bundle params) {
        send(eventId, params, true, null);
    }

    /**
     * Send a sticky event to a specified receiver
     * <p>
     *     If a receiver with same id is registered after this event, it gets notified.
     *     To use it properly, pay attention to register an event handler just a time.
     * </p>
     * @param eventId Event id to be sent
     * @param receiverId Id of the receiver which will receive the event
     */
    public static void sendSticky(int eventId, String receiverId) {
        send(eventId, null, true, receiverId);
    }

    /**
     * Send a sticky event to a specified receivers and attach some parameters
     * <p>
     *     If a receiver with same id is registered after this event, it gets notified.
     *     To use it properly, pay attention to register an event handler just a time.
     * </p>
     * @param eventId Event id to be sent
     * @param params Parameters to be attached
     * @param receiverId Id of the receiver which will receive the event
     */
    public static void sendSticky(int eventId, String receiverId, Bundle params) {
        send(eventId, params, true, receiverId);
    }

    /**
     * Publish an event on the EventsBus
     * @param eventId Event id to be sent
     * @param params Parameters to be attached
     * @param sticky True if event should be sticky
     * @param receiverId Id of the specific receiver
     */
    private static synchronized  void send(int eventId, Bundle params, boolean sticky, String receiverId) {
        // Receives no check() call, so sending before init() fails with a NullPointerException
        // rather than the usual error.
        EventPayload payload = new EventPayload(eventId, receiverId, params);

        if (sticky) {
            String uniqueEventId = buildUniqueEventId(eventId, receiverId);
            // The key is per (event id, receiver), so a repeated sticky send replaces the earlier
            // payload instead of queueing a second one.
            stickyEventsMap.put(uniqueEventId, payload);
        }

        eventBus.post(payload);
    }

    /**
     * Deletes a sticky event based on event id
     * <p>
     *     This method delete a sticky event and notifies removal to all
     *     already registered receivers.
     * </p>
     * @param eventId Event id to find the sticky event
     */
    public static void removeSticky(int eventId) {
        removeSticky(eventId, null);
    }

    /**
     * Deletes a targeted sticky event based on event id and receivers
     * <p>
     *     This method delete a sticky event and notifies removal to the
     *     specific already registered receiver, sending the negated event id.
     * </p>
     * @param eventId Event id to find the sticky event
     * @param receiverId Targeted receiver.
     */
    public static synchronized  void removeSticky(int eventId, String receiverId) {
        check();

        String uniqueEventId = buildUniqueEventId(eventId, receiverId);
        EventPayload sticky = stickyEventsMap.remove(uniqueEventId);

        if (sticky != null) {
            // The stored payload object itself is mutated and reposted, so listeners see the
            // negated id, for example 12 arriving as -12, as the removal notice.
            sticky.setEventId(-eventId);
            eventBus.post(sticky);
        }
    }

    /**
     * Deletes all sticky events
     * <p>
     *     The method does not notifies any already registered receivers
     * </p>
     */
    public static synchronized void removeStickyAll() {
        // Does not check initialization, so calling it before init() throws a
        // NullPointerException.
        stickyEventsMap.clear();
    }

    /**
     * Utility method to build a unique event id to be used as key in the map of events
     * @param eventId Base event id
     * @param receiverId Receiver id
     * @return An unique id for a (event id, receiver) couple
     */
    private static String buildUniqueEventId(int eventId, String receiverId) {
        // Example: event 12 with receiver "tv" gives "12_tv", and with no receiver gives "12".
        return eventId + (receiverId == null ? ("") : ("_" + receiverId));
    }

    /**
     * Data to be sent via the EventsBus
     */
    private static class EventPayload {

        int eventId;
        String receiverId;
        Bundle params;

        public EventPayload(int eventId, String receiverId, Bundle params) {
            this.eventId = eventId;
            this.receiverId = receiverId;
            this.params = params;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    /**
     * Event receiver in charge of delivering the events
     */
    public static class EventsReceiver {

        private String receiverId;
        private WeakReference<EventListener> listener;
        private int registrationId;

        /**
         * Called when an event is sent on the EventsBus
         * @param payload Data of the event
         */
        public void onEvent(EventPayload payload) {
            String targetReceiverId = payload.receiverId;

            // A null target means broadcast; otherwise delivery requires exact equality with this
            // receiver's id, and a receiver registered without an id never gets targeted events.
            if (targetReceiverId == null || targetReceiverId.equals(receiverId)) {

                // Deliver broadcast payloads, or targeted payloads only to the matching receiver

                EventListener listenerRef = listener.get();

                if (listenerRef != null) {
                    // The broadcast flag is true only when the payload names no receiver.
                    listenerRef.onEvent(payload.eventId, payload.params, targetReceiverId == null);
                } else {
                    // Weak reference to listener is dead, unregister this receiver
                    AladdinEventBus.unregister(registrationId);
                }
            }
        }
    }
}
