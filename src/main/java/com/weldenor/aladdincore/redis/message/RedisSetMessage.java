/*
 * The parser builds this when a keyspace notification reports "set". The field holds the key's
 * last colon segment, and the event id is 14.
 */
package com.weldenor.aladdincore.redis.message;

public class RedisSetMessage extends RedisMessage {

    private static final long serialVersionUID = -7684089820938883158L;
    private String field;

    public RedisSetMessage(String deviceType, String deviceId, String field) {
        super(deviceType, deviceId);
        this.field = field;
    }

    @Override
    public int getEventId() {
        return 14;
    }

    /**
     * @return the field
     */
    public String getField() {
        return field;
    }

}
