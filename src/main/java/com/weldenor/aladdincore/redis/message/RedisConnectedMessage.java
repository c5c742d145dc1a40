/*
 * The parser builds this for a "psubscribe" reply; it holds only the device id and has a null
 * device type.
 */
package com.weldenor.aladdincore.redis.message;

public class RedisConnectedMessage extends RedisMessage {

    private static final long serialVersionUID = -7549768134333751703L;

    public RedisConnectedMessage(String deviceId) {
        super(null, deviceId);
    }

    @Override
    public int getEventId() {
        return 12;
    }

}
