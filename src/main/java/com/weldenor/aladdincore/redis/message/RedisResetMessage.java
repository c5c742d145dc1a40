/*
 * The parser builds this for the "gatewayfactoryreset" pattern, taking element 1 as the device
 * type and the payload as the device id; the event id is 17.
 */
package com.weldenor.aladdincore.redis.message;

public class RedisResetMessage extends RedisMessage {

    private static final long serialVersionUID = 953667111536705647L;

    public RedisResetMessage(String deviceType, String deviceId) {
        super(deviceType, deviceId);
    }

    @Override
    public int getEventId() {
        return 17;
    }
}
