/*
 * Keeps a streaming subscription to a webdis HTTP endpoint and sends one-off Redis requests as
 * HTTP calls, built from URL patterns passed to init(). A single BackgroundReader runs on a
 * one-thread executor. It resolves the base URL, builds the per-operation URLs that the public
 * methods share, opens the subscribe stream, and turns each complete JSON packet into a
 * RedisMessage, which a Handler forwards to AladdinEventBus. Each public request method starts an
 * AsyncTask on the thread pool. Results come back through a weakly held RedisListener or as
 * COMMAND_EXECUTED events. init() must come before getInstance(), and setListener() before
 * connect().
 */
package com.weldenor.aladdincore.redis;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.http.HttpClientFactory;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdincore.model.NewDevice;
import com.weldenor.aladdincore.redis.message.RedisMessage;
import com.weldenor.aladdincore.redis.message.RedisMessageParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles the connection to the Redis.
 *
 */
public class RedisConnection implements RedisInterface {

  /**
   * Key under which the reader stores this device's local IPv4 address on every connect pass.
   */
  public static final String XBMC_ADDRESS_KEY = "xbmc:address";

  /**
   * Looked up both as a Java system property and as an Android system property; a set Java
   * property takes precedence.
   */
  private static final String ADDRESS_SYSTEM_PROP = "aladdin.gw.address";

  private static final String DEFAULT_WEBDIS_ADDRESS = "192.168.1.1";
  private static final int WEBDIS_PORT = 7379;
  /**
   * Size in chars of both reader buffers and of the chunked streaming mode, so one assembled
   * packet cannot be longer than this.
   */
  private static final int BUFFER_SIZE = 50 * 1024;

  /**
   * Single shared instance, created only by the first init() call.
   */
  private static RedisConnection redisConnection = null;

  private HttpURLConnection httpConnection;
  private BackgroundReader runnableReader;
  private Executor threadExecutor;

  private RedisListener listener;

  /**
   * Set by the reader thread once the subscribe stream opens and cleared after each drop, so it
   * reflects the live stream.
   */
  private boolean isConnected;
  /**
   * When true, the reader builds the base URL from webdis_address and webdis_port instead of from
   * getWebdisURL().
   */
  private boolean isMobile = false;
  private BufferedReader reader;

  /**
   * Path suffixes appended to the base URL. The publish pattern takes one %s for the device ID,
   * the set pattern two (field, then value), the get pattern one (field) and the run-app pattern
   * two (device, then app).
   */
  private String psubscribePattern;
  private String publishPattern;
  private String commandPattern;
  private String setPattern;
  private String getPattern;
  private String runAppPattern;

  /**
   * The reader thread rewrites these on each connect pass, and the request methods read them on
   * the callers' threads. They stay null until the first pass that finds a local IP.
   */
  private String webdisURL;
  private String psubscribeURL;
  private String publishCommandURL;
  private String publishSceneURL;
  private String setValueURL;
  private String getValueURL;
  private String runAppURL;
  private String webdis_address;
  private String webdis_port;


  private RedisConnection(String psubscribePattern, String publishPattern, String commandPattern,
                          String setPattern, String getPattern, String runAppPattern) {
    this.threadExecutor = Executors.newSingleThreadExecutor();
    this.psubscribePattern = psubscribePattern;
    this.publishPattern = publishPattern;
    this.commandPattern = commandPattern;
    this.setPattern = setPattern;
    this.getPattern = getPattern;
    this.runAppPattern = runAppPattern;
  }

  //- Builds the webdis url from either the address set in the system properties,
  //  or the default address.
  public static String getWebdisURL() {
    String webdisURL = DEFAULT_WEBDIS_ADDRESS;
    try {
      // android.os.SystemProperties is reached by reflection. If the lookup fails, the empty catch
      // keeps the default address.
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Method method = clazz.getDeclaredMethod("get", String.class);
      String prop = System.getProperty(ADDRESS_SYSTEM_PROP, (String)method.invoke(null, ADDRESS_SYSTEM_PROP));
      // An empty property value keeps the default address.
      if (!prop.isEmpty())
        webdisURL = prop;
    } catch (Exception ex) {
    }
    return "http://" + webdisURL + ":" + Integer.getInteger("aladdin.webdis.port", WEBDIS_PORT);
  }

