/*
 * Holds the app-wide smart-home state that the screens read: devices, scenes, schedules, cameras
 * and the tiles built from them. Data comes from a Redis connection. Its messages reach onEvent
 * and its script results reach scriptExecuted; those results are parsed into devices and scenes,
 * stored, turned into tiles by TilesFactory and announced as bus events. Writes go out through the
 * redis* wrappers, and each one does nothing while no connection is set. Runnables posted on the
 * main handler poll for the network ID, internet access and camera recording status. Going to the
 * background stops them and tears down the connections, and coming back restarts them. Video,
 * rendering and NAS work is handed to the controllers reached through AladdinController, which
 * onCreate builds.
 */
package com.weldenor.aladdinmobile.application;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.widget.GridLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.securepreferences.SecurePreferences;
import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceCamera;
import com.weldenor.aladdincore.model.DeviceFactory;
import com.weldenor.aladdincore.model.DeviceGateway;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdincore.model.NewDevice;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.model.SceneFactory;
import com.weldenor.aladdincore.redis.LUAResponse;
import com.weldenor.aladdincore.redis.RedisListener;
import com.weldenor.aladdincore.redis.message.RedisConnectedMessage;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisSetMessage;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.DashboardActivity;
import com.weldenor.aladdinmobile.activity.InternetConnectionProblemActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.nas.BaseActivity;
import com.weldenor.aladdinmobile.appdata.AppDataManager;
import com.weldenor.aladdinmobile.controller.AladdinController;
import com.weldenor.aladdinmobile.controller.HomeMonitorController;
import com.weldenor.aladdinmobile.controller.RemoteNASPairController;
import com.weldenor.aladdinmobile.gcm.RegistrationIntentService;
import com.weldenor.aladdinmobile.http.HttpClient;
import com.weldenor.aladdinmobile.http.HttpFactory;
import com.weldenor.aladdinmobile.http.RedisConnection;
import com.weldenor.aladdinmobile.model.Application;
import com.weldenor.aladdinmobile.model.ApplicationTheme;
import com.weldenor.aladdinmobile.model.ApplicationsFactory;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.aladdinmobile.model.Event;
import com.weldenor.aladdinmobile.model.Scheduler;
import com.weldenor.aladdinmobile.model.SchedulerFactory;
import com.weldenor.aladdinmobile.service.MediaPlayerService;
import com.weldenor.aladdinmobile.tile.BasicDeviceTile;
import com.weldenor.aladdinmobile.tile.BasicTile;
import com.weldenor.aladdinmobile.tile.CameraTile;
import com.weldenor.aladdinmobile.tile.NewSceneTile;
import com.weldenor.aladdinmobile.tile.SceneTile;
import com.weldenor.aladdinmobile.tile.TileType;
import com.weldenor.aladdinmobile.tile.TilesFactory;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.commoninterface.application.BaseApplication;
import com.weldenor.commoninterface.http.InternetBoxResponseListener;
import com.weldenor.commoninterface.models.KillableRunnable;
import com.weldenor.commoninterface.models.MyAsyncTask;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;
import com.weldenor.commoninterface.utils.Log;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both callback paths end here: setRedisConnection registers this object as the connection's
 * listener, and onCreate registers it on the event bus.
 */
public class AladdinApplication extends BaseApplication implements RedisListener, EventListener {

    private static final String TAG = "AladdinApp";
    /**
     * Created in onCreate as a synchronized list and later refilled in place, so a reference
     * returned by getDevices keeps seeing new data. createCameraTiles swaps camera entries in it
     * for CommonCamera objects.
     */
    private List<Device> devices;
    /**
     * Null until the first device load and again after clearTiles. devicesLoaded swaps in a new
     * list object, so a list taken earlier from getDeviceTiles is not updated.
     */
    private List<Tile> deviceTiles;
    /**
     * Null means no connection. isRedisActive reports exactly this, and every redis* wrapper skips
     * its request in that case.
     */
    private RedisConnection redis;
    /**
     * A second tile set built for each device alongside deviceTiles. devicesLoaded replaces it,
     * but clearTiles leaves it in place.
     */
    private List<Tile> devicesCapabilityTiles;
    private AladdinController aladdinController;
    /**
     * Starts empty. createCameraTiles rebuilds it from the CommonCamera entries in devices, and
     * findCamera and the status poll look cameras up only here.
     */
    private List<CommonCamera> cameras = new ArrayList<>();
    private boolean isNasConnected;
    private List<Scene> scenes;
    /**
     * Null until scenesLoaded creates it. getSceneTiles hands out copies of it, and the delete
     * branch of onEvent removes tiles from it.
     */
    private List<Tile> sceneTiles;
    /**
     * While true, the next full device-list result is used to send add-gateway requests and is not
     * stored. The network-ID branch of onEvent sets it back to false.
     */
    private boolean addGateway;
    private Session session;
    private String registrationId;
    private boolean insideApp;
    /**
     * Filled from the result of the schedule script and null until that result arrives.
     * removeDeviceSchedules allows for the null case.
     */
    private List<Scheduler> schedules;
    private BasicTile selectedTile;
    /**
     * Keyed by tile ID in insertion order. With tiles A, B, A2 where A2 has A's ID, the map
     * iterates A's ID and then B's ID, and A's ID now maps to A2.
     */
    private HashMap<String, Tile> homeTiles;
    private List<String> userGatewayClients;
    private boolean isLocalConnection;
    private String networkId;
    private AppDataManager appDataManager;
    private List<Event> events;
    /**
     * The cookie store shared by every client made in getDefaultHttpClient. It is taken from the
     * first client, and access to it is guarded by mLock.
     */
    private CookieStore mCookie = null;
    private Object mLock = new Object();
    private List<String> discardedMacs;
    /**
     * Used as a set of device IDs: addDiscardDevice stores each ID as both key and value.
     * loadDiscardedDeviceTiles walks the keys.
     */
    private Map<String,String> discardedDevices;
    private Map<String, Application> applications;
    /**
     * Counts status polls that failed in a row. Any reply resets it to 0, and a communication
     * warning is logged once it passes 2.
     */
    private int cameraStatusQueryFailures;
    private boolean hasInternetConnection;
    private ApplicationTheme appTheme;
    private Device ruleDevice;

    public List<String> getDiscardedMacs() {
        return discardedMacs;
    }

    public void setDiscardedMacs(List<String> discardedMacs) {
        this.discardedMacs = discardedMacs;
    }

    public Map<String, Application> getApplications() {
        return applications;
    }

    public void setApplications(Map<String, Application> applications) {
        this.applications = applications;
    }

    public ApplicationTheme getAppTheme() {
        return appTheme;
    }

    public void setAppTheme(ApplicationTheme appTheme) {
        this.appTheme = appTheme;
    }

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the application,
     * which is the main thread. All three polling runnables repost themselves here.
     */
    private Handler handler = new Handler();
    private CameraStatusUpdater cameraStatusUpdater = new CameraStatusUpdater();
    private InternetAccessStatusUpdater internetAccessStatusUpdater = new InternetAccessStatusUpdater();

    public HttpClient getHttpClient() {
        return HttpClient.getInstance(this);
    }

    /**
     * Chooses the remote UDP packet when remote is true. reconnect passes true whenever a network
     * ID is known.
     */
    public void startUdpConnection(boolean remote) {
        HttpClient httpClient = getHttpClient();
        if (remote) {
            httpClient.sendUdpPacketRemote();
        } else {
            httpClient.sendUdpPacket();
        }
    }

    /**
     * Asks Redis for the network ID and reposts itself 3000 ms later, so it runs until it is
     * killed. The GET_NETWORK_ID branch of onEvent kills it once a usable ID arrives. While redis
     * is null the request is skipped but the polling goes on.
     */
    private KillableRunnable getNetworkIdTask = new KillableRunnable() {
        @Override
        protected void doWork() {
            redisGetNetworkId();
            handler.postDelayed(this, 3000);
        }
    };

    public Device getRuleDevice() {
        return ruleDevice;
    }

    public void setRuleDevice(Device ruleDevice) {
        this.ruleDevice = ruleDevice;
    }

    public Map<String, String> getDiscardedDevices() {
        return discardedDevices;
    }

    public void setDiscardedDevices(Map<String, String> discardedDevices) {
        this.discardedDevices = discardedDevices;
    }

