/*
 * The parser builds this for pmessages on the "stb:control" pattern, with element 1 as the device
 * type and the payload in element 3 as the device id.
 */
package com.weldenor.aladdincore.redis.message;

public class RedisControlMessage extends RedisMessage {

    private static final long serialVersionUID = -3070690401593287090L;

    public RedisControlMessage(String deviceType, String deviceId) {
        super(deviceType, deviceId);
    }

    @Override
    public int getEventId() {
        return 16;
    }
}