  /**
   * Switches the reader to this address and port; the change takes effect on the reader's next
   * connect pass.
   */
  public void setWebdisConnectionData(String address, String port) {
    isMobile = true;
    this.webdis_address = address;
    this.webdis_port = port;
  }

  //- Returns a webdis url using the address and port providen
  public String getMobileWebdisUrl() {
    return "http://" + webdis_address + ":" + webdis_port;
  }

  /**
   * Walks the interfaces in enumeration order and returns the first non-loopback IPv4 address. It
   * returns null when there is none or when enumeration fails, and the reader then skips
   * connecting.
   */
  private static String getLocalIpAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (SocketException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Builds the instance only once, so patterns passed to any later call are ignored.
   */
  public static void init( String psubscribePattern, String publishPattern, String commandPattern,
                           String setPattern, String getPattern, String runAppPattern ) {
    if ( redisConnection == null )
      redisConnection = new RedisConnection( psubscribePattern, publishPattern, commandPattern, setPattern,
              getPattern, runAppPattern );
  }

  /**
   * Throws until init() has run.
   */
  public static RedisConnection getInstance() {
    if ( redisConnection == null )
      throw new NullPointerException( "You have to call init() first!" );
    return redisConnection;
  }

  /**
   * Must be set before connect(), which throws without it. The executeScript and getField
   * overloads that take no listener use this one.
   */
  public void setListener(RedisListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean isConnected() {
    return isConnected;
  }

  @Override
  public void disconnect() {
    // Throws if connect() has never started a reader. The reader is flagged to stop and its
    // connection is closed so a blocked read returns; a sleep still finishes first.
    runnableReader.stop();
    reader = runnableReader.reader;
    httpConnection = runnableReader.connection;
    if (httpConnection != null)
      httpConnection.disconnect();
    try {
      if (reader != null)
        reader.close();
    } catch (IOException e) {
    }
    // Only the outer fields are cleared here. The reader thread still closes its own stream and
    // sleeps RETRY_DELAY before it unregisters.
    reader = null;
    if (httpConnection != null)
      httpConnection.disconnect();
    httpConnection = null;
  }

  @Override
  public void connect() {
    // Only start it if we have a listener.
    if (listener != null) {
      // A new reader is started when none exists or the previous one was stopped; the executor
      // runs it after the old one has exited.
      if (runnableReader == null || runnableReader.stop) {
        // The Handler is constructed on the calling thread and binds to that thread's Looper, so
        // connect() must be called from a thread that has one, and forwarded events are sent from
        // there.
        runnableReader = new BackgroundReader(new RedisMessageHandler());
        threadExecutor.execute(runnableReader);
      }
    } else if (listener == null) {
      throw new NullPointerException(
          "RedisListener cannot be null. Set it using the setListener method.");
    } else {
      isConnected = false;
    }
  }

  @Override
  public void executeScript(String luaScript) {
    // Posts the script to the base URL the reader last built. The outcome arrives on the main
    // thread as scriptExecuted or scriptError.
    ScriptExecutor executor = new ScriptExecutor(listener);
    executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, luaScript, webdisURL);
  }

  @Override
  public void executeScript(String luaScript, RedisListener internalListener) {
    ScriptExecutor executor = new ScriptExecutor(internalListener);
    executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, luaScript, webdisURL);
  }