    /**
     * Creates the map on first use. Adding the same MAC twice still leaves one entry.
     */
    public void addDiscardDevice(String mac) {
        if (discardedDevices == null) {
            discardedDevices = new HashMap<String,String>();
        }
        discardedDevices.put(mac, mac);
    }

    public boolean hasInternetConnection() {
        return hasInternetConnection;
    }

    public void setHasInternetConnection(boolean hasInternetConnection) {
        this.hasInternetConnection = hasInternetConnection;
    }

    public void getDiscardedDevicesFromPrefs() {

    }

    /**
     * Removes the device's schedules first and then its scene commands. Both steps send their
     * changes to the gateway through Redis.
     */
    public void removeDeletedDeviceActions(String ID){
        removeDeviceSchedules(ID);
        removeDeviceScenes(ID);
    }

    private void removeDeviceSchedules(String ID){
        // No list yet (none loaded, or the gateway has none): nothing to remove.
        Iterator<Scheduler> iterator = schedules != null ? schedules.iterator() : Collections.<Scheduler>emptyIterator();
        boolean removed = false;
        while(iterator.hasNext()){
            Scheduler scheduler = iterator.next();
            // A schedule is dropped only when it points at this ID and its command's target kind
            // is "device". A schedule with another target kind is kept even if its target ID is
            // the same.
            if(scheduler.isSameTarget(ID) && scheduler.getCommand().getTarget().equals("device")){
                iterator.remove();
                // Removal goes through the iterator so the loop survives the change.
                removed = true;
            }
        }
        // The remaining list is written back once: writes sent one per removal run side by side
        // and could land in any order.
        if (removed) {
            redisSetSchedule(SchedulerFactory.schedulersToString(schedules));
        }
    }

    /**
     * Rebuilds each scene's command list without the commands aimed at the deleted device, and
     * sends the result to the gateway. The local Scene objects are not changed here.
     */
    private void removeDeviceScenes(String ID){
        Iterator<Scene> iterator = scenes.iterator();
        while(iterator.hasNext()){
            Scene scene = iterator.next();
            boolean flag = false;
            JSONArray array = new JSONArray();
            try {
                // getCommands is parsed as a JSON array string. Each kept entry is rebuilt through
                // Command and written back with toJSONObject, so kept commands go out in Command's
                // own JSON form.
                JSONArray j = new JSONArray(scene.getCommands());
                for(int i = 0; i < j.length(); i ++) {
                    Command command = new Command(j.getJSONObject(i), this);
                    if(!command.getTargetId().equals(ID)) {
                        array.put(command.toJSONObject());
                    } else {
                        flag = true;
                    }
                }

                // Only scenes that held a command for the device are touched. A scene with three
                // commands, one of them for the device, is updated with the other two. A scene
                // whose only command was for the device is deleted.
                if(flag && array != null) {
                    if(array.length() > 0) { //update
                        // Sends the compact JSON text of the remaining array in a SET script
                        // addressed to that scene's commands key.
                        redisExecuteScript(String.format("SET/scene:%s:commands/%s", scene.getID(), array));
                    } else { //delete
                        // The delete payload carries the scene ID and the session ID. getSessionId
                        // gives an empty string when there is no session.
                        JSONObject json = new JSONObject();
                        json.put("id", scene.getID());
                        json.put("sessionid", getSessionId());
                        redisDeleteScene(scene, json.toString());
                    }
                }
            } catch (JSONException e) {
                // A parse failure skips only the rest of this scene; the loop goes on with the
                // next one.
                e.printStackTrace();
            }
        }
    }

    public void onCreate() {
        super.onCreate();

        // Debug logging is set up first so that the following steps can log. The bus is registered
        // before anything can send events to it.
        initializeTestMode();
        AladdinEventBus.init();
        AladdinEventBus.register(this);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Each single add, remove or clear runs under the list's own lock, because Redis callbacks
        // and the UI both change these lists.
        devices = Collections.synchronizedList(new ArrayList<Device>());
        scenes = Collections.synchronizedList(new ArrayList<Scene>());
        // Must come before setNetworkId, which reads the remember-me flag from appDataManager.
        appDataManager = new AppDataManager(new SecurePreferences(this));
        // Restores the network ID saved at an earlier login, so reconnect can pick the remote UDP
        // path.
        setNetworkId(appDataManager.getNetworkId());
        try {
            aladdinController = new AladdinController(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only onTrimMemory acts. TRIM_MEMORY_UI_HIDDEN and the background and complete levels
        // above it all count as moving to the background. The RUNNING_* levels are lower, so they
        // are ignored.
        registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void onLowMemory() {

            }

            @Override
            public void onTrimMemory(int level) {
                Log.d(TAG, "onTrimMemory: " + level);
                if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    // application is in background
                    onApplicationMovedToBackground();
                }
            }
        });

