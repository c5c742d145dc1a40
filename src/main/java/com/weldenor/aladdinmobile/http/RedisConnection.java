/*
 * Connects the app to Redis through an HTTP gateway. A background reader keeps a streaming
 * subscription open, turns each JSON packet it receives into a typed message and sends that
 * message on the app's event bus. One-off tasks issue GET, PUT and POST requests for reads,
 * publishes and scripts. The static init methods build a local or a remote connection and store it
 * on the application; the remote one adds a query suffix to its request URLs. setListener must
 * come before connect, and the base and request URLs exist only once the reader's loop has built
 * them, so results of commands and reads arrive as bus events or listener calls.
 */
package com.weldenor.aladdinmobile.http;

import android.os.Bundle;
import android.os.Handler;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.http.HttpClientFactory;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.NewDevice;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.redis.LUAResponse;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.RedisListener;
import com.weldenor.aladdincore.redis.message.RedisConnectedMessage;
import com.weldenor.aladdincore.redis.message.RedisControlMessage;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisMessage;
import com.weldenor.aladdincore.redis.message.RedisMessageParser;
import com.weldenor.aladdincore.redis.message.RedisRemoteMessage;
import com.weldenor.aladdincore.redis.message.RedisSetMessage;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.commoninterface.models.MyAsyncTask;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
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
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds one gateway address and port plus an optional query suffix; the constructor is private, so
 * instances come only from init and initRemoteConnection, which store them on the application.
 */
public class RedisConnection implements Serializable, RedisInterface {

    private static final String TAG = "RedisConnection";
	private static final int WEBDIS_HOST = 1;
    /**
     * Used only by getWebdisURL; the URLs actually requested use the port passed to the
     * constructor.
     */
    private static final int WEBDIS_PORT = 7379;
    public static final String DEVICE_STATE_PLAYING = "device:%s:state:nowplaying";
    public static final String LOCALHOST_URL = "http://localhost";
    /**
     * 50 * 1024 = 51,200 chars for each of the reader's two buffers, which caps how much stream
     * text can pile up before a packet completes.
     */
    private static final int BUFFER_SIZE = 50 * 1024;

    /**
     * Set true by the reader once the subscription stream opens, and false whenever it drops or
     * disconnect is called.
     */
    private boolean isConnected;

    /**
     * Path from the set_url resource, placed between the base URL and the slash-joined arguments
     * in setFields.
     */
    private String setUrl;

    /**
     * Empty for local connections and a service/transport query for remote ones;
     * isRemoteConnection tests it.
     */
    private String remoteAdditionalUrl = "";
	private AladdinApplication app;

    /**
     * Host and port given to init or initRemoteConnection; getMobileWebdisUrl joins them into the
     * base URL the reader uses.
     */
    private String webdis_address;
    private String webdis_port;
    /**
     * Receives script results; connect refuses to start without it, and each ScriptExecutor
     * captures the value current when executeScript runs.
     */
    private RedisListener listener;
    /**
     * These URLs are built by the reader's loop from webdisURL, a resource pattern and the suffix;
     * they are null until the first attempt that finds a local IPv4 address.
     */
    private String psubscribeURL;
    private String webdisURL;
    private String publishCommandURL;
    private String publishSceneURL;
    private String setValueURL;
    /**
     * Loaded from the scene-publish resource, so it feeds publishSceneURL, not publishCommandURL.
     */
    private String commandPattern;
    private String psubscribePattern;
    private String setPattern;
    /**
     * The single live reader; null when not connected, which lets connect start a new one and
     * keeps it from starting a second.
     */
    private BackgroundReader runnableReader;
    /**
     * Single-thread executor: a reader started after disconnect is queued and begins only once the
     * previous reader's run has returned.
     */
    private Executor threadExecutor;

