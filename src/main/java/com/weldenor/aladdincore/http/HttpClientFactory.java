/*
 * Builds Apache HTTP clients with fixed timeouts: 5000 ms to open a connection and 8000 ms of
 * silence allowed while waiting for data on the socket.
 */
package com.weldenor.aladdincore.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 8000;

    /**
     * Returns a new client on each call; callers shut its connection manager down when done.
     */
    public static HttpClient getDefaultHttpClient() {
        // A fresh params object per call, so no two clients share settings.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        return new DefaultHttpClient(params);
    }

}
