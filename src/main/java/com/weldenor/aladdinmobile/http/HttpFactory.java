/*
 * Builds every hub endpoint string from one base URL followed by "/app". The base comes from the
 * aladdin.server.url system property, with a default when it is unset. Path constants hold either
 * fixed paths or String.format templates. Most getters return base plus path, and the Facebook and
 * delete-token getters fill their templates themselves. The recording, event and snapshot getters
 * return unfilled templates that callers must format. getHttpClient gives each RequestAsyncTask a
 * fresh Apache client with connect and read timeouts.
 */
package com.weldenor.aladdinmobile.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Factory for server URLs and HTTP clients.
 */
public class HttpFactory {

	/**
	 * Read once when the class loads, so changing the property afterwards does not affect any URL.
	 */
	protected static final String SERVER_URL = System.getProperty("aladdin.server.url", "http://server.example");
	/**
	 * Every getter prefixes this, so each path below is relative to /app.
	 */
	protected static final String SERVER_URL_APP = SERVER_URL + "/app";
	protected static final String AUTHORIZATION_URL = "/hm/user/authenticate";
	/**
	 * Positional placeholders: %1$s is the access token and %2$s the remember-me flag as true or
	 * false.
	 */
	protected static final String FACEBOOK_LOGIN_URL = "/sso?provider=facebook&accessToken=%1$s&rememberMe=%2$s";
	protected static final String REGISTRATION_URL = "/hm/user/register";
	protected static final String CHANGE_PASSWORD_URL = "/hm/user/changePassword";
	/**
	 * Ends with ? so HttpClient can append the email directly as the query string.
	 */
	protected static final String RESET_PASSWORD_URL = "/hm/user/forgotPassword?";
	protected static final String GET_DEVICES_URL = "/hm/ld?class=camera";
	protected static final String GET_GATEWAY_URL = "/hm/ld?class=gateway";
	protected static final String GET_EVENTS_URL = "/hm/event";
	/**
	 * Needs an integer event id for %d and a session id string for %s.
	 */
	protected static final String GET_EVENT_VIDEO_URL = "/event/video?eventId=%d&JSESSIONID=%s";
	protected static final String GET_EVENT_IMAGE_URL = "/event/image?eventId=%d";
	protected static final String GET_SNAPSHOT_URL = "/hm/event?token=%s&type=snapshot";
	/**
	 * Video length is fixed at 30 in the path; callers fill in only the token.
	 */
	protected static final String START_VIDEO_RECORDING_URL = "/hm/event?token=%s&type=video&videoLength=30";
	protected static final String STOP_RECORDING_URL = "/hm/event/stop?token=%s";
	protected static final String GENERATE_TOKEN_URL = "/hm/notification/generateToken";
	protected static final String UPDATE_TOKEN_URL = "/hm/notification/update";
	protected static final String DELETE_TOKEN_URL = "/hm/notification/%s";
	protected static final String RECORDING_URL = "/hm/ld/%d/recording?isRecording=%s";
	protected static final String REMEMBER_ME_URL = "/hm/user/check";
	protected static final String LOGOUT_URL = "/hm/user/logout";
	/**
	 * CHANGE_EMAIL_URL, GET_DELETE_ACCOUNT_URL and GET_USER_EMAIL share one path. HttpClient tells
	 * them apart by method: PUT, DELETE and GET.
	 */
	protected static final String CHANGE_EMAIL_URL = "/hm/user";
	protected static final String GET_DELETE_ACCOUNT_URL = "/hm/user";
	protected static final String GET_USER_EMAIL = "/hm/user";

	public static String getServerUrl() {
		return SERVER_URL_APP;
	}

	/**
	 * Plain concatenation with no separator, so extension must begin with / or ?.
	 */
	public static String getServerUrl(String extension) {
		return SERVER_URL_APP + extension;
	}

	public static String getFacebookLoginUrl(String facebookToken, boolean rememberMe) {
		// Token "t" with true gives base +
		// /app/sso?provider=facebook&accessToken=t&rememberMe=true.
		return getServerUrl(String.format(FACEBOOK_LOGIN_URL, facebookToken, String.valueOf(rememberMe)));
	}

	public static String getAuthorizationUrl() {
		return getServerUrl(AUTHORIZATION_URL);
	}

	public static String getRegistrationUrl() {
		return getServerUrl(REGISTRATION_URL);
	}

	public static String getChangePasswordUrl() {
		return getServerUrl(CHANGE_PASSWORD_URL);
	}

	public static String getResetPasswordUrl() {
		return getServerUrl(RESET_PASSWORD_URL);
	}

	public static String getDevicesUrl() {
		return getServerUrl(GET_DEVICES_URL);
	}

	public static String getGatewayUrl() {
		return getServerUrl(GET_GATEWAY_URL);
	}

	public static String getEventsUrl() {
		return getServerUrl(GET_EVENTS_URL);
	}

	public static String getDeleteAccountUrl() {
		return getServerUrl(GET_DELETE_ACCOUNT_URL);
	}

	public static String getGenerateTokenUrl() {
		return getServerUrl(GENERATE_TOKEN_URL);
	}

	public static String getUpdateTokenUrl() {
		return getServerUrl(UPDATE_TOKEN_URL);
	}

	public static String getDeleteTokenUrl(String token) {
		// "abc" gives base + /app/hm/notification/abc.
		return getServerUrl(String.format(DELETE_TOKEN_URL, token));
	}

	/**
	 * Returns the template with %s still unfilled; HttpClient formats the camera id into it.
	 */
	public static String stopRecordingUrl() {
		return SERVER_URL_APP + STOP_RECORDING_URL;
	}

	public static String startVideoRecordingUrl() {
		return SERVER_URL_APP + START_VIDEO_RECORDING_URL;
	}

	public static String getSnaphotUrl() {
		return SERVER_URL_APP + GET_SNAPSHOT_URL;
	}

	public static String getEventImageUrl() {
		return SERVER_URL_APP + GET_EVENT_IMAGE_URL;
	}

	public static String getEventVideoUrl() {
		return SERVER_URL_APP + GET_EVENT_VIDEO_URL;
	}

	/**
	 * Returned unfilled, so callers must pass an integer id for %d, or String.format throws
	 * IllegalFormatConversionException.
	 */
	public static String getRecordingUrl() {
		return SERVER_URL_APP + RECORDING_URL;
	}

	public static String getRememberMeUrl() {
		return SERVER_URL_APP + REMEMBER_ME_URL;
	}

	public static String getLogoutUrl() {
		return SERVER_URL_APP + LOGOUT_URL;
	}

	public static String getChangeEmailUrl() {
		return SERVER_URL_APP + CHANGE_EMAIL_URL;
	}

	public static String getUserDetailsUrl() {
		return SERVER_URL_APP + GET_USER_EMAIL;
	}

	/**
	 * Builds a new client on every call; RequestAsyncTask calls this in its constructor, so each
	 * request gets its own client.
	 */
	public static DefaultHttpClient getHttpClient() {
		final HttpParams httpParameters = new BasicHttpParams();
		final int timeoutConnection = 5000;
		// Allows 5000 ms to establish the connection.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		final int timeoutSocket = 8000;
		// Allows at most 8000 ms of waiting for data once connected.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		return client;
	}

}
