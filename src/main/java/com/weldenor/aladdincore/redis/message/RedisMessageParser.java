/*
 * Turns one decoded subscription reply, a JSON array under "PSUBSCRIBE", into a RedisMessage
 * subclass, or returns null when its shape is not recognised. A "psubscribe" reply becomes a
 * connected message. For a "pmessage", the channel is split on colons: keyspace channels go to
 * handleSetDelMessage, which maps set and del events. Named patterns and other channels become
 * reset, remote, control or subscribe messages. JSON errors are logged and also give null.
 */
package com.weldenor.aladdincore.redis.message;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedisMessageParser {

    private static final String TAG = "RedisMessageParser";

    public static RedisMessage parseMessageFromJSON(JSONObject json) {
        JSONArray subscribeParams = null;
        RedisMessage redisMessage = null;
        // Input without a "PSUBSCRIBE" array skips all parsing, and the method returns null.
        subscribeParams = json.optJSONArray("PSUBSCRIBE");

        if (subscribeParams != null) {
            try {
                // Element 0 names the reply kind; any kind other than "psubscribe" or "pmessage"
                // returns null.
                String messageType = subscribeParams.getString(0);
                if (messageType.equals("psubscribe")) {
                    redisMessage = new RedisConnectedMessage(subscribeParams.getString(1));
                } else if (messageType.equals("pmessage")) {
                    // Element 2 is the channel name. Splitting always yields at least one element,
                    // so reading index 0 below cannot fail.
                    String[] keyElements = subscribeParams.getString(2).split(":");

                    // Keyspace channels look like "__keyspace@0__:a:b:c", giving
                    // ["__keyspace@0__","a","b","c"]; the event name ("set", "del") arrives as the
                    // payload in element 3.
                    if(keyElements[0].equals("__keyspace@0__")) {
                        redisMessage = handleSetDelMessage(subscribeParams.getString(3), keyElements);
                    } else {
                        // The pattern in element 1 is checked before the channel shape, and for
                        // these three patterns the payload in element 3 is stored as the device
                        // id.
                        if(subscribeParams.getString(1).equals("gatewayfactoryreset")) {
                            redisMessage = new RedisResetMessage(subscribeParams.getString(1), subscribeParams.getString(3));
                        } else if(subscribeParams.getString(1).equals("remote")) {
                            redisMessage = new RedisRemoteMessage(subscribeParams.getString(1), subscribeParams.getString(3));
                        } else if(subscribeParams.getString(1).equals("stb:control")) {
                            redisMessage = new RedisControlMessage(subscribeParams.getString(1), subscribeParams.getString(3));
                        }else if (keyElements.length > 1) {
                            String deviceType = keyElements[1];
                            String deviceId = keyElements[keyElements.length-1];
                            String data = subscribeParams.getString(subscribeParams.length() - 1);

                            redisMessage = new RedisSubscribeMessage(deviceType, deviceId, data);
                        }
                    }
                }
            } catch (JSONException e) {
                // Arrays that are too short or have non-string elements end here, and null is
                // returned.
                Log.w(TAG, "parseMessageFromJSON failed: " + e.getMessage());
            }
        }

        return redisMessage;
    }

    /**
     * Example: ["__keyspace@0__","cam","light","power"] with "set" gives a set message with type
     * "light", id "cam" and field "power". With only two elements, the type is null and the id and
     * field are both the second element.
     */
    private static RedisMessage handleSetDelMessage(String messageType, String[] keyElements){
        RedisMessage redisMessage = null;

        String deviceType = null;
        if (keyElements.length > 2)
            deviceType = keyElements[2];

        String deviceId = keyElements[keyElements.length-1];

        if(messageType.equals("set")) {
            // A key ending in "recording" becomes a subscribe message with data "true" for set and
            // "false" for del. Any other event name returns null.
            if(deviceId.equals("recording"))
                redisMessage = new RedisSubscribeMessage(deviceType, deviceId, "true");
            else
                redisMessage = new RedisSetMessage(deviceType, keyElements[1], deviceId);
        } else if(messageType.equals("del")) {
            if(deviceId.equals("recording"))
                redisMessage = new RedisSubscribeMessage(deviceType, deviceId, "false");
            else
                redisMessage = new RedisDeleteMessage(deviceType, keyElements[1], deviceId);
        }
        return redisMessage;
    }


}
