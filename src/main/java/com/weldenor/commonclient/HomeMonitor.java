/*
 * Provides one shared instance whose native methods cover the viewer, renderers, video, audio and
 * commands, and whose six private dispatch methods carry events from native code back to Java
 * listeners. A caller registers at most one listener per event type with the matching setter; a
 * later call replaces it and null clears it. When an event arrives, its dispatch method forwards
 * the arguments unchanged to that listener, or logs an error through logCallbackUnregistered if
 * none is set, so the event is dropped.
 */
package com.weldenor.commonclient;

import android.util.Log;

public class HomeMonitor {

	private static final String TAG = "HomeMonitor";
	/**
	 * Built eagerly when the class loads; with the constructor private, getInstance always returns
	 * this same object.
	 */
	private static HomeMonitor instance = new HomeMonitor();
	
	/**
	 * All six listener slots start null; events that arrive before their setter runs are only
	 * logged.
	 */
	private ConnectionStatusCallback connectionStatusCallbackReference = null;
	private	NextVideoFrameCallback nextVideoFrameCallbackReference = null;
	private SendCommandCallback sendCommandCallbackReference = null;
	private ErrorCallback errorCallbackReference = null;
	private OpenGLRendererCallback openGLRendererCallbackReference = null;
	private HwH264RendererCallback hwH264RendererCallbackReference = null;
	
	private HomeMonitor() {
	}
	
	public void setConnectionStatusCallbackReference(final ConnectionStatusCallback connectionStatusCallbackReference) {
		this.connectionStatusCallbackReference = connectionStatusCallbackReference;
	}
	
	public void setNextVideoFrameCallbackReference(final NextVideoFrameCallback nextVideoFrameCallbackReference) {
		this.nextVideoFrameCallbackReference = nextVideoFrameCallbackReference;
	}
	
	public void setSendCommandCallbackReference(final SendCommandCallback sendCommandCallbackReference) {
		this.sendCommandCallbackReference = sendCommandCallbackReference;
	}
	
	public void setErrorCallbackReference(final ErrorCallback errorCallbackReference) {
		this.errorCallbackReference = errorCallbackReference;
	}
	
	public void setOpenGLRendererCallbackReference(final OpenGLRendererCallback openGLRendererCallbackReference) {
		this.openGLRendererCallbackReference = openGLRendererCallbackReference;
	}
	
	public void setHwH264RendererCallbackReference(final HwH264RendererCallback hwH264RendererCallbackReference) {
		this.hwH264RendererCallbackReference = hwH264RendererCallbackReference;
	}
	
	public static HomeMonitor getInstance() {
		return instance;
	}
	
	public native void finalizeViewer();
	
	public native long getTotalUsage();
	
	public native void initViewer();
	
	public native int requestOpenGLRenderer(int ldId);
	
	public native boolean initOpenGLRenderer(int openGLRendererId, int width, int height, boolean blackAndWhiteImage);
	
	public native void lockOpenGLMutex();
	
	public native boolean renderOpenGL(int openGLRendererId);
	
	public native boolean renderOpenGLToImage(int openGLRendererId);
	
	public native void stopOpenGLRenderer(int openGLRendererId);
	
	public native void unlockOpenGLMutex();
	
	public native int requestHwH264Renderer(int ldId);
	
	public native boolean initHwH264Renderer(int hwH264RendererId, int width, int height, boolean blackAndWhiteImage);
	
	public native boolean renderHwH264(int hwH264RendererId);
	
	public native void stopHwH264Renderer(int hwH264RendererId);
	
	public native void stopViewer();
	
	public native void startViewer(String basicUrl);
	
	public native int startVideoLocal(String fileURL);

	public native boolean startVideo(int ldId, boolean continuous);
	
	public native void stopVideo(int ldId);
	
	public native boolean startTwoWayAudio(int ldId);
	
	public native boolean stopTwoWayAudio(int ldId);
	
	public native void mute(int ldId);
	
	public native void unmute(int ldId);
	
	public native void muteAll();
	
	public native void unmuteAll();
	
	public native boolean setMicrophoneGain(int ldId, float microphoneGain);
	
	public native boolean sendCommand(int ldId, String command);
	
	public native boolean getSingleImages(int numberOfImages, boolean saveAsFile, float imageRate);
	
	/**
	 * Used by all six dispatch methods, so an event with no listener yields an error log line
	 * under TAG instead of a NullPointerException.
	 */
	private void logCallbackUnregistered(String calbackName) {
		Log.e(TAG, calbackName + " called from JNI code but no " + calbackName + " is registered");
	}
	
	public interface ConnectionStatusCallback {
		void call(int status, boolean microphoneStatus);
	}
	
	/**
	 * The log text names it as called from JNI code, where methods are found by name and
	 * signature, so its name and parameter types must not change even though no Java code in this
	 * class calls it.
	 */
	private void connectionStatusCallback(int status, boolean microphoneStatus) {
		if (connectionStatusCallbackReference != null) {
			connectionStatusCallbackReference.call(status, microphoneStatus);
		}
		else {
			logCallbackUnregistered("connectionStatusCallback");
		}
	}

	public interface NextVideoFrameCallback {
		void call(byte[] pixelData, int openGLRendererId);
	}
	
	/**
	 * pixelData is passed on as the same array reference, together with openGLRendererId.
	 */
	private void nextVideoFrameCallback(byte[] pixelData, int openGLRendererId) {
		if (nextVideoFrameCallbackReference != null) {
			nextVideoFrameCallbackReference.call(pixelData, openGLRendererId);
		}
		else {
			logCallbackUnregistered("nextVideoFrameCallback");
		}
	}
	
	public interface SendCommandCallback {
		void call(String xml, boolean success);
	}
	
	private void sendCommandCallback(String xml, boolean success) {
		if (sendCommandCallbackReference != null) {
			sendCommandCallbackReference.call(xml, success);
		}
		else {
			logCallbackUnregistered("sendCommandCallback");
		}
	}
	
	public interface ErrorCallback {
		void call(String errorMessage, int errorCode);
	}
	
	/**
	 * errorMessage and errorCode are handed over as given; no mapping or logging of the error
	 * itself happens here.
	 */
	private void errorCallback(String errorMessage, int errorCode) {
		if (errorCallbackReference != null) {
			errorCallbackReference.call(errorMessage, errorCode);
		}
		else {
			logCallbackUnregistered("errorCallback");
		}
	}
	
	public interface OpenGLRendererCallback {
		void call(int index);
	}
	
	/**
	 * The value is named status here and index in OpenGLRendererCallback, but it reaches the
	 * listener unchanged.
	 */
	private void openGLRendererCallback(int status) {
		if (openGLRendererCallbackReference != null) {
			openGLRendererCallbackReference.call(status);
		}
		else {
			logCallbackUnregistered("openGLRendererCallback");
		}
	}
	
	public interface HwH264RendererCallback {
		void call(int index, byte[] frame);
	}
	
	/**
	 * As with openGLRendererCallback, the int is passed as the listener's index argument and frame
	 * is forwarded as the same array reference.
	 */
	private void hwH264RendererCallback(int status, byte[] frame) {
		if (hwH264RendererCallbackReference != null) {
			hwH264RendererCallbackReference.call(status, frame);
		}
		else {
			logCallbackUnregistered("hwH264RendererCallback");
		}
	}

}
