/*
 * The parser builds this when a keyspace notification reports "del". The field holds the key's
 * last colon segment, and the event id is 13.
 */
package com.weldenor.aladdincore.redis.message;

public class RedisDeleteMessage extends RedisMessage {

    private static final long serialVersionUID = 7798751044588046326L;
    private String field;

    public RedisDeleteMessage(String deviceType, String deviceId, String field) {
        super(deviceType, deviceId);
        this.field = field;
    }

    @Override
    public int getEventId() {
        return 13;
    }

    /**
     * @return the field
     */
    public String getField() {
        return field;
    }

}
