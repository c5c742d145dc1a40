/*
 * Provides one shared instance for a native service covering accounts, login, devices, cache
 * settings and pairing, plus twelve listener slots for results reported back from native code.
 * Most requests return void, so their outcome reaches Java only when native code calls one of the
 * private dispatch methods, which forwards it to the listener set through the matching setter. A
 * few natives, such as getSessionId, deviceCount and deviceWithId, return their value directly.
 * Because dispatch checks the slot only at the moment of the call, a result that arrives before
 * its setter runs is logged and lost.
 */
package com.weldenor.commonclient;

import android.util.Log;

import com.weldenor.commonclient.model.Device;

public class RemoteNAS {

	/**
	 * The trailing space is part of the tag, so log lines appear under that exact string, space
	 * included.
	 */
	private static final String TAG = "RemoteNAS ";
	
	/**
	 * Built eagerly at class load; the private constructor means getInstance always returns this
	 * object.
	 */
	private static RemoteNAS instance = new RemoteNAS();
	
	/**
	 * Each slot holds at most one listener; calling its setter again replaces it, and passing null
	 * makes later results only get logged.
	 */
	private RegisterCallback registerCallbackReference = null;
	private ResetPasswordCallback resetPasswordCallbackReference = null;
	private ChangePasswordCallback changePasswordCallbackReference = null;
	private ChangeExpiredPasswordCallback changeExpiredPasswordCallbackReference = null;
	private RemoveUserCallback removeUserCallbackReference = null;
	private LoginCallback loginCallbackReference = null;
	private MoveFolderCallback moveFolderCallbackReference = null;
	private DiscoverStargateCallback discoverStargateCallbackReference = null;
	private PairStargateCallback pairStargateCallbackReference = null;
	private ActivateLanDeviceCallback activateLanDeviceCallbackReference = null;
	private ActiveCallback activeCallbackReference = null;
	private ConfigurationCallback configurationCallbackReference = null;
	
	private RemoteNAS() {
	}
	
	public void setRegisterCallback(final RegisterCallback callback) {
		this.registerCallbackReference = callback;
	}
	
	public void setResetPasswordCallback(final ResetPasswordCallback callback) {
		this.resetPasswordCallbackReference = callback;
	}

	public void setChangePasswordCallback(final ChangePasswordCallback callback) {
		this.changePasswordCallbackReference = callback;
	}
	
	public void setChangeExpiredPasswordCallback(final ChangeExpiredPasswordCallback callback) {
		this.changeExpiredPasswordCallbackReference = callback;
	}
	
	public void setLoginCallback(final LoginCallback callback) {
		this.loginCallbackReference = callback;
	}
	
	public void setRemoveUserCallback(final RemoveUserCallback callback) {
		this.removeUserCallbackReference = callback;
	}
	
	public void setMoveFolderCallback(final MoveFolderCallback callback) {
		this.moveFolderCallbackReference = callback;
	}
	
	public void setDiscoverStargateCallback(final DiscoverStargateCallback callback) {
		this.discoverStargateCallbackReference = callback;
	}
	
	public void setPairStargateCallback(final PairStargateCallback callback) {
		this.pairStargateCallbackReference = callback;
	}
	
	public void setActivateLanDeviceCallback(final ActivateLanDeviceCallback callback) {
		this.activateLanDeviceCallbackReference = callback;
	}
	
	public void setActiveCallback(final ActiveCallback callback) {
		this.activeCallbackReference = callback;
	}
	
	public void setConfigurationCallback(final ConfigurationCallback callback) {
		this.configurationCallbackReference = callback;
	}
	
	public static RemoteNAS getInstance() {
		return instance;
	}
	
	public native void init(String serverUrl);
	
	public native void stop();
	
	/**
	 * Returns nothing to Java. LoginCallback's second argument is a String named
	 * authenticationCookie, the same name as autologin's parameter, and createAuthenticationCookie
	 * is a flag passed straight to native code.
	 */
	public native void login(String username, String password, boolean createAuthenticationCookie);
	
