/*
 * Turns network-change broadcasts into AladdinEventBus events that report whether wired or
 * wireless connectivity is available, and the Redis reader listens for those events. Broadcasts
 * for other network types are ignored.
 */
package com.weldenor.aladdincore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;

public class ConnectivityReceiver extends BroadcastReceiver {
	private ConnectivityManager connManager;
	
	public ConnectivityReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The network type comes from the broadcast's networkType extra. A missing extra gives -1,
		// and the broadcast is then ignored.
		int networkType = intent.getIntExtra("networkType", -1);
		if (networkType == ConnectivityManager.TYPE_ETHERNET || networkType == ConnectivityManager.TYPE_WIFI) {
			// Initialize the Connectivity Manager
			if (connManager == null) {
				connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			
			// Check whether ethernet or wifi is connected or connecting
		    final NetworkInfo ethernetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		    final NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    // NETWORK_CONNECTED is sent when either ethernet or wifi is connected or connecting,
		    // even if the broadcast was about the other type.
		    if ((ethernetInfo != null && ethernetInfo.isConnectedOrConnecting()) || (wifiInfo != null && wifiInfo.isConnectedOrConnecting())) {
		    	AladdinEventBus.send(EventConstants.NETWORK_CONNECTED);
		    } else {
		    	AladdinEventBus.send(EventConstants.NETWORK_DISCONNECTED);
		    }
		}
	}

}
