/*
 * Finds the gateway over UDP and hands the result to the Redis connection layer. runUdpThread or
 * runUdpRemoteThread starts a background loop that keeps sending a JSON discovery packet through a
 * UdpConnection. receiveUdpResponse takes a gateway's leader id, port and network id and sets up
 * Redis on the UI thread. In remote mode the loop also polls the remote NAS controller and gives
 * up after 60 seconds with INIT_REMOTE_GW_TIMEOUT. All UI work goes through the current context,
 * which must be an AladdinActivity.
 */
package com.weldenor.aladdinmobile.http;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.controller.RemoteNASController;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.models.KillableRunnable;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.Date;

import org.json.JSONObject;

public class UdpConnectionManager {
    private static final String TAG = "UdpConnectionManager";
    /**
     * Read from the system property aladdin.udp.port; Integer.getInteger falls back to 4002 when
     * the property is unset or not a valid integer.
     */
    private static final int MUTICAST_PORT = Integer.getInteger("aladdin.udp.port", 4002);
    private AladdinApplication app;
    private RemoteNASController nasController;
    /**
     * Milliseconds the remote loop keeps trying before it reports a timeout.
     */
    private static final int INIT_REMOTE_TIMEOUT = 60 * 1000;

    /**
     * Both fields are replaced on every runUdpThread call, so stopTryInitUdpConnection only
     * reaches the most recent attempt.
     */
    private UdpConnection udpConn;
    private KillableRunnable udpConnectectionTask;

    public enum ConnectionError{
        ANOTHER_USER_GW_ERROR,
        DISCOVER_GW_FAILED,
        INIT_REMOTE_GW_TIMEOUT
    }

    public UdpConnectionManager(AladdinApplication app)
    {
        this.app = app;
        this.nasController = app.getAladdinController().getRemoteNASController();
    }

    private void runUdpThread(final boolean remote)
    {
        // Ends any earlier attempt before its fields are overwritten, so that attempt is not left
        // running out of reach.
        stopTryInitUdpConnection();
        udpConnectectionTask = new KillableRunnable() {
            @Override
            protected void doWork() {
                try {
                    CrashlyticsLog.d(TAG, "start udp connection remote: " + remote);
                    final Object networkId = app.getNetworkId();
                    // The last flag is true only in local mode with no known network id.
                    udpConn = new UdpConnection(UdpConnectionManager.this, MUTICAST_PORT, networkId == null && !remote);

                    // Built once and resent unchanged each round; an unknown network id goes out
                    // as JSON null.
                    JSONObject json = new JSONObject();
                    json.put("packet_type", 1);
                    json.put("network_id", networkId == null?JSONObject.NULL:networkId);
                    json.put("device_id", JSONObject.NULL);
                    json.put("device_type", -1);

                    udpConn.startMessageReceiver();

                    long initRemoteAttemptStartTime = new Date().getTime();

                    // Local mode loops until stopped; remote mode loops until the init timeout expires
                    do {

                        // Exits once the task is killed, the connection is cancelled or a Redis
                        // connection exists, for example after tryInitRemoteConnection succeeded
                        // on an earlier round.
                        if (isKilled() || udpConn.isCancelled() || app.getRedis() != null) {
                            // Remote mode with Redis already up but no UDP link keeps resending
                            // every 10 seconds until killed or cancelled, instead of returning at
                            // once.
                            if (!isKilled() &&
                                    remote && app.getRedis() != null && !udpConn.isConnected())
                            {
                                udpConn.setAdding(false);
                                udpConn.startMessageReceiver();
                                while( !isKilled() && !udpConn.isCancelled() ){

                                    CrashlyticsLog.d(TAG, "Retry connect by udp");
                                    udpConn.sendMessage(json.toString());
                                    Thread.sleep(10*1000);
                                }
                            }
                            return;
                        }

                        udpConn.sendMessage(json.toString());

                        Thread.sleep(3*1000);
                        // Local mode never ends through the loop condition. In remote mode
                        // tryInitRemoteConnection runs after every round, before the clock check,
                        // and a true result forces another round where the Redis check can end it.
                        // At 3 s per round, the 60 s limit allows about 20 sends.
                        CrashlyticsLog.d(TAG, "try init remote connection");

                    } while (!remote || tryInitRemoteConnection(nasController)
                                || (new Date().getTime() - initRemoteAttemptStartTime) < INIT_REMOTE_TIMEOUT);

                    // Reached only in remote mode, once the device is inactive and 60 s have
                    // passed.
                    CrashlyticsLog.d(TAG, "init remote connection timeout");

                    udpConn.stopReceiveMessages();
                    udpConnectionError(ConnectionError.INIT_REMOTE_GW_TIMEOUT);

                } catch (Exception e) {
                    // Any failure, including an interrupted sleep or a bad context cast, ends the
                    // thread here without reporting a ConnectionError.
                    e.printStackTrace();
                }
            }
        };
        new Thread(udpConnectectionTask).start();
    }

