package com.weldenor.aladdincore.redis;

import com.weldenor.aladdincore.model.NewDevice;

/**
 * Provides the methods to use for communicating with the Redis.
 *
 */
public interface RedisInterface {
  /**
   * Must be called before connect(), which throws if no listener is set.
   */
  void setListener(RedisListener listener);

  /**
   * Returns true if connected to the Redis.
   *
   * @return true if connected to the Redis.
   */

  boolean isConnected();

  /**
   * Disconnect Redis
   */
  void disconnect();

  /**
   * Connect Redis
   */
  void connect();

  /**
   * Executes a Lua script.
   *
   * @param luaScript The Lua script to execute.
   */
  void executeScript(String luaScript);

  /**
   * Same as executeScript(String), but results go to internalListener instead of the default
   * listener.
   */
  void executeScript(String luaScript, RedisListener internalListener);

  /**
   * Sends a command to a device.
   *
   * @param deviceID The ID of the device
   * @param command Command to send to the device.
   */
  void sendCommand(String deviceID, String command);

  /**
   * Add a new device to the list.
   *
   * @param device The new device
   * @param properties The command sent for the new device
   */
  void addDevice( NewDevice device, String properties );

  /**
   * Activates a scene.
   *
   * @param scene_id The ID of the scene
   */
  public void activateScene( String scene_id );

  /**
   * Sets a Redis field.
   * @param fieldName is the fieldName of the key of redis
   * @param fieldValue is the fieldValue of the key of redis
   */
  void setField( String fieldName, String fieldValue );

  /**
   * Gets a single Redis field.
   * @param fieldName is the name of the key of redis that is required
   */
  void getField( String fieldName );

  /**
   * Same as getField(String), but the value is delivered to internalListener.
   */
  void getField(String field, RedisListener internalListener);

  /**
   * Run specific app to a specific gateway.
   *
   * @param gatewayId The gateway ID
   * @param appName The application name
   */
  void runApp( String gatewayId, String appName );

  /**
   * Stops all the Aladdin applications running on the gateway.
   *
   * @param gatewayId The gateway ID to stop the apps
   */
  void stopApps( String gatewayId );


}
