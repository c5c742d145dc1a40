/*
 * Loads three native libraries once at class initialization and exposes static native setters plus
 * start and stop. initCACertificatePath copies the bundled raw certificate resource into the app's
 * files directory and passes the resulting path to setCACertificatePath, which takes a file path
 * rather than a resource.
 */
package com.weldenor.commonclient;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommClient {

	private static final String TAG = "HomeMonitor";
	
	static {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("ffmpeg-hm");
		System.loadLibrary("CommClientJNI");
		Log.d(TAG, "libraries loaded");
	}
	
	public static void initCACertificatePath(Context context) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(R.raw.cacerts);
		String cacertDestPath = context.getFilesDir().getAbsolutePath() + "/cacert.pem";
		FileOutputStream outputStream = new FileOutputStream(cacertDestPath);
		byte[] buf = new byte[4096];
		int read;		
		// Copies in 4096-byte chunks until read returns -1; writing only the bytes actually read
		// keeps a short last chunk exact.
		while ((read = inputStream.read(buf)) != -1) {
			outputStream.write(buf, 0, read);
		}	
		outputStream.close();
		setCACertificatePath(cacertDestPath);
	}

	public static native void setServerUrl(String serverURL);
	public static native void setUserAgent(String userAgentString);
	public static native void setCACertificatePath(String caCertPemPath);
	public static native void setDLNAControlPath(String staticControlPath);
	
	public static native void start();
	public static native void stop();
	
}