	public native void autologin(String authenticationCookie);
	
	public native String getSessionId();
	
	public native void changePassword(String password, String newPassword);
	
	public native void changeExpiredPassword(String newPassword, String confirmNewPassword, String password);

	public native void showActivationCode();
	
	public native void register(String firstName, String lastName, String invitationCode, String username);
	
	public native void resetPassword(String username);
	
	public native void removeUser();
	
	public native void moveFolder(int destinationLdId, String srcDirectory, String destDirectory);
	
	public native void unshareDevice(int vestiaId, String vestiaUsername);
	
	public native void setupRnas(String name, String password, long serverId);

	/**
	 * The Device is created by native code; Java does no range check on index, so out-of-range
	 * handling is left to the native side.
	 */
	public native Device deviceAtIndex(int index);
	
	public native void addDevice(String invitationCode);
	
	/**
	 * Takes a list position like deviceAtIndex, not the vestiaId that deviceWithId and
	 * unshareDevice take.
	 */
	public native void removeDevice(int index);
	
	public native void refreshDeviceList();
	
	public native int deviceCount();

	public native Device deviceWithId(int vestiaId);
	
	public native void discoverStargate();
	
	public native void pairStargate(String ip, String pin, String model);
	
	public native void activateLanDevice(String username);
	
	public native void setCacheMaxDiskSpace(long maxDiskSpace);
	
	public native boolean isSupportSortingByDate(int vahi);
	
	public native int getUploadBlockSize(int vahi);
	
	public native boolean isLocalTunnelType(int vahi);

	/**
	 * Every listener interface has a single call method, so a lambda or method reference can be
	 * passed to its setter.
	 */
	public interface RegisterCallback {
		void call(int errorCode, String message);
	}
	
	public interface ResetPasswordCallback {
		void call(boolean success, String message);
	}
	
	public interface ChangeExpiredPasswordCallback {
		void call(boolean success);
	}
	
	public interface ChangePasswordCallback {
		void call(boolean passwordOk, String message);
	}
	
	public interface RemoveUserCallback {
		void call(boolean success, String emailSent);
	}
	
	public interface LoginCallback {
		void call(int errorCode, String authenticationCookie);
	}
	
	public interface MoveFolderCallback {
		void call(boolean success);
	}
	
	public interface DiscoverStargateCallback {
		void call(int operationStatus, String ip, String model);
	}
	
	public interface PairStargateCallback {
		void call(int operationStatus, String name);
	}
	
	public interface ActivateLanDeviceCallback {
		void call(int status);
	}	
	
	public interface ActiveCallback {
		void call(int status, int vestiaId);
	}
	
	public interface ConfigurationCallback {
		void call(int status);
	}
	
	/**
	 * The log text says these dispatch methods are called from JNI code, where lookup is by name
	 * and signature, so their names and parameter types must stay fixed even though nothing in
	 * this class calls them.
	 */
	private void registerCallback(int errorCode, String message) {
		if (registerCallbackReference != null) {
			registerCallbackReference.call(errorCode, message);
		}
		else {
			Log.e(TAG, "registerCallback called from JNI code but no registerCallback is registered");
		}
	}	
	
	/**
	 * success and message are forwarded as received; a null message from native code would reach
	 * the listener as null.
	 */
	private void resetPasswordCallback(boolean success, String message) {
		if (resetPasswordCallbackReference != null) {
			resetPasswordCallbackReference.call(success, message);
		}
		else {
			Log.e(TAG, "resetPasswordCallback called from JNI code but no resetPasswordCallback is registered");
		}
	}
	
	/**
	 * The names here differ from ChangePasswordCallback's: successfullyChangedPassword arrives as
	 * passwordOk and errorDescription as message.
	 */
	private void changePasswordCallback(boolean successfullyChangedPassword, String errorDescription) {
		if (changePasswordCallbackReference != null) {
			changePasswordCallbackReference.call(successfullyChangedPassword, errorDescription);
		}
		else {
			Log.e(TAG, "changePasswordCallback called from JNI code but no changePasswordCallback is registered");
		}
	}	
	