  @Override
  public void sendCommand(final String deviceID, String command) {
    // publishPattern must contain one %s placeholder, which is filled with the device ID. The URLs
    // are built on the reader's first pass, and a call made before that is dropped.
    if (publishCommandURL == null) return;
    // The device ID replaces the %s, and the command string becomes the PUT body.
    String stringURL = String.format(this.publishCommandURL, deviceID);

    // Completion is reported as a COMMAND_EXECUTED event tagged with the device ID.
    CommandSender task = new CommandSender(deviceID);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringURL, command);
  }

  @Override
  public void addDevice(final NewDevice newDevice, String command) {
    String device_type = newDevice.getDomain();
    String device_address = newDevice.getAddress();
    // For example, domain zwave and address 5 give <base>/PUBLISH/newdevice:zwave:5:add. The
    // command is sent as the PUT body.
    String base_url = webdisURL + "/PUBLISH/newdevice:" + device_type + ":" + device_address + ":add";

    // Send the command
    CommandSender task = new CommandSender(newDevice.getID());
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url, command);
  }

  public void addGateway(String type, String add, String command) {
    // Uses the same URL shape as addDevice, but the result event is tagged with sender ID "0".
    String base_url = webdisURL + "/PUBLISH/newdevice:" + type + ":" + add + ":add";

    // Send the command
    CommandSender task = new CommandSender("0");
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base_url, command);
  }

  // Publishes a delete request for the given device, with the command
  // as a json string body.
  public void deleteDevice(Device device, String cmd) {

    try {
      // The device ID goes into the channel name, so ID 9 gives <base>/PUBLISH/device:9:delete.
      String posturl = webdisURL + "/PUBLISH/device:" + device.getID() + ":delete";
      // Send the command
      CommandSender task = new CommandSender(device.getID());
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, posturl, cmd);

      if (device.getDeviceClass().equals(DeviceType.DEVICECAMERA)) {
      } else if (device.getDeviceClass().equals(DeviceType.CAMERA)) {
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void activateScene(String sceneID) {

    // Prepare the JSON command.
    JSONObject jsonCommand = new JSONObject();
    JSONObject params = new JSONObject();
    try {
      jsonCommand.put("name", "activate");
      jsonCommand.put("args", params);
      params.put("scene_id", sceneID);

      // Send the command
      CommandSender task = new CommandSender(sceneID);
      // The body holds name "activate" and an args object whose scene_id is the given ID. It is
      // sent to the URL built from commandPattern.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, publishSceneURL, jsonCommand.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setField(String fieldName, String fieldValue) {
    if (setValueURL == null) return;
    // fieldName fills the first %s and fieldValue the second.
    String stringURL = String.format(this.setValueURL, fieldName, fieldValue);

    // ValueSetter never reads the response, so no callback reports success or failure.
    ValueSetter task = new ValueSetter();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringURL);
  }

  @Override
  public void getField(String fieldName) {
    if (getValueURL == null) return;
    String stringURL = String.format(this.getValueURL, fieldName);

    // The result arrives as gotValue or gotValueError on the main listener.
    ValueGetter task = new ValueGetter(listener);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringURL, fieldName);
  }

  @Override
  public void getField(String field, RedisListener internalListener) {
    if (getValueURL == null) return;
    String stringURL = String.format(this.getValueURL, field);

    ValueGetter task = new ValueGetter(internalListener);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringURL, field);
  }

  @Override
  public void runApp(String deviceID, String appID) {
    // A null app ID becomes an empty string; stopApps relies on this by passing null.
    appID = (appID == null) ? "" : appID;
    if (runAppURL == null) return;
    String stringURL = String.format(runAppURL, deviceID, appID);

    ValueSetter task = new ValueSetter();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringURL);
  }

  @Override
  public void stopApps(String deviceID) {
    runApp(deviceID, null);
  }

  /**
   * Executes the scripts calling the Redis backend asynchronously.
   *
   */
  private static class ScriptExecutor extends AsyncTask<String, Void, List<LUAResponse>> {

    /**
     * Held weakly so that a pending task does not keep the listener alive; if the listener has
     * been collected, the result is dropped.
     */
    private WeakReference<RedisListener> listener;
    /**
     * Set in doInBackground and read in onPostExecute. When it is set, it takes precedence over
     * any partial result.
     */
    private Exception exception;
    private String script;

    private ScriptExecutor(RedisListener listener) {
      this.listener = new WeakReference<>(listener);
    }

    @Override
    protected List<LUAResponse> doInBackground(String... params) {
      HttpClient client = HttpClientFactory.getDefaultHttpClient();
      List<LUAResponse> result = null;
      try {
        // params[0] is the script, sent as the POST body, and params[1] is the base URL.
        HttpPost postRequest = new HttpPost(params[1]);
        StringEntity luaEntity = new StringEntity(params[0]);

        script = params[0];

        postRequest.setEntity(luaEntity);
        HttpResponse response = client.execute(postRequest);

        BufferedReader reader =
            new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        // Only the first line of the response is parsed as the JSON object.
        String jsonData = reader.readLine();
        JSONTokener tokener = new JSONTokener(jsonData);
        JSONObject json = new JSONObject(tokener);

        result = new ArrayList<>();

        JSONArray jsonLUAResponse = json.optJSONArray("EVAL");
        if (jsonLUAResponse != null) {
          // This is the case of a script response: fill up the result array
          // accordingly.
          for (int i = 0; i < jsonLUAResponse.length(); i++) {
            String luaReturnDomain = jsonLUAResponse.getString(i);
            // For example, "light:7=on" splits into ["light:7","on"] and then ["light","7"],
            // giving id 7, namespace [light,7] and value on. Entries without "=" are skipped. A
            // key without ":" throws on domainURI[1] and ends the whole parse as a script error.
            String[] domainValue = luaReturnDomain.split("=");
            String[] domainURI = domainValue[0].split(":");

            if (domainValue.length >= 2) {
              LUAResponse response_mult = new LUAResponse();
              response_mult.id = domainURI[1];
              response_mult.namespace = domainURI;
              response_mult.value = domainValue[1];

              result.add(response_mult);
            }
          }
        } else {
          // This is the case of a simple get response
          LUAResponse responses = new LUAResponse();
          // Without an EVAL array, the reply is treated as a GET reply: a single response whose
          // value is the GET string or null, with id and namespace left null.
          responses.value = json.optString("GET", null);
          result.add(responses);
        }

      } catch (Exception e) {
        exception = e;
        e.printStackTrace();
      } finally {
        // The client is shut down after every request, whether or not it failed.
        client.getConnectionManager().shutdown();
      }

      return result;
    }

    @Override
    protected void onPostExecute(List<LUAResponse> responses) {
      RedisListener localListener;

      // If there was a response or an error, notify the listener.
      if (listener != null && (responses != null || exception != null)) {
        localListener = listener.get();
        if (localListener != null) {
          // First check if there was any exception
          if (exception != null) {
            localListener.scriptError(exception, script);
          } else {
            // Everything went fine, send the params to our handler
            localListener.scriptExecuted(responses, script);
          }
        }
      }
    }
  }

  /**
   * Executes the get requests to the Redis asynchronously.
   *
   */
  private static class ValueGetter extends AsyncTask<String, Void, String> {

    private WeakReference<RedisListener> listener;
    private String field;
    private Exception exception;

    public ValueGetter(RedisListener listener) {
      this.listener = new WeakReference<>(listener);
    }

    @Override
    protected String doInBackground(String... urls) {

      HttpURLConnection urlConnection = null;
      try {
        URL url = new URL(urls[0]);
        // urls[0] is the full GET URL, and urls[1] is the field name handed back to the listener.
        field = urls[1];
        urlConnection = (HttpURLConnection) url.openConnection();
        InputStream in = urlConnection.getInputStream();

        BufferedReader buf = new BufferedReader(new InputStreamReader(in));
        String line = buf.readLine();
        JSONObject json = new JSONObject(new JSONTokener(line));

        // optString returns an empty string rather than null when GET is missing, so gotValue then
        // receives "".
        return json.optString("GET");

      } catch (IOException e) {
        exception = e;
        e.printStackTrace();
      } catch (JSONException e) {
        exception = e;
        e.printStackTrace();
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
      // Reached after an IOException or JSONException; with exception set, onPostExecute reports
      // gotValueError.
      return null;
    }

    @Override
    protected void onPostExecute(String response) {
      RedisListener localListener;

      // If there was a response or an error, notify the listener.
      if (listener != null && (response != null || exception != null)) {
        localListener = listener.get();
        if (localListener != null) {
          // First check if there was any exception
          if (exception == null) {
            // Everything went fine, send the params to our handler
            localListener.gotValue(response, field);
          } else {
            localListener.gotValueError(exception, field);
          }
        }

      }
    }
  }

  /**
   * Executes the set requests to the Redis asynchronously.
   *
   */
  private static class ValueSetter extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
      HttpClient client = HttpClientFactory.getDefaultHttpClient();
      try {
        // The request is carried entirely in the URL path, so a plain GET is sent and its response
        // is not read.
        HttpGet getRequest = new HttpGet(params[0]);

        client.execute(getRequest);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        client.getConnectionManager().shutdown();
      }

      return null;
    }
  }

  /**
   * Executes the command put to Redis.
   *
   */
  private static class CommandSender extends AsyncTask<String, Void, HttpResponse> {

    /**
     * Identifies the originator in the COMMAND_EXECUTED event: a device ID, a scene ID, or "0" for
     * gateways.
     */
    private String senderID;
    private Exception exception;

    private CommandSender(String senderID) {
      this.senderID = senderID;
    }

    @Override
    protected HttpResponse doInBackground(String... params) {

      HttpClient client = HttpClientFactory.getDefaultHttpClient();

      try {
        HttpPut putRequest = new HttpPut(params[0]);

        StringEntity jsonEntity = new StringEntity(params[1]);
        putRequest.setEntity(jsonEntity);

        // The body is buffered here because the connection manager is shut down in finally before
        // onPostExecute reads the entity.
        HttpResponse response = client.execute(putRequest);
        response.setEntity(new BufferedHttpEntity(response.getEntity()));
        return response;
      } catch (IOException e) {
        exception = e;
        Log.w("Exception ", e);
        return null;
      } finally {
        client.getConnectionManager().shutdown();
      }
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
      Bundle params = new Bundle();
      params.putString("EXTRA_COMMAND_SENDER", senderID);
      // Check if all went fine with the request
      if (response != null && exception == null
          && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        params.putInt("EXTRA_COMMAND_STATUS", response.getStatusLine().getStatusCode());

        // Get the content of the response.
        try {
          // The buffered body is read on the main thread. If that read fails, the result key is
          // left out but the event is still sent.
          params.putString("EXTRA_COMMAND_RESULT", EntityUtils.toString(response
              .getEntity()));
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        params.putInt("EXTRA_COMMAND_STATUS", -1);
      }

      AladdinEventBus.send(EventConstants.COMMAND_EXECUTED, params);
    }
  }

  /**
   * Manages the Redis connection.
   *
   */
  private class BackgroundReader implements Runnable, EventListener {

    /**
     * Milliseconds to sleep after each dropped or failed connection before the next attempt.
     */
    private static final long RETRY_DELAY = 3000;

    private HttpURLConnection connection;
    private BufferedReader reader;
    private URL url;
    private char[] chunkBuffer;
    private char[] packetBuffer;
    private Handler handler;
    /**
     * Number of chars gathered in packetBuffer for the packet currently being assembled.
     */
    private int characters;
    private boolean stop;
    /**
     * Keeps the inner read loop running. It is cleared on end of stream, on errors and on
     * NETWORK_DISCONNECTED.
     */
    private boolean poll;
    private int registeredID;

    public BackgroundReader(Handler handler) {
      this.handler = handler;
      packetBuffer = new char[BUFFER_SIZE];
      chunkBuffer = new char[BUFFER_SIZE];
      // Registers for network events at construction; it unregisters only when run() returns.
      registeredID = AladdinEventBus.register(this);
    }

    public void stop() {
      this.stop = true;
    }

    @Override
    public void run() {
      // Repeats the cycle of connect pass, read loop, close and sleep until stop() is seen.
      while (!stop) {
        try {
          // The base URL is recomputed on every pass, so a changed property or mobile setting
          // applies at the next reconnect.
          webdisURL=getWebdisURL();
          String localIP = getLocalIpAddress();
          // Without a local IPv4 address, no connection is attempted and the pass falls through to
          // the sleep.
          if (!(webdisURL == null || localIP == null)) {
            //Check if it's mobile, then url must be created mannually
            if (!isMobile) {
              webdisURL = getWebdisURL();
            } else {
              webdisURL = getMobileWebdisUrl();
            }

            // These must be built before the setField call below, which drops the request while
            // setValueURL is null.
            psubscribeURL = webdisURL + psubscribePattern;
            publishCommandURL = webdisURL + publishPattern;
            publishSceneURL = webdisURL + commandPattern;
            setValueURL = webdisURL + setPattern;
            getValueURL = webdisURL + getPattern;
            runAppURL = webdisURL + runAppPattern;
            // - Store our IP address under the xbmc key.
            setField(XBMC_ADDRESS_KEY, localIP);

            url = new URL(psubscribeURL);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setChunkedStreamingMode(BUFFER_SIZE);
            // getInputStream sends the request and blocks until the response starts; a failure
            // lands in the IOException catch.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            poll = true;
            isConnected = true;
          } else {
            poll = false;
          }
        } catch (IOException e) {
          Log.e("RedisConnection", "Connection failed, retrying in 3 sec.");
          e.printStackTrace();
          poll = false;
        }

        while (!stop && poll) {
          try {
            int charactersReadFromChunk = reader.read(chunkBuffer);
            if (charactersReadFromChunk != -1) {
              String chunkString = new String(chunkBuffer, 0, charactersReadFromChunk);
              // Each chunk is appended to packetBuffer, and a packet counts as complete only when
              // a chunk ends with '}'. For example, chunks of 30 and 12 chars make characters 42,
              // and those 42 chars are parsed together. A packet longer than BUFFER_SIZE makes
              // arraycopy throw, which the catch below handles.
              System.arraycopy(chunkBuffer, 0, packetBuffer, characters, charactersReadFromChunk);
              characters += charactersReadFromChunk;

              if (chunkString.endsWith("}")) {
                String packetString = new String(packetBuffer, 0, characters);
                JSONTokener tokener = new JSONTokener(packetString);
                JSONObject jsonObject = new JSONObject(tokener);
                RedisMessage message = RedisMessageParser.parseMessageFromJSON(jsonObject);
                if (message != null) {
                  Bundle params = new Bundle();
                  params.putSerializable("EXTRA_BUNDLED_MESSAGE", message);
                  Message msg = Message.obtain();
                  msg.obj = params;
                  // arg1 carries the event ID so the Handler can forward the bundle without
                  // reparsing it.
                  msg.arg1 = message.getEventId();
                  handler.sendMessage(msg);
                }
                // Reset even when the parser returns null, so the next packet starts at offset 0.
                characters = 0;
              }
            } else {
              // End of stream drops this connection, and the outer loop then reconnects.
              poll = false;
            }
          } catch (Exception e) {
            e.printStackTrace();
            // Any read or parse error drops this connection. The partial packet is discarded, and
            // the outer loop then reconnects.
            characters = 0;
            poll = false;
          }
        }

        // Reached after every drop, failed connect pass or stop; the RETRY_DELAY sleep runs even
        // when stopping.
        isConnected = false;
        try {
          if (reader != null)
            reader.close();
          if (connection != null)
            connection.disconnect();
          Thread.sleep(RETRY_DELAY);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // Runs only once the loop has seen the stop flag.
      AladdinEventBus.unregister(registeredID);
    }

    @Override
    public void onEvent(int eventID, Bundle params, boolean isBroadcast) {
      switch (eventID) {
        case EventConstants.NETWORK_CONNECTED:
          // Each connect pass sets poll itself, so this mostly matters while a stream is open.
          poll = true;
          break;

        case EventConstants.NETWORK_DISCONNECTED:
          // Ends the inner loop once the current blocking read returns. The stream is then closed
          // and a reconnect follows after RETRY_DELAY.
          poll = false;
          break;
      }
    }
  }

  /**
   * Runs on the Looper of the thread that called connect() and forwards each bundled message to
   * AladdinEventBus, using arg1 as the event ID.
   */
  private static class RedisMessageHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      if (msg.obj != null) {
        Bundle params = (Bundle)msg.obj;
        if (params != null)
          AladdinEventBus.send(msg.arg1, params);
      }
    }
  }
}