    /**
     * Only reads resources and stores settings; no network work happens until connect.
     */
    private RedisConnection(AladdinApplication app, String webdisURL, String webdisPort, String remoteAdditionalUrl) {
		this.app = app;

		this.threadExecutor = Executors.newSingleThreadExecutor();
        this.psubscribePattern = app.getString(R.string.subscribe_mob_url);
		this.publishPattern = app.getString(R.string.publish_command_url);
		this.commandPattern = app.getString(R.string.publish_scene_url);
		this.setPattern = app.getString(R.string.set_value_url);
		this.getPattern = app.getString(R.string.get_value_url);
		this.setUrl = app.getString(R.string.set_url);

        this.webdis_address = webdisURL;
        this.webdis_port = webdisPort;
        this.remoteAdditionalUrl = remoteAdditionalUrl;
    }

    public static String getWebdisURL() {
        String localIP = getLocalIpAddress();
        if (localIP == null) {
            return null;
        }
        // The split pattern is a regex, so the dot is escaped; an address that passed the IPv4
        // check always yields four parts.
        String[] splitted = localIP.split("\\.");

        // Webdis runs on the host with the last octet set to WEBDIS_HOST in the local subnet
        splitted[3] = Integer.toString(WEBDIS_HOST);
        String ip = splitted[0] + "." + splitted[1] + "." +
                splitted[2] + "." + splitted[3];

        return "http://" + ip + ":" + WEBDIS_PORT;
    }