    /**
     * kill only flags the task; the worker notices at its next check, which can come up to one
     * sleep later.
     */
    public void stopTryInitUdpConnection()
    {
        CrashlyticsLog.d(TAG, "stopTryInitUdpConnection");

        if (udpConn != null)
            udpConn.stopReceiveMessages();

        if (udpConnectectionTask != null)
            udpConnectectionTask.kill();
    }

    private boolean tryInitRemoteConnection(RemoteNASController nasController)
    {
        CrashlyticsLog.d(TAG, "tryInitRemoteConnection");

        boolean isDeviceActive = false;
        // The assignment sits inside the condition, so while Redis exists the NAS is not queried
        // and isDeviceActive stays false.
        if (app.getRedis() == null && (isDeviceActive = nasController.isDeviceActive()))
        {
            CrashlyticsLog.d(TAG, "tryInitRemoteConnection success");

            if (udpConn != null)
                udpConn.stopReceiveMessages();

            // Redis setup and navigation are posted to the UI thread, so the calling loop only
            // sees the new Redis on a later round.
            AladdinActivity activity = (AladdinActivity)(app.getCurrentContext());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CrashlyticsLog.d(TAG, "Remote connection init");

                    RedisConnection.initRemoteConnection(app);

                    if (!app.isInsideApp())
                        BaseNavigationUtils.startHomeActivity(app);
                }
            });
        }

        return isDeviceActive;
    }

    public void runUdpThread()
    {
        runUdpThread(false);
    }

    public void runUdpRemoteThread()
    {
        runUdpThread(true);
    }

    public void receiveUdpResponse(final String leader_id, final String webdis_port, final String network_id, final boolean isNewGateway)
    {
        CrashlyticsLog.d(TAG, "receiveUdpResponse");
        final AladdinActivity activity = (AladdinActivity)(app.getCurrentContext());
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RedisConnection.init(app, leader_id, webdis_port);
                // A new gateway has its network id fetched afterwards; a known gateway takes the
                // id from the reply.
                if (isNewGateway){
                    app.addNewGateway(true);
                    app.startGetNetworkIdTask();
                }
                else
                {
                    app.setNetworkId(network_id);
                }

                // Runs after either branch, so the device script executes for new and known
                // gateways alike.
                final String formatedLua = String.format(activity.getString(R.string.get_devices_and_newdevices_lua), "*");
                app.redisExecuteScript(formatedLua);
                // Only a known gateway leads home, and only when the app is not already inside.
                if (!isNewGateway && !app.isInsideApp())
                    BaseNavigationUtils.startHomeActivity(app);
            }
        });
    }

    public void udpConnectionError(final ConnectionError error)
    {
        // Local connection is switched on only for ANOTHER_USER_GW_ERROR and off for the other two
        // errors.
        app.setLocalConnection(error.equals(ConnectionError.ANOTHER_USER_GW_ERROR));

        CrashlyticsLog.d(TAG, "udpConnectionError, status: " + error);

        final AladdinActivity activity = (AladdinActivity)(app.getCurrentContext());
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogManager.udpConnectionFailedAlert(error, activity, true);
            }
        });
    }

    public AladdinApplication getApp() {
        return app;
    }
}