	private void changeExpiredPasswordCallback(boolean success) {
		if (changeExpiredPasswordCallbackReference != null) {
			changeExpiredPasswordCallbackReference.call(success);
		}
		else {
			Log.e(TAG, "changeExpiredPasswordCallback called from JNI code but no changeExpiredPasswordCallback is registered");
		}
	}
	
	/**
	 * emailSenderUsername is handed to the listener parameter named emailSent; only the name
	 * differs, the String is the same.
	 */
	private void removeUserCallback(boolean success, String emailSenderUsername) {
		if (removeUserCallbackReference != null) {
			removeUserCallbackReference.call(success, emailSenderUsername);
		}
		else {
			Log.e(TAG, "removeUserCallback called from JNI code but no removeUserCallback is registered");
		}
	}
	
	/**
	 * The int named status here fills the listener's errorCode argument; no translation of the
	 * code happens in Java.
	 */
	private void loginCallback(int status, String authenticationCookie) {
		if (loginCallbackReference != null) {
			loginCallbackReference.call(status, authenticationCookie);
		}
		else {
			Log.e(TAG, "loginCallback called from JNI code but no loginCallback is registered");
		}
	}
	
	/**
	 * Carries only a boolean, with no folder paths, so a caller needing to match it to a
	 * moveFolder call must track that itself.
	 */
	private void moveFolderCallback(boolean success) {
		if (moveFolderCallbackReference != null) {
			moveFolderCallbackReference.call(success);
		}
		else {
			Log.e(TAG, "moveFolderCallback called from JNI code but no moveFolderCallback is registered");
		}
	}	
	
	/**
	 * Forwards its second argument, named mac here, into the parameter that
	 * DiscoverStargateCallback names ip; the String itself is passed unchanged along with model.
	 */
	private void discoverStargateCallback(int operationStatus, String mac, String model) {
		if (discoverStargateCallbackReference != null) {
			discoverStargateCallbackReference.call(operationStatus, mac, model);
		}
		else {
			Log.e(TAG, "discoverStargateCallback called from JNI code but no discoverStargateCallback is registered");
		}
	}
	
	/**
	 * Forwards the String named mac here into the parameter PairStargateCallback names name, with
	 * operationStatus unchanged.
	 */
	private void pairStargateCallback(int operationStatus, String mac) {
		if (pairStargateCallbackReference != null) {
			pairStargateCallbackReference.call(operationStatus, mac);
		}
		else {
			Log.e(TAG, "pairStargateCallback called from JNI code but no pairStargateCallback is registered");
		}
	}
	
	private void activateLanDeviceCallback(int status) {
		if (activateLanDeviceCallbackReference != null) {
			activateLanDeviceCallbackReference.call(status);
		}
		else {
			Log.e(TAG, "activateLanDeviceCallback called from JNI code but no activateLanDeviceCallback is registered");
		}
	}
	
	/**
	 * Passes two ints in the same order as ActiveCallback.call; swapping them here would not be
	 * caught by the compiler since both are int.
	 */
	private void activeCallback(int status, int vestiaId) {
		if (activeCallbackReference != null) {
			activeCallbackReference.call(status, vestiaId);
		}
		else {
			Log.e(TAG, "activeCallback called from JNI code but no activeCallback is registered");
		}
	}
	
	/**
	 * Same pattern as activateLanDeviceCallback: one int status, forwarded or logged, with nothing
	 * stored on this object.
	 */
	private void configurationCallback(int status) {
		if (configurationCallbackReference != null) {
			configurationCallbackReference.call(status);
		}
		else {
			Log.e(TAG, "configurationCallback called from JNI code but no configurationCallback is registered");
		}
	}
	
}
