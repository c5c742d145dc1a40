package com.weldenor.aladdinmobile.http;

/**
 * The UdpConnectionInterface class.
 * <p/>
 */
public interface UdpConnectionInterface {

    /**
     * Responds to Gateway client's UDP packets is received.
     *
     * @param gatewayClientIP      ip address of a Gateway Client
     * @param webdiscPort          port of a Gateway Client
     * @param networkId     id of a Gateway Client
     */
    void receiveUdpResponse(String gatewayClientIP, String webdiscPort, String networkId, boolean isLocal);

    /**
     * Responds to Gateway client's UDP packet is not received.
     */
    void notFoundUdpResponse(boolean wpsRequired);
}
