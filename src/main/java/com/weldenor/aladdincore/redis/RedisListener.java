package com.weldenor.aladdincore.redis;

import java.util.List;

/**
 * This is the Listener interface which is notified of changes on the Redis connection.
 * 
 */
public interface RedisListener {
  /**
   * A LUA script has successfully been executed.
   * 
   * 
   * @param responses The responses for each gateway.
   * @param script The LUA script executed.
   */
  void scriptExecuted(List<LUAResponse> responses, String script);

  /**
   * There was an error while executing a Lua script.
   * 
   * @param e The exception detailing the error occurred.
   * @param script The script being executed.
   */
  void scriptError(Exception e, String script);

  /**
   * There was an error while executing a Get on a Redis field.
   * 
   * @param e The exception occurred.
   * @param field The field requested.
   */
  void gotValueError(Exception e, String field);

  /**
   * A value has been successfully been got from redis.
   * 
   * @param value Value obtained.
   * @param field Field used.
   */
  void gotValue(String value, String field);
}