        // Internet-access polling starts at launch and keeps running until the app goes to the
        // background.
        startCheckInternetAccessUpdater();
    }

    private void initializeTestMode() {
        if (isDebug()) {
            try {
                // Flags come from string resources through Boolean.parseBoolean, so anything other
                // than "true" in any letter case turns the feature off.
                boolean crashlyticsEnabled = Boolean.parseBoolean(getString(R.string.CrashlyticsEnabled));
                if (crashlyticsEnabled){
                    Fabric.with(this, new Crashlytics());
                    CrashlyticsLog.enable();
                }

                Log.enable(this);

                boolean saveLogsToFile = Boolean.parseBoolean(getString(R.string.SaveLogsToFile));
                if (saveLogsToFile && BaseUtils.checkSDCard()) {

                    // getExternalFilesDir returns null when external storage is not available, and
                    // then no log file is opened.
                    File dir = getExternalFilesDir(null);
                    if (dir != null) {
                        String logFilePath = dir.getPath() + "/QBee.log";
                        Log.open(logFilePath);
                    }
                }
            } catch (Exception e) {
                // Any failure in debug setup is only logged. The steps after the failing one are
                // skipped.
                Log.d(TAG, "saveLogcatOutput exception: " + e.getMessage());
            }
        }
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from the secondary dex files can
        // load by the time onCreate uses them.
        MultiDex.install(this);
    }
    /**
     * Stops tasks and connections when the application moves to background
     */
    public synchronized void onApplicationMovedToBackground() {
        // The synchronized method and the movedToBackground flag make the teardown run once per
        // trip to the background. Later trim callbacks do nothing until
        // setMovedToBackground(false) clears the flag. prepareNASStop is called before the
        // connections close, and the NAS is stopped afterwards only when the controller says it
        // should be.
        if (!movedToBackground) {
            Log.i(TAG, "onApplicationMovedToBackground from "+ currentContext);
            movedToBackground = true;
            stopTasks();
            RemoteNASPairController remoteNASController = aladdinController.getRemoteNASController();
            remoteNASController.prepareNASStop();

            clearTiles();
            clearConnections();

            if (remoteNASController.nasShouldBeStopped()) {
                remoteNASController.stopRemoteNAS();
            }
        }
    }

    public void startCheckInternetAccessUpdater() {
        internetAccessStatusUpdater.resetAndRun(handler);
    }

    public void stopCheckInternetAccessUpdater() {
        internetAccessStatusUpdater.kill();
    }

    /**
     * Only a change from true to false starts onBackFromBackground. It runs before the base class
     * stores the new value, so movedToBackground still reads true while it runs.
     */
    public void setMovedToBackground(boolean movedToBackground) {
        if (this.movedToBackground && !movedToBackground) {
            onBackFromBackground();
        }

        super.setMovedToBackground(movedToBackground);
    }

    /**
     * Restarts the internet check. Redis is reconnected only when no connection is set and the
     * remote NAS has not been stopped.
     */
    private void onBackFromBackground() {
        startCheckInternetAccessUpdater();

        if (!isRedisActive() && !aladdinController.getRemoteNASController().isNasStopped()) {
            Log.i(TAG, "reconnect redis");
            reconnect();
        }
    }

    /**
     * Scans every event without stopping early, so with duplicate IDs the last match is returned.
     * Returns null when nothing matches.
     */
    public Event findEventById(int eventId) {
        Event event = null;

        for (Event e : events) {
            if (e.getEventId() == eventId) {
                event = e;
            }
        }

        return event;
    }

    public AladdinController getAladdinController() {
        return aladdinController;
    }

    public boolean getNasConnected() {
        return this.isNasConnected;
    }

    public void setNasConnected(boolean nasConnected) {
        this.isNasConnected = nasConnected;
    }

    public void addCamera(CommonCamera cam) {
        this.cameras.add(cam);
    }

    public List<CommonCamera> getCameras() {
        return cameras;
    }

    public void setCameras(List<CommonCamera> cameras) {
        this.cameras = cameras;
    }

    /**
     * Same scan as findEventById: the last camera with that home-monitor ID wins, and null means
     * no match.
     */
    public CommonCamera getCameraByHmId(int defaultId) {
        CommonCamera cam = null;

        for (CommonCamera camera : cameras) {
            if (camera.getHMId() == defaultId) {
                cam = camera;
            }
        }

        return cam;
    }

    public RedisConnection getRedis() {
        return redis;
    }

    /**
     * Disconnects first and then drops the reference, so isRedisActive turns false and the
     * wrappers skip their requests.
     */
    public void clearRedis() {
        if (redis != null) {
            redis.disconnect();
            redis = null;
        }
    }

    /**
     * Like every redis* wrapper below, it returns nothing and does nothing without a connection.
     * The network ID comes back later as a GET_NETWORK_ID bus event.
     */
    public void redisGetNetworkId() {
        if (redis != null) {
            redis.getNetworkId();
        }
    }

    public void redisDeleteDevice(Device deletedDevice, String command) {
        if (redis != null) {
            redis.deleteDevice(deletedDevice, command);
        }
    }

    public void redisDeleteScene(Scene scene, String command) {
        if (redis != null) {
            redis.deleteScene(scene, command);
        }
    }

    public void redisGetDeviceEventsAndRules(String deviceClass) {
        if (redis != null) {
            redis.getDeviceEventsAndRules(deviceClass);
        }
    }

    public void redisGetDeviceApplications(String deviceClass) {
        if (redis != null) {
            redis.getDeviceApps(deviceClass);
        }
    }

    public void redisSendCommand(String deviceID, String command) {
        if (redis != null) {
            redis.sendCommand(deviceID, command);
        }
    }

    public void redisGetDeviceHistory(String deviceId, String dataType, String requestID, String startDate, String aggregate) {
        if (redis != null) {
            redis.getDeviceHistory(deviceId, dataType, requestID, startDate, aggregate);
        }
    }


    public void redisGetSchedule() {
        if (redis != null) {
            redis.getSchedule();
        }
    }

    public void redisSetSchedule(String arg) {
        if (redis != null) {
            redis.setSchedule(arg);
        }
    }

    /**
     * The result comes back in scriptExecuted along with this same script text, which is how that
     * method tells requests apart.
     */
    public void redisExecuteScript(String luaScript) {
        if (redis != null) {
            redis.executeScript(luaScript);
        }
    }

    public void redisAddDevice(NewDevice newDevice, String arg) {
        if (redis != null) {
            redis.addDevice(newDevice, arg);
        }
    }

    public void redisChangeApplicationState(String deviceID, String appID) {
        if (redis != null) {
            redis.changeApplicationState(deviceID, appID);
        }
    }

    public void redisGetDeviceApplicationsEvents(String deviceID, String appID) {
        if(redis != null) {
            redis.getDeviceAppsEvents(deviceID, appID);
        }
    }

    public void redisGetDeviceParameters(String deviceID){
        if(redis != null) {
            redis.getDeviceParameters(deviceID);
        }
    }

    public void redisGetDeviceParamValues(String deviceID){
        if(redis != null) {
            redis.getDeviceParamsValues(deviceID);
        }
    }

    public void redisSetAppValues(String deviceID, String appID, String values){
        if(redis != null) {
            redis.setApplicationVaues(deviceID, appID, values);
        }
    }

    public void redisSetDeviceParamsValues(String deviceID, String values){
        if(redis != null) {
            redis.setDeviceParamsVaues(deviceID, values);
        }
    }

    public void redisTestDevice(Device device, String testParametersJSON) {
        if(redis != null) {
            redis.testDevice(device, testParametersJSON);
        }
    }

    public void redisGetDeviceAttrValues(String deviceID) {
        if(redis != null) {
            redis.getDeviceEventsAttrValues(deviceID);
        }
    }

    /**
     * The listener is set before connect, so callbacks from the new connection reach this object.
     * Passing null only clears the field; clearRedis is the path that also disconnects.
     */
    public void setRedisConnection(RedisConnection redis) {
        this.redis = redis;
        if (redis != null ) {
            redis.setListener(this);
            redis.connect();
        }
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    public void setActionBar(int label) {
    }

    /**
     * Replaces each DeviceCamera in devices with a CommonCamera and builds tiles for it. If a
     * camera in cameras has a matching MAC, that camera object is used; otherwise a new one is
     * made. The cameras list is then rebuilt from the result.
     */
    public void createCameraTiles() {
        List<CommonCamera> cameras = getCameras();

        if (deviceTiles == null) {
            deviceTiles = Collections.synchronizedList(new ArrayList<Tile>());
        }

        if (devicesCapabilityTiles == null) {
            devicesCapabilityTiles = Collections.synchronizedList(new ArrayList<Tile>());
        }

        // Remove followed by add replaces the element at the cursor. ListIterator.add inserts
        // before the next element, so the inserted camera is not visited again by this loop.
        ListIterator<Device> it = devices.listIterator();

        while (it.hasNext()) {
            Device device = it.next();
            if (device instanceof DeviceCamera) {
                DeviceCamera dc = (DeviceCamera) device;

                boolean deviceConverted = false;

                String deviceMac = dc.getAddress();

                for (CommonCamera cam : cameras) {
                    // Colons are stripped and letter case is ignored. A camera MAC of
                    // AA:BB:CC:DD:EE:FF matches a device address of aabbccddeeff.
                    if (cam != null && cam.getMac()!= null &&  cam.getMac().replace(":","").equalsIgnoreCase(deviceMac)) {
                        cam.addRedisDetails(dc);
                        it.remove();
                        it.add(cam);

                        // getDeviceTiles returns the live list, so tiles are appended there.
                        // Capability tiles are appended to the stored list directly.
                        TilesFactory.getTilesForDevice(cam,
                                redis,
                                this,
                                getDeviceTiles());

                        TilesFactory.getTilesForDeviceCapability(cam,
                                redis,
                                this,
                                devicesCapabilityTiles);

                        deviceConverted = true;

                        break;
                    }
                }

                // With no matching known camera, a new CommonCamera is built from the device ID
                // and filled from the Redis details.
                if (!deviceConverted) {
                    CommonCamera newCam = new CommonCamera(dc.getID(), this);
                    newCam.addRedisDetails(dc);
                    it.remove();
                    it.add(newCam);

                    TilesFactory.getTilesForDevice(newCam,
                            redis,
                            this,
                            getDeviceTiles());

                    TilesFactory.getTilesForDeviceCapability(newCam,
                            redis,
                            this,
                            devicesCapabilityTiles);
                }
            }
        }

        // The second pass rebuilds cameras from devices. A camera from the old list with no
        // matching device entry is dropped.
        List<CommonCamera> newCameras = new ArrayList<>();

        ListIterator<Device> it2 = devices.listIterator();

        while (it2.hasNext()) {
            Device device = it2.next();
            if (device instanceof CommonCamera) {
                newCameras.add((CommonCamera) device);
            }
        }
        setCameras(newCameras);
    }

    public void getSingleImages(int dviceHMID, boolean isLowResolution, long timestamp){
        AladdinController controller = getAladdinController();
        HomeMonitorController homeMonitorController = controller.getHomeMonitorController();

        homeMonitorController.getSingleImages(dviceHMID, isLowResolution, timestamp);
    }

    public void addDeviceTile(Tile tile) {
        deviceTiles.add(tile);
    }

    public void removeDeviceTile(Tile tile) {
        deviceTiles.remove(tile);
    }

    /**
     * Does a full replacement. Both tile lists start over, null devices are skipped, and the
     * devices list is cleared and refilled in place so outside references stay valid.
     * DEVICES_ADDED goes out only after the lists are complete.
     */
    public synchronized void devicesLoaded(List<Device> devices) {
        List<Device> temp = new ArrayList<Device>();
        // These are new list objects, so callers have to fetch the tiles again after
        // DEVICES_ADDED.
        deviceTiles = Collections.synchronizedList(new ArrayList<Tile>());
        devicesCapabilityTiles = Collections.synchronizedList(new ArrayList<Tile>());
        for (Device device : devices) {
            if (device != null) {
                temp.add(device);

                TilesFactory.getTilesForDevice(device,
                        redis,
                        this,
                        deviceTiles);

                TilesFactory.getTilesForDeviceCapability(device,
                        redis,
                        this,
                        devicesCapabilityTiles);
            }
        }

        this.devices.clear();
        this.devices.addAll(temp);

        getAppDataManager().getDiscardedDevices(this);
        AladdinEventBus.send(EventConstants.DEVICES_ADDED);
    }

    /**
     * Replaces the stored scenes in place with the non-null ones from a full load. sceneTiles is
     * reset to a new empty list before SCENES_ADDED goes out.
     */
    private void scenesLoaded(List<Scene> scenes) {
        List<Scene> temp = new ArrayList<Scene>();
        sceneTiles = Collections.synchronizedList(new ArrayList<Tile>());

        for (Scene scene : scenes) {
            if (scene != null) {
                temp.add(scene);

                TilesFactory.getSceneTile(scene,
                        redis,
                        this);
            }
        }

        this.scenes.clear();
        this.scenes.addAll(temp);
        CrashlyticsLog.i(this.getClass().getSimpleName(), "scenes added");
        AladdinEventBus.send(EventConstants.SCENES_ADDED);
    }

    /**
     * Every tile is cast to BasicTile, and only CAMERA-typed tiles are cast to CameraTile. This
     * relies on deviceTiles holding only BasicTile instances.
     */
    public void pause() {
        for (Tile tile : deviceTiles) {
            if (TileType.CAMERA.equals(((BasicTile) tile).getType())) {
                ((CameraTile) tile).onPause();
            }
        }
    }

    public void resume() {
        for (Tile tile : deviceTiles) {
            if (TileType.CAMERA.equals(((BasicTile) tile).getType())) {
                ((CameraTile) tile).onResume();
            }
        }
    }

    public void resetCameraTilesSize() {
        if (deviceTiles == null) return; // no devices loaded yet (look-and-feel reset without a gateway)
        for (Tile tile : deviceTiles) {
            if (TileType.CAMERA.equals(((BasicTile) tile).getType())) {
                tile.setSize(BasicTile.SMALL);
            }
        }
    }

    /**
     * Handles a single device result. The tile lists are created if missing. An unknown device is
     * appended, gets tiles and is announced with its ID in DEVICE_ADDED. A known device copies the
     * new data into the existing object, so references stay valid, and no new tiles are made.
     */
    public void deviceLoaded(Device device) {
        if (deviceTiles == null) {
            deviceTiles = Collections.synchronizedList(new ArrayList<Tile>());
        }
        if (devicesCapabilityTiles == null) {
            devicesCapabilityTiles = Collections.synchronizedList(new ArrayList<Tile>());
        }
        if (device != null) {
            Device currentDevice = findDeviceByID(device.getID());
            if (currentDevice == null) {
                devices.add(device);

                if(device.getDeviceType() == DeviceType.NEW_DEVICE) {
                    if (discardedDevices != null && discardedDevices.containsKey(device.getID())) {
                        discardedDevices.put(device.getID(), device.getID());
                    }
                }

                TilesFactory.getTilesForDevice(
                        device,
                        redis,
                        this,
                        deviceTiles);

                TilesFactory.getTilesForDeviceCapability(device,
                        redis,
                        this,
                        devicesCapabilityTiles);

                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_BUNDLED_ID", device.getID());
                AladdinEventBus.send(EventConstants.DEVICE_ADDED, bundle);
            } else {
                // Only a dashboard refresh is sent here. The existing tiles keep pointing at the
                // updated object.
                currentDevice.copyData(device);
                AladdinEventBus.send(EventConstants.REFRESH_DASHBOARD);
            }
        }
    }

    /**
     * Returns the first device whose class is exactly "gateway", cast to DeviceGateway. Returns
     * null when there is none or when devices is null.
     */
    public DeviceGateway getGatewayDevice() {
        DeviceGateway gateway = null;

        if(devices != null) {
            for (Device device : devices) {
                if (device.getDeviceClass().equals("gateway")) {
                    gateway = (DeviceGateway) device;
                    break;
                }
            }
            return gateway;
        } else {
            return null;
        }
    }

    /**
     * Returns a copy with a new NewSceneTile at index 0, so callers can change the list without
     * affecting sceneTiles. Each call builds a fresh NewSceneTile and GridLayout. Returns null
     * before any scene load.
     */
    public List<Tile> getSceneTiles() {
        List<Tile> temp = null;
        if (sceneTiles != null) {
            temp = new ArrayList<Tile>();
            temp.addAll(sceneTiles);
            temp.add(0, new NewSceneTile("0", this, new GridLayout(this)));
        }
        return temp;
    }

    /**
     * Errors are only logged, so nothing retries the request and no listener is told.
     */
    @Override
    public void scriptError(final Exception e, final String script) {
        CrashlyticsLog.e(this.getClass().getSimpleName(), "Error executing script: " + script, e);
    }

    /**
     * Stops the stream through the home monitor controller, then clears the camera's streaming
     * flag and sets its local stream ID to -1.
     */
    public void stopVideo(CommonCamera camera) {
        CrashlyticsLog.d(TAG, "Video stopVideo");
        aladdinController.getHomeMonitorController().stopVideo(camera.getCameraId());
        camera.setStreaming(false);
        camera.setLocalHmId(-1);
    }

    /**
     * Branches on the bus message code. Redis payloads arrive serialized under
     * EXTRA_BUNDLED_MESSAGE, and each branch casts the payload to the message type it expects.
     */
    @Override
    public void onEvent(int messageCode, Bundle bundle, boolean isBroadcast) {
        if (messageCode == EventConstants.MESSAGE_CONNECTED) {
            RedisConnectedMessage redisMsg = (RedisConnectedMessage) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
            // Once the subscription to device state keys is confirmed, full device and scene loads
            // start. The "*" argument gives the exact script text that scriptExecuted treats as a
            // full load.
            if (redisMsg.getKey().equals("device:*:state:*")) {

                String luaScript = String.format(getString(R.string.get_devices_and_newdevices_lua), "*");
                redisExecuteScript(luaScript);

                luaScript = String.format(getString(R.string.get_scenes_with_commands_lua), "*");
                redisExecuteScript(luaScript);
            }
        } else if (messageCode == EventConstants.MESSAGE_DEL_MESSAGE) {
            RedisDeleteMessage redisMsg = (RedisDeleteMessage) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");

            if ("scene".equals(redisMsg.getKey())) {
                // Both removals take the looked-up object. When the ID is unknown the lookup gives
                // null and remove changes nothing.
                scenes.remove(findSceneByID(redisMsg.getID()));
                sceneTiles.remove(findSceneTileBySceneID(redisMsg.getID()));
            }
        } else if (messageCode == EventConstants.MESSAGE_SET_MESSAGE) {
            RedisSetMessage redisMsg = (RedisSetMessage) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
            bundle.putString("EXTRA_BUNDLED_ID", redisMsg.getID()); // the dashboards find the tiles of event 109 by it

            // A change to one device or new device requests the device script for just that ID.
            // scriptExecuted tells it apart from a full load by comparing it with the "*" form.
            if ("device".equals(redisMsg.getKey()) || "newdevice".equals(redisMsg.getKey())) {
                String luaScript = String.format(getString(R.string.get_devices_and_newdevices_lua), redisMsg.getID());
                redisExecuteScript(luaScript);
            } else if ("scene".equals(redisMsg.getKey())) {
                String luaScript = String.format(getString(R.string.get_scenes_with_commands_lua), redisMsg.getID());
                redisExecuteScript(luaScript);
            } else if ("schedule".equals(redisMsg.getKey())) {
                // Any schedule change reloads the whole schedule list.
                getSchedule();
            } else if ("ifttt".equals(redisMsg.getKey())) {
                // The dashboards receive the same bundle, which now also carries the changed ID.
                AladdinEventBus.send(EventConstants.DASHBOARD_UPDATE_TILE, bundle);
            } else if (redisMsg.getKey().contains("values")) {
                AladdinEventBus.send(EventConstants.DASHBOARD_UPDATE_TILE, bundle);
            } else if (redisMsg.getKey().contains("values")) {
                AladdinEventBus.send(EventConstants.DASHBOARD_UPDATE_TILE, bundle);
            }

        } else if (messageCode == EventConstants.GET_NETWORK_ID) {
            // A blank or missing network ID (webdis {"GET":null} is read as the text "null") is
            // ignored, and the polling task keeps running until a real one arrives.
            String networkIdString = (String) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
            if (!BaseTextUtils.isBlank(networkIdString) && !"null".equals(networkIdString)) {
                // Polling stops, gateway-add mode is turned off, and the ID is stored (saved only
                // with remember-me). A full device load is then requested before the home screen
                // opens.
                getNetworkIdTask.kill();
                addNewGateway(false);
                setNetworkId(networkIdString);
                String luaScript = String.format(getString(R.string.get_devices_and_newdevices_lua), "*");
                redisExecuteScript(luaScript);

                BaseNavigationUtils.startHomeActivity(this);
            }
        } else if (messageCode == EventConstants.MESSAGE_SUBSCRIBE) {
            RedisSubscribeMessage redisMessage = (RedisSubscribeMessage) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
            // Only subscribe messages on the "upgrade" key that have a value are forwarded, as
            // DEVICE_FW_UPGRADE with the device ID and message text.
            if(redisMessage.getValue() != null && redisMessage.getKey().equals("upgrade")) {
                sendUpgradeInfo(redisMessage.getID(), redisMessage.getValue());
            }
        }
    }

    private void sendUpgradeInfo(String deviceId, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_BUNDLED_ID", deviceId);
        bundle.putString("EXTRA_BUNDLED_MESSAGE", message);
        AladdinEventBus.send(EventConstants.DEVICE_FW_UPGRADE, bundle);
    }

    /**
     * Starts the 3000 ms network-ID poll on the main handler.
     */
    public void startGetNetworkIdTask() {
        getNetworkIdTask.resetAndRun(handler);
    }

    /**
     * One device can have several tiles, so every match is collected. Each tile is cast to
     * BasicDeviceTile, so deviceTiles must hold only that type.
     */
    public List<Tile> findDeviceTilesByDeviceId(String deviceID) {
        List<Tile> deviceTiles = new ArrayList<Tile>();
        for (Tile tile : this.deviceTiles) {
            BasicDeviceTile deviceTile = (BasicDeviceTile) tile;
            if (deviceTile.getDevice().getID().equals(deviceID)) {
                deviceTiles.add(tile);
            }
        }

        return deviceTiles;
    }

    /**
     * Returns the first scene tile with that scene ID, or null. findSceneTileBySceneID gives the
     * same result with a narrower return type.
     */
    public Tile findSceneTileBySceneId(String sceneID) {
        SceneTile tile = null;

        for (Tile t : sceneTiles) {
            tile = (SceneTile) t;
            if (tile.getScene().getID().equals(sceneID)) {
                return tile;
            }
        }

        return null;
    }

    public Tile findDeviceTileByDeviceId(String deviceID) {
        BasicDeviceTile tile = null;

        for (Tile t : deviceTiles) {
            tile = (BasicDeviceTile) t;
            if (tile.getDevice().getID().equals(deviceID)) {
                return tile;
            }
        }

        return null;
    }

    /**
     * found is reset to null after each miss, so a loop that ends without a match returns null and
     * not the last tile it checked.
     */
    public SceneTile findSceneTileBySceneID(String sceneID) {
        SceneTile found = null;

        for (Tile tile : sceneTiles) {
            found = (SceneTile) tile;
            if (found.getScene().getID().equals(sceneID)) {
                break;
            }
            found = null;
        }

        return found;
    }

    /**
     * Looks only at CommonCamera entries in devices and compares IDs ignoring case, while
     * findDeviceByID compares them exactly.
     */
    public CommonCamera findCameraByID(String ID) {
        CommonCamera found = null;

        for (Device device : devices) {
            if (device instanceof CommonCamera) {
                CommonCamera camera = (CommonCamera) device;
                if (camera != null && camera.getID().equalsIgnoreCase(ID)) {
                    found = camera;
                    break;
                }
            }
        }

        return found;
    }

    public Device findDeviceByID(String ID) {
        Device found = null;

        for (Device device : devices) {
            if (device != null && device.getID().equals(ID)) {
                found = device;
                break;
            }
        }

        return found;
    }

    /**
     * Only devices whose ID is longer than 10 characters are looked at. A device with the
     * 3-character ID "abc" is never returned, even when asked for "abc".
     */
    public Device findDiscardedDeviceByID(String ID) {
        Device found = null;

        for (Device device : devices) {
            if (device.getID().length() > 10) {
                if (device != null && device.getID().equals(ID)) {
                    found = device;
                    break;
                }
            }
        }

        return found;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public Scene findSceneByID(String ID) {
        Scene found = null;

        for (Scene scene : scenes) {
            if (scene != null && scene.getID().equals(ID)) {
                found = scene;
                break;
            }
        }
        return found;
    }

    private void sceneLoaded(Scene scene) {
        if (scene != null) {
            Scene foundScene = findSceneByID(scene.getID());

            if (foundScene == null) {
                scenes.add(scene);
                SceneTile tile = TilesFactory.getSceneTile(scene,
                        redis,
                        this);
                sceneTiles.add(tile);
            } else {
                foundScene.copyData(scene);
                scenes.remove(foundScene);
                scenes.add(scene);
                AladdinEventBus.send(EventConstants.REFRESH_DASHBOARD);
            }

            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_BUNDLED_ID", scene.getID());
            AladdinEventBus.send(EventConstants.SCENE_ADDED, bundle);
        }
    }

    /**
     * Matches each result to its request by the script text. The branch order matters: the full
     * "*" forms are tested before the fragment checks, which the full scripts may also contain.
     */
    @Override
    public void scriptExecuted(final List<LUAResponse> response, final String script) {

        String allScenesLUA = String.format(getString(R.string.get_scenes_with_commands_lua), "*");
        String allDevicesLUA = String.format(getString(R.string.get_devices_and_newdevices_lua), "*");

        // A full scene load replaces all scenes. A reply to a partial scene script is not merged;
        // it starts another full load.
        if (script.startsWith(allScenesLUA)) {
            List<Scene> scenes = SceneFactory.getScenesFromLUA(response);
            scenesLoaded(scenes);
        } else if (script.contains(getString(R.string.get_scenes_lua_fragment))) {
            // For example, a SET on scene 42 makes onEvent run the scene script formatted with 42.
            // That text does not start with the "*" form, so when it holds the scenes fragment,
            // this branch reloads every scene.
            redisExecuteScript(allScenesLUA);
        } else if (script.startsWith(allDevicesLUA)) {
            CrashlyticsLog.i(this.getClass().getSimpleName(), "decices loaded");
            // Devices are parsed together with the current connection, which the parser receives.
            List<Device> devices = DeviceFactory.getDevicesFromLUAResponses(response, redis);

            // In gateway-add mode the list is scanned for a new gateway to add and is not stored.
            if (addGateway) {
                addGateway(devices);
            } else {
                devicesLoaded(devices);
            }
        } else if (script.contains(getString(R.string.get_devices_lua_fragment))) {
            CrashlyticsLog.i(this.getClass().getSimpleName(), "decice loaded");
            redisExecuteScript(allDevicesLUA);
        } else if (script.equals(getString(R.string.get_favourite_lua)) && !response.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_COMMAND_RESULT", response.get(0).value);
        }else if (script.equals(getString(R.string.get_schedule_lua)) && !response.isEmpty()) {
            // Only the first response entry is parsed. The schedules list is replaced as a whole
            // before SCHEDULER_LOADED goes out.
            schedules = SchedulerFactory.getSchedulersFromLUA(response.get(0).value, this);
            AladdinEventBus.send(EventConstants.SCHEDULER_LOADED);
        } else if (script.contains(String.format("SET/schedule/%s", "")) && !response.isEmpty()){
            // Formatting with an empty argument gives "SET/schedule/", so any schedule-write
            // script with a non-empty reply counts as saved.
            AladdinEventBus.send(EventConstants.SCHEDULER_SAVED);
        } else if (script.startsWith(getString(R.string.get_device_app_fragment))) {
            if (!response.isEmpty()) {
                applications = ApplicationsFactory.getApplicationsFromLUA(response);
                AladdinEventBus.send(EventConstants.APPLICATIONS_LOADED);
            }
        }
    }

    public void getSchedule() {
        String luaScript = getString(R.string.get_schedule_lua);
        redisExecuteScript(luaScript);
    }

    public List<Scheduler> getSchedules() {
        return schedules;
    }

    /**
     * Sends an add request for each new, not-yet-added device whose class name equals "Gateway"
     * ignoring case. Null lists and null entries are skipped.
     */
    public void addGateway(List<Device> devices) {
        if (devices != null) {
            for (Device device : devices) {
                if (device != null && DeviceType.NEW_DEVICE.equals(device.getDeviceType())) {
                    NewDevice newDevice = (NewDevice) device;
                    if (newDevice.getClassName().equalsIgnoreCase("Gateway")) {
                        sendAddGatewayCommand(newDevice);
                    }
                }
            }
        }
    }

    private void sendAddGatewayCommand(NewDevice newDevice){
        JSONObject json = new JSONObject();
        try {
            // Math.random is in [0, 1), so the request ID falls between 0 and Integer.MAX_VALUE
            // minus 1. A draw of 0.5 gives 1073741823.
            int randInt = (int) (Math.random() * Integer.MAX_VALUE);
            json.put("domain", newDevice.getDomain());
            json.put("address", newDevice.getAddress());
            json.put("class", newDevice.getClassName());
            json.put("requestid", String.valueOf(randInt));
            json.put("sessionid", getSessionId());
            json.put("name", "Gateway");
            redisAddDevice(newDevice, json.toString());
            // DEVICES_ADDED is sent as soon as the request goes out, before the gateway answers.
            AladdinEventBus.send(EventConstants.DEVICES_ADDED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller reach the stored tiles.
     * getDeviceTilesCopy returns a separate snapshot, or null when there are no tiles.
     */
    public List<Tile> getDeviceTiles() {
        return deviceTiles;
    }

    public List<Tile> getDeviceTilesCopy() {
        List temp = null;

        if (deviceTiles != null) {
            temp = new ArrayList<Tile>();
            temp.addAll(deviceTiles);
        }

        return temp;
    }

    /**
     * Despite the similar names, this one returns the stored capability list, while
     * getDeviceCapabilityTiles returns a copy (or null).
     */
    public List<Tile> getDeviceCapabilityTile() {
        return devicesCapabilityTiles;
    }

    public List<Tile> getDeviceCapabilityTiles() {
        List temp = null;

        if (devicesCapabilityTiles != null) {
            temp = new ArrayList<Tile>();
            temp.addAll(devicesCapabilityTiles);
        }

        return temp;
    }

    public void addNewGateway(boolean state) {
        this.addGateway = state;
    }

    public void connectNAS() {
        aladdinController.getRemoteNASController().connect(null);
    }

    public void startViewer() {
        String key = getSessionId();
        aladdinController.getHomeMonitorController().startViewer(key);
    }

    /**
     * These OpenGL and hardware H264 methods pass straight through to the home monitor controller
     * and add no checks of their own.
     */
    public void lockOpenGLMutex() {
        aladdinController.getHomeMonitorController().lockOpenGLMutex();
    }

    public boolean initOpenGLRenderer(final int cameraID, int width, int height, final boolean invertY) {
        return aladdinController.getHomeMonitorController().initOpenGLRenderer(cameraID, width, height, invertY);
    }

    public boolean renderOpenGL(final int cameraID) {
        return aladdinController.getHomeMonitorController().renderOpenGL(cameraID);
    }

    public void unlockOpenGLMutex() {
        aladdinController.getHomeMonitorController().unlockOpenGLMutex();
    }

    public void sendNextFrameBroadcast(final int cameraID) {
        aladdinController.getHomeMonitorController().sendNextFrameBroadcast(cameraID);
    }

    public void stopOpenGLRenderer(final int cameraID) {
        aladdinController.getHomeMonitorController().stopOpenGLRenderer(cameraID);
    }

    public int requestOpenGLRenderer(final int cameraID) {
        return aladdinController.getHomeMonitorController().requestOpenGLRenderer(cameraID);
    }

    public boolean initHwH264Renderer(final int cameraID, int width, int height, final boolean invertY) {
        return aladdinController.getHomeMonitorController().initHwH264Renderer(cameraID, width, height, invertY);
    }

    public boolean renderHwH264(final int cameraID) {
        return aladdinController.getHomeMonitorController().renderHwH264(cameraID);
    }

    public void stopHwH264Renderer(final int cameraID) {
        aladdinController.getHomeMonitorController().stopHwH264Renderer(cameraID);
    }

    public int requestHwH264Renderer(final int cameraID) {
        return aladdinController.getHomeMonitorController().requestHwH264Renderer(cameraID);
    }

    /**
     * Each call makes a new client. The first client's cookie store becomes the shared one, and
     * later clients are given it, so cookies set through any client are seen by all of them.
     */
    public DefaultHttpClient getDefaultHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The lock stops two first calls from both saving their own store.
        synchronized (mLock) {
            if (mCookie == null) {
                mCookie = httpClient.getCookieStore();
            } else {
                httpClient.setCookieStore(mCookie);
            }

            return httpClient;
        }
    }

    public void startCameraStatusCheck() {
        cameraStatusUpdater.resetAndRun(handler);
    }

    public void stopCameraStatusCheck() {
        cameraStatusUpdater.kill();
    }

    /**
     * Returns false and logs an error when no camera in cameras has that ID. Otherwise it records
     * the connection state and returns true.
     */
    public boolean updateCameraStatus (boolean connected, int updatedCameraId) {
        boolean result = false;

        CommonCamera camera = findCamera(updatedCameraId);
        if (camera != null) {
            // 2: connected, -1: not connected
            CrashlyticsLog.d(TAG, "Video camera connected " + connected);
            camera.setConnectionStatus(connected ? 2 : -1);
            result = true;
        } else {
            CrashlyticsLog.e(TAG, "cannot find camera " + updatedCameraId);
        }

        return result;
    }

    /**
     * A null result counts as a failed poll. Otherwise each key is read as a decimal camera ID,
     * and only cameras found in cameras are updated.
     */
    public void updateCamerasStatus(JSONObject jsonResult) {
        if (jsonResult == null) {
            CrashlyticsLog.w(TAG, "RecordingStatus query has failed");
            cameraStatusQueryFailures ++;
            // The warning is logged from the third failure in a row onward; one success resets the
            // count.
            if(cameraStatusQueryFailures > 2){
                CrashlyticsLog.w(TAG, "Communication problem");
            }
        } else {
            cameraStatusQueryFailures = 0;

            // For example, with camera 3 stored as not recording, the reply
            // {"3":{"recording":true,"illumination":false}} sends one recording broadcast.
            // Illumination has not changed, so no illumination broadcast is sent.
            Iterator<String> keys = jsonResult.keys();

            while (keys.hasNext()) {

                String cameraIdStr = keys.next();
                int cameraId = Integer.parseInt(cameraIdStr);

                CommonCamera camera = findCamera(cameraId);

                if (camera != null) {
                    try {
                        JSONObject cameraJsonResult = jsonResult.getJSONObject("" + cameraId);

                        boolean recording = cameraJsonResult.getBoolean("recording");

                        // A broadcast goes out only on a change, so repeated polls with the same
                        // state stay silent.
                        if (recording != camera.isRecording()) {
                            CrashlyticsLog.d("AladdinApp", "Recording status changed with value: " + recording);
                            camera.setRecording(recording);

                            Intent intent = new Intent();
                            intent.setAction(Broadcasts.RECORDING_BROADCAST_ACTION);
                            intent.putExtra("recording", recording);
                            intent.putExtra("cameraId", cameraId);

                            // Only receivers that hold the named permission get this broadcast.
                            sendBroadcast(intent, "com.weldenor.aladdinmobile.permission.RECEIVE_CAMERA_STATUS");
                        }

                        // If "recording" is missing, getBoolean throws before this line, and the
                        // illumination check for that camera is skipped.
                        boolean illumination = cameraJsonResult.getBoolean("illumination");
                        if (illumination != camera.isIlluminationOn()) {
                            CrashlyticsLog.d("AladdinApp", "Illumination status changed with value: " + illumination);
                            camera.setIlluminationOn(illumination);

                            Intent intent = new Intent();
                            intent.setAction(Broadcasts.ILLUMINATION_BROADCAST_ACTION);
                            intent.putExtra("illumination", illumination);
                            intent.putExtra("cameraId", cameraId);

                            sendBroadcast(intent, "com.weldenor.aladdinmobile.permission.RECEIVE_CAMERA_STATUS");
                        }
                    } catch (JSONException e) {
                        // The exception message is logged only when it is not null.
                        if (e.getMessage() != null) {
                            CrashlyticsLog.w(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
    }

    public void sendCameraBroadcast(int cameraId, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("cameraId", cameraId);
        sendBroadcast(intent, "com.weldenor.aladdinmobile.permission.RECEIVE_CAMERA_STATUS");
    }

    /**
     * Searches cameras, not devices, and returns the first camera with that camera ID, or null.
     */
    public CommonCamera findCamera(int updatedCameraId) {
        CommonCamera camera = null;

        for (CommonCamera cameraLoop : cameras) {
            if (cameraLoop.getCameraId() == updatedCameraId) {
                camera = cameraLoop;
                break;
            }
        }

        return camera;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String regId) {
        registrationId = regId;
    }

    public void changeMuteAll(boolean mute) {
        if (mute) {
            aladdinController.getHomeMonitorController().muteAll();
        } else {
            aladdinController.getHomeMonitorController().unmuteAll();
        }
    }

    /**
     * Each run cancels the previous request if there is one, starts a new one and reposts itself
     * after 15000 ms. This updater therefore never has more than one request in flight.
     */
    class CameraStatusUpdater extends KillableRunnable {
        private CameraStatusAsyncTask cameraStatusAsyncTask;

        @Override
        protected void doWork() {
            if (cameraStatusAsyncTask != null) {
                cameraStatusAsyncTask.cancel(true);
            }

            cameraStatusAsyncTask = new CameraStatusAsyncTask();
            cameraStatusAsyncTask.executeTask("");

            handler.postDelayed(this, 15000);
        }
    }

    /**
     * Runs the internet-access check through the HTTP client every 10000 ms until it is killed.
     */
    class InternetAccessStatusUpdater extends KillableRunnable {
        private static final int CHECK_INTERNET_ACCESS_DELAY = 10000;

        @Override
        protected void doWork() {
            getHttpClient().checkInternetAccess(AladdinApplication.this);
            handler.postDelayed(this, CHECK_INTERNET_ACCESS_DELAY);
        }
    }

    /**
     * Fetches the recording and illumination status of all cameras from the server. Any failure
     * yields null, which updateCamerasStatus counts as a failed poll.
     */
    class CameraStatusAsyncTask extends MyAsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            String url = HttpFactory.getServerUrl()
                    + "/hm/ld/status";

            HttpGet getMethod = new HttpGet(url);
            // Sends the session ID as a JSESSIONID cookie header, alongside any cookies in the
            // shared store.
            getMethod.addHeader("Cookie", "JSESSIONID=" + getSessionId());

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            JSONObject jsonResult = null;

            try {
                // BasicResponseHandler throws for error status codes, and that lands in the
                // ClientProtocolException branch.
                String responseBody = getDefaultHttpClient().execute(getMethod, responseHandler);

                if (responseBody != null) {
                    jsonResult = new JSONObject(responseBody);
                } else {
                    jsonResult = null;
                }
            } catch (ClientProtocolException cpe) {
                CrashlyticsLog.w(TAG, "ClientProtocolException " + cpe.getMessage());
            } catch (IOException ioe) {
                CrashlyticsLog.w(TAG, "IOException " + ioe.getMessage());
            } catch (JSONException je) {
                CrashlyticsLog.w(TAG, "JSONException " + je.getMessage());
            }

            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject jsonResult) {
            // Hands the parsed reply, or null, to updateCamerasStatus, which updates the cameras
            // and the failure count.
            updateCamerasStatus(jsonResult);
            super.onPostExecute(jsonResult);
        }
    }

    public AppDataManager getAppDataManager() {
        return appDataManager;
    }

    public String getThumbnailPath(String itemID){
        return aladdinController.getRemoteNASController().getThumbnailPath(itemID);
    }

    @Override
    public String getDLNAReourcePath(String itemID, String currentDeviceID, String currentDeviceIP){
        return aladdinController.getRemoteNASController().getDLNAReourcePath(itemID, currentDeviceID, currentDeviceIP);
    }

    /**
     * Returns null when no session is set.
     */
    public String getUsername() {
        return session != null ? session.getUsername() : null;
    }

    @Override
    public Session getAuthorizedSession() {
        return session;
    }

    public void setAuthorizedSession(Session session) {
        this.session = session;
    }

    public void clearAuthorizedSession() {
        if (this.session != null) {
            this.session.clearSession();
        }
    }

    /**
     * Returns an empty string, never null, when there is no session or the session has no ID, so
     * callers can put it into payloads directly.
     */
    public String getSessionId() {
        return session != null && session.getSessionID()!= null ?  session.getSessionID() : "";
    }

    @Override
    public Class getMediaPlayerServiceClass() {
        return MediaPlayerService.class;
    }

    /**
     * Only receivers holding the status permission get this broadcast.
     */
    public void sendBroadcast(String action) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        sendBroadcast(broadcastIntent, "com.weldenor.aladdinmobile.permission.RECEIVE_STATUS");
    }

    public void sendDeviceStatusBroadcast(String action) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        sendBroadcast(broadcastIntent, "com.weldenor.aladdinmobile.permission.RECEIVE_DEVICE_STATUS");
    }

    public void showCommunicationProblemAlert() {
    }

    /**
     * Opens the problem screen only while the app is in the foreground and has a current context.
     * The return value tells the caller whether the screen was opened.
     */
    public boolean showInternetConnectionProblemAlert() {
        if (!isMovedToBackground() && currentContext != null) {
            CrashlyticsLog.d(TAG, "showInternetConnectionProblemAlert");
            BaseNavigationUtils.changeActivity(currentContext, InternetConnectionProblemActivity.class);

            return true;
        }

        return false;
    }


    @Override
    public Class<?> getHomeActivity() {
        return MainMenuActivity.class;
    }

    /**
     * Needs both a session object and a session that says it is authorized.
     */
    public boolean isAuthorized()
    {
        return session != null && session.isAuthorized();
    }

    /*NAS manager*/

    public String getCurrentPath()
    {
        return aladdinController.getRemoteNASController().getCurrentPath();
    }

    public int getDevicePort()
    {
        return  aladdinController.getRemoteNASController().getDevicePort();
    }

    public String getCurrentDiskName(String pathName)
    {
        return aladdinController.getRemoteNASController().getCurrentDiskName(pathName);
    }
    public String getCurrentDiskName()
    {
        return aladdinController.getRemoteNASController().getCurrentDiskName();
    }
    public String getDLNAReourcePath(String item, String holdDeviceID, String currentDeviceID, boolean isThumb)
    {

        return aladdinController.getRemoteNASController().getDLNAReourcePath(item, holdDeviceID, currentDeviceID, isThumb);
    }

    public void setMusicBarVisibility(BaseActivity activity)
    {
        aladdinController.getRemoteNASController().setMusicControlVisibility(activity);
    }

    @Override
    public boolean isDeviceActive(){

        return aladdinController.getRemoteNASController().isDeviceActive();
    }

    /**
     * True as soon as a connection object is set, whatever its connection state.
     */
    @Override
    public boolean isRedisActive() {
        return redis != null;
    }

    /**
     * Acts only when the NAS is stopped. The viewer restarts only while the user is inside the
     * app; the NAS then starts and Redis reconnects, which requires an authorized session.
     */
    @Override
    public void tryStartNAS() {
        RemoteNASPairController remoteNASController = aladdinController.getRemoteNASController();

        if (remoteNASController.isNasStopped()) {
            Log.i(TAG, "startNAS and redis");
            if (isInsideApp()) {
                startViewer();
            }

            remoteNASController.startNAS();
            reconnect();
        }
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> eventRules) {
        this.events = eventRules;
    }

    @Override
    public void gotValue(final String value, final String field) {
    }

    @Override
    public void gotValueError(final Exception e, final String field) {
    }

    public void killChooserActivities() {
        sendBroadcast("com.weldenor.aladdinmobile.killCHooser");
    }

    /**
     * Asks the media scanner to index the new file, then broadcasts a scan request for its parent
     * folder.
     */
    public void broadcastPictureAdded(File file) {
        MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null, null);

        String dir = file.getParent();

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file:/" + dir)));
    }

    public void startMediaPlayerService() {
        aladdinController.getRemoteNASController().getMediaPlayerServiceConnector().startMediaPlayerService();
    }

    public void stopMediaPlayerService() {
        RemoteNASPairController remoteNASController = aladdinController.getRemoteNASController();
        remoteNASController.getMediaPlayerServiceConnector().stopMediaPlayerService();

        // Stopping the player may be the last thing keeping the NAS running, so the NAS is stopped
        // here when the controller says it should be.
        if (remoteNASController.nasShouldBeStopped()) {
            remoteNASController.stopRemoteNAS();
        }
    }

    /*SelectedTile*/
    public BasicTile getSelectedTile() {
        return this.selectedTile;
    }

    public void setSelectedTile(BasicTile tile) {
        this.selectedTile = tile;
    }

    /**
     * Builds a new tile for every stored scene on each call and registers the activity's
     * long-click listener on it. The tiles are not cached.
     */
    public List<Tile> loadSceneTiles(DashboardActivity activity) {
        List<Tile> tiles = new ArrayList<Tile>();

        for (Scene scene : scenes) {
            SceneTile tile = TilesFactory.getSceneTile(scene,
                    redis, this);
            activity.setOnTileLongClickListener(tile);
            tiles.add(tile);
        }
        return tiles;
    }

    /**
     * Builds tiles for the discarded IDs that match a device with an ID longer than 10 characters,
     * using the activity as the tile context. Returns an empty list when nothing is discarded.
     */
    public List<Tile> loadDiscardedDeviceTiles(DashboardActivity activity) {
        List<Tile> tiles = new ArrayList<Tile>();

        if(discardedDevices != null) {
            Iterator iter = discardedDevices.keySet().iterator();

            while (iter.hasNext()) {
                String mac = (String) iter.next();
                // IDs with no matching device are skipped without error.
                Device device = findDiscardedDeviceByID(mac);

                if(device != null) {
                    TilesFactory.getTilesForDevice(device, redis, activity, tiles);
                }
            }
        }

        return tiles;
    }



    public HashMap<String, Tile> getHomeTiles() {
        return homeTiles;
    }

    /**
     * Replaces the whole map. tiles must not be null.
     */
    public void setHomeTiles(List<Tile> tiles) {
        homeTiles = new LinkedHashMap<String, Tile>();

        for (Tile tile : tiles) {
            homeTiles.put(tile.getId(), tile);
        }
    }

    @Override
    public void changeNetwork(boolean isAvailable) {
        CrashlyticsLog.d(TAG, "changeNetwork " + isAvailable);

        // The connection is always dropped first. When the network is back, reconnect opens a new
        // one, and only for an authorized session.
        clearRedis();

        if (!isAvailable) {
            sendBroadcast("com.weldenor.aladdinmobile.internetDisconnected");
        } else {
            reconnect();
        }
    }

    public List<String> getUserGatewayClients() {
        return userGatewayClients;
    }

    public void setUserGatewayClients(List<String> macAddresses) {
        this.userGatewayClients = macAddresses;
    }

    public void sendRedisPlayingStatus(String musicDevice) {
        if (redis != null) {
            redis.setFields(String.format("device:%s:state:nowplaying", musicDevice));
        }
    }

    /**
     * True only for a local connection without internet. A local connection with internet, or no
     * local connection at all, gives false.
     */
    public boolean isLocalMode() {
        return isLocalConnection && !hasInternetConnection;
    }

    public boolean isLocalConnection() {
        return isLocalConnection;
    }

    public void setLocalConnection(boolean localConnection) {
        isLocalConnection = localConnection;
    }

    public String getNetworkId() {
        return networkId;
    }

    /**
     * The field is always updated. The value is saved to preferences only when remember-me is on.
     */
    public void setNetworkId(String networkId) {
        this.networkId = networkId;
        if (appDataManager.isRememberMe()) {
            appDataManager.setNetworkId(networkId);
        }
    }

    private void stopTasks() {
        stopCheckInternetAccessUpdater();
        stopCameraStatusCheck();
    }

    /**
     * Stops every camera's stream, then the viewer, then UDP, and drops Redis last.
     */
    private void clearConnections() {
        for (CommonCamera camera : cameras) {
            stopVideo(camera);
        }
        aladdinController.getHomeMonitorController().stopViewer();

        getHttpClient().stopUdpConnection();

        clearRedis();
    }

    /**
     * Does nothing without an authorized session. A known network ID selects the remote UDP
     * packet.
     */
    public void reconnect() {
        if (isAuthorized()) {
            CrashlyticsLog.d(TAG, "reconnect");
            startUdpConnection(getNetworkId() != null);
        }
    }

    /**
     * currentContext must be an AladdinActivity, since it is cast to show the loading dialog.
     * Tasks and connections stop first, then the NAS disconnects in the background, and tiles are
     * cleared right away without waiting for the NAS callback.
     */
    public void logout() {
        ((AladdinActivity) currentContext).showLoadingDialog(true);

        stopTasks();
        clearConnections();

        // After the NAS disconnects, the network ID and stored account are cleared. With internet,
        // a logout request goes to the server; without it, logoutSuccess runs at once.
        aladdinController.getRemoteNASController().disconnect(new InternetBoxResponseListener() {
            @Override
            public void handleSuccess() {
                networkId = null;
                appDataManager.removeAccount();

                if (hasInternetConnection()) {
                    getHttpClient().sendLogoutRequest(AladdinApplication.this);
                } else {
                    logoutSuccess();
                }
            }

            @Override
            public void handleFailed(boolean internetLost) {
                // A failed NAS disconnect takes the success path, so logout still finishes.
                handleSuccess();
            }
        });

        clearTiles();
    }
    /**
     * Clears the Facebook token and the session, leaves the in-app state, closes the dialog and
     * restarts the app from the current context.
     */
    public void logoutSuccess() {
        clearFBAccessToken();
        clearAuthorizedSession();
        insideApp = false;
        ((AladdinActivity) currentContext).dismissProgressDialog();
        BaseNavigationUtils.restartApp(currentContext);
    }

    /**
     * devicesCapabilityTiles is not cleared here.
     */
    public void clearTiles() {
        deviceTiles = null;
        homeTiles = null;
        sceneTiles = null;
    }

    /**
     * Stops any stream the camera already has, then starts a local or remote one. Nothing starts
     * while privacy is on.
     */
    public void startVideo(CommonCamera camera, boolean isLowResolution) {
        HomeMonitorController homeMonitorController = aladdinController.getHomeMonitorController();

        CrashlyticsLog.d(TAG, "Video camera " + camera.getHMId());

        if (camera.isStreaming()) {
            stopVideo(camera);
        }

        if (camera.isPrivacyOn() == false) {

            // Local streaming is used in local mode, or on a local connection when the camera's
            // home-monitor ID is -1. With a local connection, internet access and ID -1 the stream
            // is local; with ID 5 it is remote.
            if (isLocalMode() || (isLocalConnection && camera.getHMId() == -1)) {
                CrashlyticsLog.d(TAG, "Video local streaming " + isLocalMode() + " " + isLocalConnection);
                // The local stream's ID returned by the controller is stored on the camera.
                camera.setLocalHmId(homeMonitorController.startVideoLocal(camera.getUri().toString()));
            } else {
                CrashlyticsLog.d(TAG, "Video remote streaming "  + camera.getHMId());
                homeMonitorController.startVideo(camera.getHMId(), isLowResolution);
            }
        } else {
            CrashlyticsLog.d(TAG, "startVideo failed - privacy on");
        }
    }

    public boolean isInsideApp() {
        return insideApp;
    }

    public void setInsideApp(boolean inside) {
        this.insideApp = inside;
    }

    public String getFBAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getToken() : null;
    }

    public void clearFBAccessToken() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Returns false only when push is allowed but the Play Services check fails. In every other
     * case it returns true.
     */
    public boolean checkGetPushNotificationsDeviceToken() {
        if (appDataManager.isPushNotificationsAllowed()) {
            if (!checkPlayServices()) {
                return false;
            }

            // The registration service starts only when no device token is stored yet, so later
            // calls do not register again.
            if (appDataManager.getPushNotificationsDeviceToken() == null) {
                Intent intent = new Intent(currentContext, RegistrationIntentService.class);
                startService(intent);
            }
        }
        return true;
    }

    /**
     * The new setting is saved first, so the check that follows reads it.
     */
    public void setPushNotificationsAllowed(boolean allow){
        appDataManager.setPushNotificationsAllowed(allow);
        this.checkGetPushNotificationsDeviceToken();
    }
}