	/**
	 * Walks every interface and its addresses in enumeration order and returns the first
	 * non-loopback IPv4 text form; IPv6 addresses are skipped. A SocketException is printed and
	 * treated as no address.
	 */
	private static String getLocalIpAddress() {
        try  {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return null;
    }

	public static void init(AladdinApplication app,String host,String port) {
        // A new local connection is made when none is stored or when the NAS flag is set,
        // replacing the stored one in that case; otherwise the call does nothing.
        if(app.getRedis() == null || app.getNasConnected()) {
            app.setLocalConnection(true);
            RedisConnection redisConnection = new RedisConnection(app,host,port,"");
			app.setRedisConnection(redisConnection);
        }
	}

	/**
	 * Acts only when no connection is stored. The target is localhost on the port reported by the
	 * remote NAS controller, and every request URL carries the service/transport query suffix.
	 */
	public static void initRemoteConnection(AladdinApplication app) {
        if(app.getRedis() == null) {
            int port = app.getAladdinController().getRemoteNASController().getDevicePort();
            app.setLocalConnection(false);
            RedisConnection redisConnection = new RedisConnection(app,"localhost",String.valueOf(port),
                    "?service=webdis&transport=stream");
            app.setRedisConnection(redisConnection);
            app.setNasConnected(true);
        }
	}

    /**
     * True only for connections made by initRemoteConnection, since init always passes an empty
     * suffix.
     */
    public boolean isRemoteConnection() {
        return !BaseTextUtils.isBlank(remoteAdditionalUrl);
    }

    public String getMobileWebdisUrl() {
        return "http://" + webdis_address + ":" + webdis_port;
    }

    @Override
    public void setListener(RedisListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void connect() {
        // Throws NullPointerException and leaves isConnected false when setListener was not called
        // first; a second call while a reader exists does nothing.
        if(listener == null) {
            isConnected = false;
            throw new NullPointerException("RedisListener cannot be null. Set it using the setListener method.");
        }

        if(runnableReader == null) {
            // The handler is created on the calling thread, so that thread needs a Looper, and
            // parsed messages are dispatched on it.
            runnableReader = new BackgroundReader(new RedisMessageHandler());
            threadExecutor.execute(runnableReader);
        }
    }

    @Override
    public void disconnect() {
        // Must follow connect, since runnableReader is dereferenced. This only flags the reader;
        // its thread exits once its current read or retry sleep ends, then unregisters from the
        // bus, while clearing the field lets a later connect start a fresh reader.
        runnableReader.stop();
        runnableReader = null;
        isConnected = false;
    }

    @Override
    public void executeScript(String script) {
        // The script is POSTed as the body to the base URL plus suffix; calls made before the
        // reader sets webdisURL, or with a null script, are dropped without notifying the
        // listener.
        if(webdisURL != null && script != null) {
            new ScriptExecutor(listener).executeTask(script,webdisURL);
        }
    }

    @Override
    public void sendCommand(String address,String params) {
        // publishCommandURL is null until the reader has built it, so calls made before that are
        // dropped quietly, as scripts are.
        if (publishCommandURL == null) {
            return;
        }
        String url = String.format(publishCommandURL, address);
        new CommandSender(address).executeTask(url, params);
    }

    @Override
    public void addDevice(NewDevice newDevice, String params) {
        // Publishes params on a channel named from the new device, e.g. domain d and address 5
        // give /PUBLISH/newdevice:d:5:add; the outcome arrives as COMMAND_EXECUTED tagged with the
        // device ID.
        String url = webdisURL + "/PUBLISH/newdevice:" +newDevice.getDomain()+":"+newDevice.getAddress()+":add" + remoteAdditionalUrl;
        new CommandSender(newDevice.getID()).executeTask(url, params);
    }

    public void getDeviceAppsEvents(String deviceId, String params) {
        // The reply's GET field is sent on the bus under event id 506 by SimpleGetter, or an empty
        // bundle on failure; the other getters below work the same way with their own ids.
        String url = webdisURL + "/GET/device:" + deviceId + ":app:" + params + ":values" + remoteAdditionalUrl;
        new SimpleGetter().executeTask(url, "506");
    }

    public void getDeviceParameters(String deviceId) {
        String url = webdisURL + "/GET/device:" + deviceId + ":driver:params" + remoteAdditionalUrl;
        new SimpleGetter().executeTask(url, "507");
    }

    public void getDeviceParamsValues(String deviceId) {
        String url = webdisURL + "/GET/device:" + deviceId + ":driver:paramvalues" + remoteAdditionalUrl;
        new SimpleGetter().executeTask(url, "508");
    }

    public void addGateway(String domain,String address,String params) {
        // Same publish as addDevice but with an explicit domain and address, and the result is
        // tagged with sender ID "0".
        String url = webdisURL + "/PUBLISH/newdevice:" +domain+":"+address+":add" + remoteAdditionalUrl;
        new CommandSender("0").executeTask(url, params);
    }
    
    public void deleteDevice(Device device,String params) {
    	// The catch covers failures while building the URL or starting the task; request failures
    	// are reported by CommandSender instead.
    	try {
			String url = webdisURL + "/PUBLISH/device:" + device.getID() + ":delete" + remoteAdditionalUrl;
			new CommandSender(device.getID()).executeTask(url, params);
    	} catch (Exception e) {
			e.printStackTrace();	
    	}
    }

     public void testDevice(Device device,String params) {
    	try {
			// The channel does not depend on the device; its ID only tags the COMMAND_EXECUTED
			// result.
			String url = webdisURL + "/PUBLISH/newdevice:test" + remoteAdditionalUrl;
			new CommandSender(device.getID()).executeTask(url, params);
    	} catch (Exception e) {
			e.printStackTrace();	
    	}
    }
    
    public void deleteScene(Scene scene,String params) {
    	// Issues three separate DEL scripts for the scene's name, icon and commands keys; each is
    	// its own POST, so one can fail while others succeed, and each result reaches the listener
    	// separately.
    	try {
			String url = "DEL/scene:" + scene.getID() + ":name/" + remoteAdditionalUrl;
			executeScript(url);
			url = "DEL/scene:" + scene.getID() + ":icon/";
			executeScript(url);
			url = "DEL/scene:" + scene.getID() + ":commands/";
			executeScript(url);
    	} catch (Exception e) {
			e.printStackTrace();	
    	}
    }

    public void getSchedule(){
        String url = webdisURL + "/GET/schedule" + remoteAdditionalUrl;
        // The reply is sent under event id 110.
        new SimpleGetter().executeTask(url, "110");
    }

    public void getNetworkId(){
        String url = webdisURL + "/GET/LAN:networkid" + remoteAdditionalUrl;
        new SimpleGetter().executeTask(url, "503");
    }

    public void getDeviceEventsAndRules(String params) {
        // The URL already has a ?type query, so the suffix's leading '?' becomes '&'; e.g.
        // "?service=webdis&transport=stream" turns into "&service=webdis&transport=stream". An
        // empty suffix adds nothing.
        String extraParams = !remoteAdditionalUrl.equals("") ? "&" + remoteAdditionalUrl.substring(1) : "";
        String url = webdisURL + "/GET/driver:" + params + ":events?" + "type=application/json" + extraParams;
        // Event id 112 makes SimpleGetter parse the reply as a JSON array rather than an object.
        new SimpleGetter().executeTask(url, "112");
    }

    public void getDeviceEventsAttrValues(String deviceId) {
        String url = webdisURL + "/GET/device:" + deviceId + ":driver:events:attrvalues" + remoteAdditionalUrl;
        new SimpleGetter().executeTask(url, "601");
    }

    public void getDeviceApps(String params) {
        // The get_device_apps_lua resource is a format string filled with params, and the result
        // runs as a script, so its results reach the listener.
        String queryWithParameter = app.getString(R.string.get_device_apps_lua, params);
        executeScript(queryWithParameter);
    }
        
    public void getDeviceHistory(String deviceId, String cmd, String parameters, String startDate, String aggregate) {
        JSONObject command = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            // startDate must be a decimal integer string; a NumberFormatException is not caught
            // here and reaches the caller, while a JSONException only prints and the partly built
            // command is still sent.
            int time = Integer.parseInt(startDate);
            params.put("deviceid", (String.format("%s", deviceId)));
            params.put("datatype", cmd);
            params.put("requestid", parameters);
            params.put("startdate", time);
            params.put("aggregate", aggregate);
            command.put("name", "gethistory");
            command.put("args", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The PUT body is {"name":"gethistory","args":{deviceid, datatype, requestid, startdate,
        // aggregate}}, published to gateway:command and tagged with the device ID.
        CommandSender getHistoryCommand = new CommandSender(deviceId);
        getHistoryCommand.executeTask(webdisURL+"/PUBLISH/gateway:command"+ remoteAdditionalUrl, command.toString());
    }  


    public void setSchedule(String params) {
        // params becomes the value segment of a SET script path, e.g. SET/schedule/{...}.
        executeScript(String.format("SET/schedule/%s",params));
    }

    @Override
    public void setField(String key, String value) {
        // Dropped until the reader has built setValueURL. The pattern is filled with key then
        // value, and the GET is fire-and-forget, with failures only logged.
        if (setValueURL == null) {
            return;
        }
        String url = String.format(setValueURL, key, value);
        new ValueSetter().executeTask(url);
    }

    public void setFields(String... keysAndValues) {
        // Every argument is prefixed with a slash, so keys and values alternate, e.g.
        // ("a","1","b","2") appends /a/1/b/2 after setUrl; with no arguments only setUrl and the
        // suffix remain.
        String slash = "";
        for (String keyOrValue : keysAndValues) slash += "/" + keyOrValue;

        String url = webdisURL + setUrl + slash + remoteAdditionalUrl;

        new ValueSetter().executeTask(url);
    }

//////////////////// UNIMPLEMENTED ALADDIN REDIS INTERFACE ///////////////////////

    @Override
    public void getField(String key) {
    }

    @Override
    public void getField(String key,RedisListener listener) {
    }

    @Override
    public void executeScript(String script, RedisListener listener) {
    }

	/**
	 * Built by the reader alongside the other URLs.
	 */
	private String getValueURL;
	private String publishHistoryURL = "";
	/**
	 * Field initializers run before the constructor body, so the constructor's resource value
	 * replaces this empty default.
	 */
	private String getPattern = "";
	private String publishPattern;
	
	@Override
	 public void activateScene(String id) {    	
	     JSONObject jsonObject = new JSONObject();
	     JSONObject jsonArgs = new JSONObject();
	     try
	     {
	     	jsonObject.put("name", "activate");
	     	jsonArgs.put("scene_id", id);
		     jsonObject.put("args", jsonArgs);  
		     CommandSender commandSender = new CommandSender(id);
		     commandSender.executeTask(publishSceneURL, jsonObject.toString());
	     }
	     catch (JSONException e)
	     {
	 	    e.printStackTrace();
	     }
	 }

    public void changeApplicationState(String key,String app) {
        // Writes through a SET script with the arguments in the path, e.g. key 7 and app music
        // give SET/device:7:app/music.
        String request = String.format("SET/device:%s:app/%s",key,app);
        executeScript(request);
    }

    public void setApplicationVaues(String key,String app,String params) {
        // Like changeApplicationState, every argument goes into the path, e.g.
        // SET/device:7:app:music:values/{params}.
        String request = String.format("SET/device:%s:app:%s:values/%s",key,app,params);
        executeScript(request);
    }

    public void setDeviceParamsVaues(String key,String params) {
        String request = String.format("SET/device:%s:driver:paramvalues/%s",key,params);
        executeScript(request);
    }

	@Override
	public void runApp(String deviceId, String appId) {
	}
	@Override
	public void stopApps(String deviceId) {
	}
    /**
     * Runs one script over HTTP and turns the reply into LUAResponse entries for the listener; its
     * arguments are (script, baseURL).
     */
    private class ScriptExecutor extends MyAsyncTask<String,Void,List<LUAResponse>> {

        private Exception exception;
        private RedisListener listener;
        private String script;

        private ScriptExecutor(RedisListener listener) {
            this.listener = listener;
        }

        /**
         * url[0] is the script body and url[1] the base URL; the suffix is added here, so callers
         * pass the bare base.
         */
        protected List<LUAResponse> doInBackground(String... url) {
            String jsonString = null;

            List<LUAResponse> list = null;
            try {
                HttpClient client = HttpClientFactory.getDefaultHttpClient();

                HttpPost post = new HttpPost(url[1] + remoteAdditionalUrl);

                StringEntity urlEntity = new StringEntity(url[0]);
                post.setEntity(urlEntity);
                script = url[0];

                HttpResponse eval = client.execute(post);

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(eval.getEntity().getContent(), "UTF-8"));

                // Only the first line of the reply is parsed, so it must hold the whole JSON
                // object.
                jsonString = reader.readLine();
                JSONTokener tokenizer = new JSONTokener(jsonString);
                JSONObject jsonObj = new JSONObject(tokenizer);
                
                list = new ArrayList<LUAResponse>();
                JSONArray evalArray = jsonObj.optJSONArray("EVAL");
                if (evalArray != null) {
                    // each entry has the form "<namespace>=<value>"
                	for (int i = 0; i < evalArray.length(); i++) {
                		String object = evalArray.getString(i);
                        String[] split = object.split("=");
                        // The key is split on ':' and its second segment becomes the id; e.g.
                        // "device:12:state=on" gives id "12", namespace [device,12,state] and
                        // value "on". Entries without '=' are skipped, a value keeps only the text
                        // before its next '=', and an entry with '=' but no ':' throws, turning
                        // the whole result into an error.
                        String[] devSplit = split[0].split(":");
                        if(split.length >= 2) {
                        	LUAResponse response = new LUAResponse();
                            response.id = devSplit[1];
                            response.namespace = devSplit;
                            response.value = split[1];
                        	list.add(response);
                        }
                	}            	
                } 
                else {
                	// Without an EVAL array the reply is read as a GET result: one entry whose
                	// value is the GET field, or null when that field is absent.
                	LUAResponse response = new LUAResponse();
                    response.value = jsonObj.optString("GET", null);
                    list.add(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a non-JSON reply, discards partial results: the list
                // becomes null and the exception is kept for onPostExecute.
                exception = e;
                list = null;
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<LUAResponse> list) {
            // On failure list is null and scriptError is called with the exception.
            if (listener != null) {
                if (exception != null) {
                    listener.scriptError(exception, script);
                } else {
                    listener.scriptExecuted(list, script);
                }
            }
        }
    }

    /**
     * Fetches one key by GET and sends it on the bus under the id given as the second argument;
     * subscribers get the event on success and failure alike, with EXTRA_BUNDLED_MESSAGE present
     * only when the reply parsed.
     */
    private class SimpleGetter extends MyAsyncTask<String,Void,String> {

        private Exception exception;
        int eventId;

        protected String doInBackground(String... url) {
            // The id string must be numeric; it is parsed before the request, so onPostExecute
            // knows where to send even on failure.
            eventId = Integer.parseInt(url[1]);
            HttpClient client = HttpClientFactory.getDefaultHttpClient();

            try {
                HttpGet get = new HttpGet(url[0]);
                HttpResponse eval = client.execute(get);

                // A non-200 status returns null without setting exception, which onPostExecute
                // handles like a failure.
                if(eval != null && eval.getStatusLine().getStatusCode() == 200) {

                    return EntityUtils.toString(eval.getEntity());
                }
            } catch (Exception e) {
                exception = e;
                CrashlyticsLog.w(TAG, "Exception: " + exception.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            Bundle b = new Bundle();
            if (string != null && exception == null) {
                try {
                    JSONTokener tokenizer = new JSONTokener(string);
                    // 112 is the one id whose reply is read as a bare JSON array; every other
                    // reply is an object whose GET field holds the value as a string.
                    if (eventId != 112) {
                        JSONObject response = new JSONObject(tokenizer);
                        String jsonString = response.optString("GET", null);
                        b.putString("EXTRA_BUNDLED_MESSAGE", jsonString);
                    } else {
                        JSONArray response = new JSONArray(tokenizer);
                        String jsonString = response.toString();
                        b.putString("EXTRA_BUNDLED_MESSAGE", jsonString);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            AladdinEventBus.send(eventId, b);
        }
    }

    /**
     * Runs on the executor thread. It repeatedly builds the URLs, opens a streaming subscribe
     * request, splits the stream into JSON packets and hands each to the handler, then closes the
     * stream and retries after RETRY_DELAY until stopped. It also listens for network events on
     * the bus.
     */
    private class BackgroundReader implements Runnable, EventListener,Serializable {

        private BufferedReader reader;
        private URL url;
        private HttpURLConnection connection;
        private Handler handler;
        private boolean stop;
        /**
         * packetBuffer accumulates chunks until one ends with '}'; characters counts how much of
         * it is filled.
         */
        private char[] packetBuffer;
        private char[] chunkBuffer;
        private int characters;
        /**
         * Keeps the inner read loop going; cleared on failure, on end of stream or by a
         * network-disconnected event.
         */
        private boolean poll;

        /**
         * Bus registration handle, released when run ends.
         */
        private int registeredID;

        /**
         * Milliseconds to wait between a dropped connection and the next attempt.
         */
        private static final long RETRY_DELAY = 3000;

        public BackgroundReader(Handler l) {
            handler = l;
            packetBuffer = new char[BUFFER_SIZE];
            chunkBuffer = new char[BUFFER_SIZE];
            // Registration happens at construction, before run starts, so network events can
            // change poll at any time.
            registeredID = AladdinEventBus.register(this);
        }

        public void stop() {
            CrashlyticsLog.d(TAG, "BackgroundReader stopped");
            stop = true;
        }

        @Override
        public void run() {
            while (!stop) {
                // Both values are null exactly when no non-loopback IPv4 address exists; then no
                // request is tried and the loop only waits RETRY_DELAY. The derived subnet URL is
                // replaced below by the configured one.
                webdisURL = RedisConnection.getWebdisURL();
                String address = getLocalIpAddress();
                try {
                    if (webdisURL != null && address != null) {
                        webdisURL = getMobileWebdisUrl();
                        // All URLs are rebuilt on every attempt and stay set even if opening the
                        // stream then fails, so one-off requests can still be sent.
                        psubscribeURL = webdisURL + psubscribePattern + remoteAdditionalUrl;
                        publishCommandURL = webdisURL +	publishPattern + remoteAdditionalUrl;
                        publishSceneURL = webdisURL + commandPattern + remoteAdditionalUrl;
                        setValueURL = webdisURL + setPattern + remoteAdditionalUrl;
                        publishHistoryURL = webdisURL + "/PUBLISH/gateway:command"+ remoteAdditionalUrl;
                        getValueURL=webdisURL+getPattern + remoteAdditionalUrl;

                        CrashlyticsLog.d(TAG,"webdisURL " + webdisURL + ", psubscribePattern " + psubscribePattern + ", remoteAdditionalUrl " + remoteAdditionalUrl);

                        url = new URL(psubscribeURL);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setRequestProperty("Cookie", "CUSTOM_KEEPALIVE_TIMEOUT=4294967295");

                        // getInputStream performs the request and blocks until the response
                        // starts; a failure lands in the catch below.
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        poll = true;

                        isConnected = true;
                    } else {
                        poll = false;
                    }
                }
                catch(Exception e) {
                    CrashlyticsLog.e(TAG,"Connection failed, retrying in 3 sec, exception: " + e.getMessage() + ", webdisUrl " + webdisURL + " localIpAddress " + address);
                    poll = false;
                }


                while (!stop && poll) {
                    try {
                        // Blocks until data arrives; a single read returns at most BUFFER_SIZE
                        // chars.
                        int charactersReadFromChunk = reader.read(chunkBuffer);
                        if (charactersReadFromChunk != -1) {
                            String newStr = new String(chunkBuffer, 0, charactersReadFromChunk);
                    // Chunks are appended at offset characters; if more than BUFFER_SIZE chars
                    // pile up without a chunk ending in '}', the copy throws and the connection is
                    // dropped and reopened with an empty buffer.
                    System.arraycopy(chunkBuffer, 0, packetBuffer, characters, charactersReadFromChunk);
                    characters += charactersReadFromChunk;
                    // a chunk ending with '}' completes the buffered JSON packet
                    if (newStr.endsWith("}")) {
                        String str = new String(packetBuffer, 0, characters);
                        // If a chunk ends in a nested '}' before the packet is complete, parsing
                        // throws and the connection is reset.
                        JSONTokener tokenizer = new JSONTokener(str);
                        // A read can hold several packets back to back ({..}{..}): each one is sent.
                        while (tokenizer.nextClean() == '{') {
                        tokenizer.back();
                        // JSONObject consumes exactly one object, leaving the tokenizer at the
                        // next packet; the loop ends when nextClean finds anything but '{',
                        // including the end of input.
                        JSONObject json = new JSONObject(tokenizer);
                        // Message.obtain takes a pooled message; the JSON travels in obj to the
                        // handler's thread.
                        android.os.Message m = android.os.Message.obtain();
                        m.obj = json;
                        handler.sendMessage(m);
                        }
                        // Reset after a full packet; the buffer is also cleared before each
                        // reconnect.
                        characters = 0;
                    }
                        }
                        else {
                        CrashlyticsLog.d(TAG,"No characters read, reconnecting.");
                        // End of stream drops only this connection; the outer loop reconnects
                        // after the delay.
                        poll = false;
                    }
                    } catch (Exception e) {
                        CrashlyticsLog.d(TAG,"Reader connection interrupted.");
                        poll = false;
                    }
                }

                // Cleanup runs after every attempt, so partial packet data is never carried into a
                // new connection.
                isConnected = false;
                characters = 0;
                try {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }

                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }

                    // Skips the wait once stopped, so run reaches the unregister step promptly.
                    if (!stop) Thread.sleep(RETRY_DELAY);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    CrashlyticsLog.w(TAG, "BackgroundReader thread interrupted");
                }
            }

            // Reached only after stop, so the reader stays registered across reconnects.
            AladdinEventBus.unregister(registeredID);
        }

        @Override
        public void onEvent(int id, Bundle b, boolean foreground) {
            // NETWORK_DISCONNECTED ends the read loop after its pending read returns;
            // NETWORK_CONNECTED only matters while a stream is open, since each attempt sets poll
            // itself.
            switch (id) {
                case EventConstants.NETWORK_CONNECTED:
                    poll = true;
                    break;
                case EventConstants.NETWORK_DISCONNECTED:
                    poll = false;
                    break;
            }
        }
    }

    /**
     * Sends one GET and ignores the response; failures are only logged, so callers of setField and
     * setFields get no result.
     */
    private static class ValueSetter extends MyAsyncTask<String,Void,Void> {

        @Override
        protected Void doInBackground(String... url) {
            HttpClient client = HttpClientFactory.getDefaultHttpClient();

            try {
                HttpGet get = new HttpGet(url[0]);
                client.execute(get);
            } catch (Exception e) {
                CrashlyticsLog.w(TAG, "Set value failed " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Runs on the looper of the thread that called connect. It parses each packet into a typed
     * message and sends it under EXTRA_BUNDLED_MESSAGE with the event id matching its class; any
     * other type, or a null parse result, sends nothing.
     */
    private static class RedisMessageHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message m) {
            if (m.obj != null) {
                JSONObject msg = (JSONObject) m.obj;
                RedisMessage rdm = RedisMessageParser.parseMessageFromJSON(msg);

                Bundle b = new Bundle();
                b.putSerializable("EXTRA_BUNDLED_MESSAGE", rdm);

                if (rdm instanceof RedisConnectedMessage) {
                    AladdinEventBus.send(EventConstants.MESSAGE_CONNECTED, b);
                } else if (rdm instanceof RedisSubscribeMessage) {
                    AladdinEventBus.send(EventConstants.MESSAGE_SUBSCRIBE, b);
                } else if (rdm instanceof RedisSetMessage) {
                    AladdinEventBus.send(EventConstants.MESSAGE_SET_MESSAGE, b);
                } else if (rdm instanceof RedisDeleteMessage) {
                    AladdinEventBus.send(EventConstants.MESSAGE_DEL_MESSAGE, b);
                } else if (rdm instanceof RedisRemoteMessage) {
                    AladdinEventBus.send(EventConstants.MESSAGE_REMOTE, b);
                } else if (rdm instanceof RedisControlMessage) {
                    AladdinEventBus.send(EventConstants.MESSAGE_CONTROL, b);
                }
            }
        }
    }

    /**
     * PUTs a UTF-8 body and always sends COMMAND_EXECUTED with the sender ID, so callers match
     * results by ID.
     */
    private static class CommandSender extends MyAsyncTask<String, Void, HttpResponse> {

        private Exception exception;
        private String senderID;

        private CommandSender(String id) {
            senderID = id;
        }

        protected HttpResponse doInBackground(String... url) {

            HttpClient client = HttpClientFactory.getDefaultHttpClient();
            HttpResponse eval = null;
            try {
                HttpPut put = new HttpPut(url[0]);
                StringEntity se = new StringEntity(url[1], HTTP.UTF_8);
                put.setEntity(se);

                eval = client.execute(put);

            } catch (Exception e) {
                // Any error from building or sending the request is reported as a failure.
                exception = e;
            }
            return eval;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            Bundle b = new Bundle();
            b.putString("EXTRA_COMMAND_SENDER", senderID);

            // Success needs a response, no exception and status 200; anything else, including
            // other 2xx codes, is reported as -1 with no result text.
            if (response != null && exception == null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                b.putInt("EXTRA_COMMAND_STATUS", response.getStatusLine().getStatusCode());
                try {
                    // If reading the body fails, the event still goes out with status 200 but
                    // without EXTRA_COMMAND_RESULT.
                    String responseMsg = EntityUtils.toString(response.getEntity());
                    b.putString("EXTRA_COMMAND_RESULT", responseMsg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                b.putInt("EXTRA_COMMAND_STATUS", -1);
            }

            CrashlyticsLog.d(TAG,"Bundle: " + b);

            AladdinEventBus.send(EventConstants.COMMAND_EXECUTED, b);
        }
    }
}
