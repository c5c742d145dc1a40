/*
 * Binds one UDP socket on the given port with address reuse and broadcast enabled, then uses it
 * both to broadcast text messages wrapped in Message and to listen for JSON replies from gateways.
 * A background thread started by startMessageReceiver reads replies that carry leader_ip and
 * passes the leader address and webdis port to the UdpConnectionManager. The stopReceiveMessages,
 * connected and adding flags are shared between that thread and callers, and isCancelled combines
 * the first two with network state to end the loop. The adding flag selects a 30 s or 3 s receive
 * timeout and decides whether timeouts and unknown gateways are reported as errors.
 */
package com.weldenor.aladdinmobile.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.commoninterface.receivers.NetworkChangeReceiver;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import org.json.JSONObject;

/**
 * The UdpConnection class provides UDP connection between the Gateway and AladdinMobile
 *
 */
public class UdpConnection {

    /**
     * Used as the log tag, the multicast lock tag and the first argument of every outgoing
     * Message.
     */
    private static final String TAG = "UdpConnection";
    public static final int CHECK_UDP_ON_REMOTE_TIMEOUT = 10000;
    /**
     * Milliseconds, passed to setSoTimeout when adding is false.
     */
    public static final int DEFAULT_UDP_TIMEOUT = 3000;
    protected static final int ADDING_TIMEOUT = 30000;

    protected static final Integer BUFFER_SIZE = 4096;

    /**
     * Serves both as the local bound port and as the destination port of every broadcast.
     */
    protected int PORT;
    /**
     * Incoming message.
     */
    protected Message incomingMessage;
    private AladdinApplication app;
    private UdpConnectionManager manager;
    private DatagramSocket socket;
    /**
     * These flags are written by the receiver thread and by callers on other threads, and are read
     * through isCancelled on each loop pass.
     */
    private boolean stopReceiveMessages;
    private boolean connected;
    private boolean adding;

