/*
 * The parser builds this for the "remote" pattern, taking element 1 as the device type and the
 * payload as the device id; the event id is 15.
 */
package com.weldenor.aladdincore.redis.message;

public class RedisRemoteMessage extends RedisMessage{

    private static final long serialVersionUID = 6388986473261342534L;

    public RedisRemoteMessage(String deviceType, String deviceId) {
        super(deviceType, deviceId);

    }

    @Override
    public int getEventId() {
        return 15;
    }
}
