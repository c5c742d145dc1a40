/*
 * A value published on a subscribed channel, carried with the id and key held by RedisMessage; its
 * event id is fixed and toString appends the value.
 */
package com.weldenor.aladdincore.redis.message;

public class RedisSubscribeMessage extends RedisMessage {

    private static final long serialVersionUID = -2318620466531740912L;
    private String value;

    public RedisSubscribeMessage(String deviceType, String deviceId, String value) {
        // The first argument becomes the message id and the second the key, in that order.
        super(deviceType, deviceId);
        this.value = value;
    }

    /**
     * Event id 11: a value published on a subscribed channel.
     */
    @Override
    public int getEventId() {
        return 11;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return super.toString() + "=" + value;
    }

}
