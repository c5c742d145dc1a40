package com.weldenor.aladdincore.redis.message;

import java.io.Serializable;

public abstract class RedisMessage implements Serializable {

    private static final long serialVersionUID = 3120954785672381926L;
    private String id;
    private String key;

    /**
     * The first argument is the object id (device or scene id), the second the key (field or
     * subscribed pattern).
     */
    public RedisMessage(String id, String key) {
        this.id = id;
        this.key = key;
    }

    /**
     * Each subclass names the event id it is dispatched under.
     */
    public abstract int getEventId();

    public String getID() {
        return id;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        // For example RedisSubscribeMessage[id=a, key=b]; a null id or key prints as null.
        return getClass().getSimpleName() + "[id=" + id + ", key=" + key + "]";
    }

}