    /**
     * Construct an UdpConnection bound to the given UDP port.
     *
     * @param unicastPort UDP port to bind and broadcast to
     *
     */
    public UdpConnection(UdpConnectionManager manager, int unicastPort, boolean adding) throws IllegalArgumentException {
        // Accepted range is 1025 to 49151, so 1024 itself is rejected.
        if (unicastPort <= 1024 || unicastPort > 49151) {
            throw new IllegalArgumentException();
        }
        this.PORT = unicastPort;
        this.adding = adding;
        this.manager = manager;
        this.app = manager.getApp();
        try {
            // The socket is created unbound so that address reuse can be enabled before bind,
            // because reuse must be set before binding to take effect.
            this.socket = new DatagramSocket(null);
            InetSocketAddress socketAddr = new InetSocketAddress(this.PORT);
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(socketAddr);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts a UDP datagram over Wi-Fi.
     *
     * @param message data for sending
     *
     */
    public boolean sendMessage(String message) throws IllegalArgumentException {
        CrashlyticsLog.d(TAG, "sendMessage start");
        boolean messageSended = true;
        // Null and empty text are rejected before network state is checked.
        if ((message == null) || (message.length() == 0)) {
            throw new IllegalArgumentException();
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Sends only while Wi-Fi is connected and returns false otherwise.
        if ((mWifi != null) && (mWifi.isConnected())) {
            Message msg = new Message(TAG, message);
            // getBytes uses the platform default charset.
            byte[] data = msg.toString().getBytes();
            DatagramPacket packet = null;
            try {
                // The destination comes from the aladdin.udp.address system property and defaults
                // to the limited broadcast address.
                packet = new DatagramPacket(data, data.length, InetAddress.getByName(System.getProperty("aladdin.udp.address", "255.255.255.255")), this.PORT);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return false;
            }
            try {
                socket.send(packet);
                CrashlyticsLog.d(TAG, "sendMessage pocket sended");
            } catch (IOException e) {
                e.printStackTrace();
                messageSended = false;
            }
        } else {
            messageSended = false;
        }
        return messageSended;
    }

    /**
     * Receive messages from Gateway client and processing.
     */
    public void startMessageReceiver() {
        // Receiving runs on its own thread so the blocking receive does not hold up the caller.
        new Thread(new Runnable() {
            public void run() {
                // Both flags are reset so that an earlier stop or connection does not end this run
                // at once.
                stopReceiveMessages = false;
                connected = false;
                // initialize the lock
                WifiManager wim = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                if (wim != null) {
                    // The multicast lock lets Wi-Fi deliver broadcast and multicast datagrams that
                    // Android may otherwise filter out.
                    WifiManager.MulticastLock mcLock = wim.createMulticastLock(TAG);
                    mcLock.acquire();
                }

                // Datagrams longer than 1500 bytes are truncated to the buffer size.
                byte[] message = new byte[1500];
                DatagramPacket p = new DatagramPacket(message, message.length);
                // The saved network id is read once per run and compared with every reply.
                String network_id_saved = app.getNetworkId();

                long receiveMessageStartTime = new Date().getTime();

                while (!isCancelled()) {
                    try {
                        CrashlyticsLog.d(TAG, "Try to receive udp package");
                        // set timeout according to the reason of starting operation (adding connection or checking connection to the remote server)
                        int timeout;
                        if (adding) {
                            timeout = ADDING_TIMEOUT;
                        } else {
                            timeout = DEFAULT_UDP_TIMEOUT;
                        }
                        socket.setSoTimeout(timeout);
                        // receive shrinks the packet length to the last datagram, so it is
                        // restored here; otherwise later datagrams would be cut to the earlier
                        // length.
                        p.setLength(message.length);
                        socket.receive(p);
                        byte[] data = p.getData();
                        int i;
                        // Stops at the first zero byte or at the datagram length: for the 10 bytes
                        // {"a":1} plus three zero bytes, i ends at 7.
                        for (i = 0; i < p.getLength() && data[i] != 0; i++) {
                        }
                        String messageText = new String(data, 0, i, "UTF-8");
                        // Text that is not JSON throws, is logged by the generic catch, and the
                        // loop keeps listening.
                        JSONObject json = new JSONObject(messageText);
                        CrashlyticsLog.d(TAG, "Received udp message " + messageText + ", connected " + connected + ", stop " + stopReceiveMessages);
                        if (!isCancelled()) {
                            if (json.has("leader_ip")) {
                                String network_id = json.getString("network_id");
                                CrashlyticsLog.d(TAG, "network id " + network_id);
                                // The literal string "null" means the gateway has no network yet.
                                // It is reported with the saved id and true, the receiver stops,
                                // and the current activity's progress is updated on the UI thread.
                                if (network_id.equalsIgnoreCase("null") || network_id == null) {
                                    String leader_id = json.getString("leader_ip");
                                    String webdis_port = json.getString("leader_webdis_port");
                                    manager.receiveUdpResponse(leader_id, webdis_port, network_id_saved, true);
                                    stopReceiveMessages = true;
                                    final AladdinActivity activity = (AladdinActivity) app.getCurrentContext();
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            activity.setProgressInfo();
                                        }
                                    });
                                } else {
                                    // A non-blank id missing from the user's gateway list belongs
                                    // to another user. When adding, this is reported as an error
                                    // and receiving stops; otherwise the reply is ignored.
                                    if (!BaseTextUtils.isBlank(network_id) && app.getUserGatewayClients() != null && !app.getUserGatewayClients().contains(network_id)) {
                                        if (adding) {
                                            manager.udpConnectionError(UdpConnectionManager.ConnectionError.ANOTHER_USER_GW_ERROR);
                                            stopReceiveMessages = true;
                                        }
                                        continue;
                                    } else if (network_id.equals(network_id_saved) || network_id_saved == null) {
                                        String leader_id = json.getString("leader_ip");
                                        String webdis_port = json.getString("leader_webdis_port");
                                        manager.receiveUdpResponse(leader_id, webdis_port, network_id, false);
                                        connected = true;
                                    }
                                }
                            } else {
                                // Replies without leader_ip reset the socket timeout, so elapsed
                                // time is checked here. When adding, a non-leader packet at 30500
                                // ms throws, and the catch below handles it as a discovery
                                // timeout.
                                if ((new Date().getTime() - receiveMessageStartTime) >= timeout){
                                    throw new SocketTimeoutException("no leader_ip - timeout");
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        CrashlyticsLog.d(TAG, "SocketTimeoutException");
                        // When not adding, a timeout only retries until the loop is cancelled, for
                        // example by network loss.
                        if (adding) {
                            manager.udpConnectionError(UdpConnectionManager.ConnectionError.DISCOVER_GW_FAILED);
                            stopReceiveMessages = true;
                        }
                    } catch (Exception e) {
                        CrashlyticsLog.d(TAG, "Exception " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Stops receiving messages and closes the socket, which frees its port.
     */
    public void stopReceiveMessages() {
        // The flag is set before close so that the receiver thread, woken by the close, sees the
        // stop and exits.
        this.stopReceiveMessages = true;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Check network connection and also is canceled.
     */
    public boolean isCancelled() {
        // Any one of a stop request, an accepted connection or lost network connectivity ends the
        // receive loop.
        return this.stopReceiveMessages || this.connected || !NetworkChangeReceiver.isConnected();
    }

    /**
     * Return connected param.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns null; subclasses may override.
     */
    protected Runnable getIncomingMessageAnalyseRunnable() {
        return null;
    }

    /**
     * Takes effect on the receiver's next loop pass, since timeout and error handling read adding
     * on every iteration.
     */
    public void setAdding(boolean adding){
        this.adding = adding;
    }
}
