/*
 * Sets up the application's top-level controller. It configures the shared CommClient with the
 * server URL from HttpFactory, then creates the home-monitor and remote-NAS pairing controllers,
 * which callers reach through the two getters.
 */
package com.weldenor.aladdinmobile.controller;

import android.content.Context;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.http.HttpFactory;
import com.weldenor.commonclient.CommClient;

import java.io.IOException;

public class AladdinController extends BasicController {

    private static final String TAG = "AladdinController";

    private HomeMonitorController homeMonitorController;
    private RemoteNASPairController remoteNASController;

    /**
     * The client is started first, then given the CA certificate path from the context, and last
     * the server URL. Any IOException propagates out of the constructor.
     */
    private void initCommClient(String url, Context context) throws IOException {
        CommClient.start();
        CommClient.initCACertificatePath(context);
        CommClient.setServerUrl(url);
    }

    public AladdinController(AladdinApplication app) throws IOException {
        super(app);

        // CommClient is configured before the child controllers are built, so their constructors
        // already run against a started client.
        initCommClient(HttpFactory.getServerUrl(), app);

        homeMonitorController = new HomeMonitorController(app);
        remoteNASController = new RemoteNASPairController(app);
    }

    public HomeMonitorController getHomeMonitorController() {
        return homeMonitorController;
    }

    public RemoteNASPairController getRemoteNASController() {
        return remoteNASController;
    }
}
