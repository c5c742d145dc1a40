/*
 * Turns JSON replies from the server into UI actions and application state for the login, signup,
 * account, gateway, camera and event screens. Each parse method reads a status string and maps
 * known values to a success callback or to a string resource shown through the activity or
 * DialogManager, with a generic error for other cases. Login runs as a chain that shares one
 * HttpClient and the AladdinApplication. An authorization or remember-me reply stores the session
 * through onLogin and requests devices; parseGetDevicesResponse registers cameras and requests the
 * gateway; parseGetGatewayResponse stores the network id and then either sends a UDP probe or
 * opens the WPS gateway screen. A null response is handled apart from a reply with an unknown
 * status.
 */
package com.weldenor.aladdinmobile.http;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AccountActivity;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.BaseLoginActivity;
import com.weldenor.aladdinmobile.activity.ChangeEmailActivity;
import com.weldenor.aladdinmobile.activity.ChangePasswordActivity;
import com.weldenor.aladdinmobile.activity.LoginActivity;
import com.weldenor.aladdinmobile.activity.ResetPasswordActivity;
import com.weldenor.aladdinmobile.activity.SignupActivity;
import com.weldenor.aladdinmobile.activity.WpsGatewayActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.events.EventsActivity;
import com.weldenor.aladdinmobile.form.BaseDynamicForm;
import com.weldenor.aladdinmobile.form.DynamicForm;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.manager.TextManager;
import com.weldenor.aladdinmobile.model.CommonCamera;
import com.weldenor.aladdinmobile.model.Event;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ResponseFactory class provides convenient methods for parsing HTTP responses from server.
 * Methods work with methods from the HttpClient class.
 *
 */
public class ResponseFactory {

    /**
     * Log tag for the CrashlyticsLog calls in the logout and token parsers.
     */
    private static final String TAG = "ResponseFactory";

    /**
     * HTTP client for sending http requests.
     */
    private HttpClient httpClient;

    /**
     * Constructs the ResponseFactory with specific HTTP client.
     *
     * @param httpClient HTTP client for sending http requests.
     */
    public ResponseFactory(HttpClient httpClient) {
        // Kept for the follow-up requests (devices, gateway, UDP probe) that the login chain sends
        // after a successful step.
        this.httpClient = httpClient;
    }

    /**
     * Parses authorization server response.
     *
     * @param response     JSON based authorization response
     * @param loginActivity LoginActivity instance
     */
    public void parseAuthorizationResponse(JSONObject response, BaseLoginActivity loginActivity) {
        // A null response goes to the else branch, where a stored network id leads to the local
        // access alert instead of a plain login error.
        if (response != null) {
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {
                    // Read with get().toString() so a numeric id is accepted as well as a string;
                    // a missing key throws JSONException and ends in onLoginError.
                    String sessionId = response.get("sessionId").toString().trim();
                    // An OK status with a blank session id reaches no callback at all: no session
                    // is set and no error is shown.
                    if (!TextManager.isEmpty(sessionId)) {
                        // optString returns an empty string when the key is absent, so login still
                        // goes ahead without a remember-me cookie.
                        String rememberMeCookie = response.optString("rememberMeCookie");
                        // The activity builds the Session; onLogin runs before the devices
                        // request, so the application already holds the authorized session when
                        // the chain continues.
                        Session session = loginActivity.onLoginSuccess(rememberMeCookie, sessionId);
                        onLogin(loginActivity, session);
                        httpClient.sendGetDevicesRequest(loginActivity.createLoginMap(), loginActivity);
                    }
                } else if (status.equals("FAILED")) {
                    loginActivity.onLoginFailed(R.string.UserOrPasswordError);
                } else if (status.equals("FAILED_NOTACTIVATED")) {
                    loginActivity.onLoginFailed(R.string.AccountNotActivated);
                } else if (status.equals("FAILED_PASSWORDEXPIRED")) {
                    loginActivity.onLoginFailed(R.string.PasswordExpired);
                } else if (status.equals("FAILED_EXCESSIVEATTEMPTS")) {
                    loginActivity.onLoginFailed(R.string.ExcessiveAttempts);
                } else {
                    // Any status not listed above lands here, and so does a differently cased
                    // "ok", because equals is case-sensitive.
                    loginActivity.onLoginError();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loginActivity.onLoginError();
            }
        } else {

            String networkId = loginActivity.getApp().getAppDataManager().getNetworkId();
            if (networkId != null) {
                DialogManager.showLocalAccessAlert(loginActivity, true);
            }
            else loginActivity.onLoginError();
        }
    }

    /**
     * Parses server registration response.
     *
     * @param response       JSON based registration response
     * @param signupActivity SignupActivity instance
     */
    public void parseRegistrationResponse(JSONObject response, SignupActivity signupActivity) {
        if (response != null) {
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {
                    signupActivity.onSignupSuccess();
                } else if (status.equals("FAILED_USERNAMEINVALID")) {
                    signupActivity.onLoginFailed(R.string.UsernameInvalid);
                } else if (status.equals("FAILED_USERNAMETAKEN")) {
                    signupActivity.onLoginFailed(R.string.UsernameTaken);
                } else if (status.equals("FAILED_EMAILINVALID") || status.equals("FAILED_EMAILPROBLEM")) {
                    signupActivity.onLoginFailed(R.string.EmailInvalid);
                } else if (status.equals("FAILED_EMAILTAKEN")) {
                    signupActivity.onLoginFailed(R.string.EmailTaken);
                } else {
                    // An unknown status, a JSON error and a null response all end in the same
                    // onLoginError.
                    signupActivity.onLoginError();
                }
            } catch (JSONException e) {
                signupActivity.onLoginError();
                e.printStackTrace();
            }
        } else {
            signupActivity.onLoginError();
        }
    }

    public void parseChangePasswordResponse(JSONObject response, ChangePasswordActivity changePasswordActivity) {
        // These are the defaults, so a FAILURE with an unlisted errorCode still shows
        // ErrorOccurred under the Error title.
        int errorMsg = R.string.ErrorOccurred;
        int errorTitle = R.string.Error;
        try {
            // A null response, or a status other than SUCCESS or FAILURE, shows nothing.
            if (response != null) {
                String status = response.getString("status");
                if (status.equals("SUCCESS")) {
                    changePasswordActivity.showSuccessMessage();
                } else if (status.equals("FAILURE")) {
                    // A FAILURE without errorCode throws here; the catch only logs, so no dialog
                    // appears in that case.
                    String errorCode = response.getString("errorCode");

                    if (errorCode.equals("USER_NOT_FOUND")) {
                        errorMsg = R.string.UserNotExist;
                    } else if (errorCode.equals("NO_OLD_PASSWORD")) {
                        errorMsg = R.string.NoOldPassword;
                    } else if (errorCode.equals("NO_NEW_PASSWORD")) {
                        errorMsg = R.string.NoNewPassword;
                    } else if (errorCode.equals("PASSWORD_INVALID")) {
                        errorMsg = R.string.NewPasswordInvalid;
                    } else if (errorCode.equals("PASSWORD_INCORRECT")) {
                        errorMsg = R.string.PasswordIncorect;
                    } else if (errorCode.equals("NO_USER_ID")) {
                        errorMsg = R.string.NoUsername;
                    }
                    DialogManager.showDialog(changePasswordActivity, errorTitle, errorMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    public void parseResetPasswordResponse(JSONObject response, ResetPasswordActivity resetPasswordActivity) {
        int errorMsg = R.string.ErrorOccurred;
        int errorTitle = R.string.Error;
        // Stays null when the response is null or has no status, which routes to the dialog at the
        // end.
        String status = null;
        if (response != null) {
            try {
                status = response.getString("status");
                if (status.equals("SUCCESS")) {
                    errorMsg = R.string.PasswordChangeSuccess;
                    errorTitle = R.string.Success;
                } else if (status.equals("INCORRECTUSERNAME")) {
                    errorMsg = R.string.UsernameInvalid;
                } else if (status.equals("INCORRECTEMAIL")) {
                    errorMsg = R.string.EmaiIncorrect;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!hasInternet(resetPasswordActivity))
            errorMsg = R.string.NetworkError;

        // Only SUCCESS calls resetSucessfully. Every other case shows a dialog that leads to
        // LoginActivity. For example, INCORRECTEMAIL shows EmaiIncorrect under Error. A null
        // response with no connection shows NetworkError, while a null response with a connection
        // keeps ErrorOccurred.
        if (status != null && status.equals("SUCCESS"))
            resetPasswordActivity.resetSucessfully();
        else
            DialogManager.showDialog(resetPasswordActivity, errorTitle, errorMsg, LoginActivity.class);
    }

    /**
     * Treats an unknown state as connected: a null activity or null application yields true, so
     * only a confirmed lack of connection switches the reset message to NetworkError.
     */
    private boolean hasInternet(Activity activity) {

        if (activity == null) {
            return true;
        }
        // The cast requires the application context to be an AladdinApplication, or a
        // ClassCastException is thrown.
        AladdinApplication app = (AladdinApplication) activity.getApplicationContext();
        boolean hasInternet = true;
        if (app != null) {
            hasInternet = app.hasInternetConnection();
        }
        return hasInternet;
    }

    /**
     * Parses getting Devices server response.
     *
     * @param response      JSON based response
     * @param loginActivity LoginActivity instance
     */
    public void parseGetDevicesResponse(JSONObject response, BaseLoginActivity loginActivity) {
        try {
            if (response != null && response.getString("status").equals("SUCCESS")) {
                JSONArray devices = response.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    // The integer lanDeviceId becomes the camera's string id, so 7 becomes "7"; an
                    // entry without it throws, which ends the login with cameras from earlier
                    // entries already added to the app.
                    int id = devices.getJSONObject(i).getInt("lanDeviceId");
                    CommonCamera camera = new CommonCamera(String.valueOf(id), loginActivity.getApp());
                    // A ParseException from the details is only logged, and the camera is still
                    // added.
                    try {
                        camera.updateDetails(devices.getJSONObject(i));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    loginActivity.getApp().addCamera(camera);
                }
                // Sent once, after every camera in the array has been added, to continue the chain
                // with the gateway lookup.
                httpClient.sendGetGatewayRequest(loginActivity.createLoginMap(), loginActivity);
            } else loginActivity.onLoginError(); // a refused camera list ends the login instead of stalling it
        } catch (JSONException e) {
            e.printStackTrace();
            loginActivity.onLoginError();
        }
    }

    /**
     * Parses JSON based response with rememberMeType values and creates session instance or proceed Login ID Password screen if required.
     *
     * @param response      JSON based response
     * @param loginActivity LoginActivity instance
     */
    public void parseRememberMeResponse(JSONObject response, BaseLoginActivity loginActivity) {
        if (response != null) {
            try {
                // getBoolean throws JSONException when loggedIn is missing or not a boolean (the
                // strings "true" and "false" are also accepted), which ends in onLoginError.
                Boolean object = response.getBoolean("loggedIn");
                if (object != null && object != JSONObject.NULL) {
                    boolean loggedIn = response.getBoolean("loggedIn");
                    if (loggedIn) {
                        // Both username and sessionId are required, or JSONException leads to
                        // onLoginError; the session is built directly here rather than through the
                        // activity.
                        Session session = new Session(response.getString("username"), "", response.getString("sessionId"), true);
                        onLogin(loginActivity, session);
                        // Continues the same devices, then gateway chain as after a password
                        // login.
                        httpClient.sendGetDevicesRequest(loginActivity.createLoginMap(), loginActivity);
                    } else {
                        // When the server reports not logged in, the user is sent to LoginActivity
                        // and this activity finishes, so Back does not return to it.
                        Intent i = new Intent(loginActivity, LoginActivity.class);
                        loginActivity.startActivity(i);
                        loginActivity.finish();
                    }
                }
            } catch (JSONException e) {
                loginActivity.onLoginError();
                e.printStackTrace();
            }
        } else {

            // Same null handling as in parseAuthorizationResponse.
            String networkId = loginActivity.getApp().getAppDataManager().getNetworkId();
            if (networkId != null) {
                DialogManager.showLocalAccessAlert(loginActivity, true);
            }
            else loginActivity.onLoginError();
        }
    }

    /**
     * Parses JSON based response with logout type values and delete session or other data if required.
     *
     * @param response     JSON based response
     * @param aladdinApplication AladdinApplication instance
     */
    public void parseLogoutResponse(JSONObject response, AladdinApplication aladdinApplication) {
        if (response != null) {
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {
                    CrashlyticsLog.d(TAG, "parseLogoutResponse success");
                } else {
                    CrashlyticsLog.d(TAG, "parseLogoutResponse failed " + status);
                }
            } catch (JSONException exception) {
               CrashlyticsLog.d(TAG, "parseLogoutResponse Exception occurs: " + exception.getMessage());
            }
        }
        // Runs whatever the response: a null response, a failed status or bad JSON still complete
        // the local logout, and the server result is only logged.
        aladdinApplication.logoutSuccess();
    }

    /**
     * Parses JSON based response with generate token values.
     *
     * @param response      JSON based response
     * @param aladdinActivity AladdinActivity instance
     * @param baseDynamicForm BaseDynamicForm instance
     */
    public void parseGenerateTokenResponse(JSONObject response, AladdinActivity aladdinActivity, BaseDynamicForm baseDynamicForm) {
        if (response != null) {
            // The FAILURE default means a missing status counts as failure instead of throwing.
            String status = response.optString("status", "FAILURE");
            boolean success = status.equals("SUCCESS");
            if (success) {
                // An absent token becomes an empty string. The form must be a DynamicForm for the
                // cast on the next line, and save runs only after the token is set.
                String token = response.optString("token");
                ((DynamicForm) baseDynamicForm).setToken(token);
                baseDynamicForm.save();
            } else {
                CrashlyticsLog.w(TAG, "parseGenerateTokenResponse status: " + status);
                errorInfo(aladdinActivity);
            }
        } else {
            errorInfo(aladdinActivity);
        }
    }

    /**
     * Initiates login process. Set session and start viewer if available.
     *
     * @param loginActivity LoginActivity instance
     * @param session       Session instance
     */
    private void onLogin(BaseLoginActivity loginActivity, Session session) {
        // Sets the session first, then starts the viewer and the NAS connection; both login
        // parsers call this before requesting devices.
        AladdinApplication app = loginActivity.getApp();
        app.setAuthorizedSession(session);
        app.startViewer();
        app.connectNAS();
    }

    /**
     * Parses server response for video recording.
     *
     * @param response JSON based response
     */
    public void parseVideoRecordingResponse(JSONObject response, AladdinActivity aladdinActivity) {
        if (response != null) {
            try {
                String status = response.getString("status");
                status.equals("OK");
            } catch (JSONException e) {
                // Only a reply without status shows the generic error; any status value, and a
                // null response, show nothing.
                errorInfo(aladdinActivity);
                e.printStackTrace();
            }
        }
    }

    public void parseSnapShotResponse(JSONObject response, Activity activity) {
        if (response != null) {
            try {
                String status = response.getString("status");
                status.equals("SUCCESS");
            } catch (JSONException e) {
                // Same handling as in parseVideoRecordingResponse.
                errorInfo(activity);
                e.printStackTrace();
            }
        }
    }

    public void parseRecordingResponse(JSONObject response, Activity activity) {
        if (response != null) {
            try {
                String status = response.getString("status");
                status.equals("SUCCESS");
            } catch (JSONException e) {
                // Same handling as in parseVideoRecordingResponse.
                errorInfo(activity);
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses server response for sending snapshot action.
     *
     * @param response JSON based response
     */
    public void parseSnapshotActionResponse(JSONObject response, AladdinActivity aladdinActivity) {
        try {
            // SUCCESS shows a long toast; any other status or a null response is silent, and only
            // a reply lacking status shows the error dialog.
            if (response != null && response.getString("status").equals("SUCCESS")) {
                Toast.makeText(aladdinActivity, R.string.SnapshotActionSuccess, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            errorInfo(aladdinActivity);
            e.printStackTrace();
        }
    }

    /**
     * Parses server response with information about Gateway client.
     *
     * @param response JSON based response
     */
    public void parseGetGatewayResponse(JSONObject response, BaseLoginActivity loginActivity) {
        // A null response shows nothing here, unlike the devices step, which reports a login
        // error.
        if (response != null) {
            try {
                AladdinApplication mainApp = loginActivity.getApp();
                if (response.getString("status").equals("SUCCESS")) {
                    JSONArray devices = response.getJSONArray("devices");
                    // Ends as the last entry's id: for gateway ids A then B the stored client list
                    // is [A, B] and the network id becomes B.
                    String network_id = null;
                    List<String> gatewayclients = new ArrayList<String>();
                    for (int i = 0; i < devices.length(); i++) {
                        // Each entry needs gatewayClient.gatewayClientId; if one is missing, the
                        // error dialog is shown and no client list is stored.
                        network_id = devices.getJSONObject(i).getJSONObject("gatewayClient").getString("gatewayClientId");
                        gatewayclients.add(network_id);
                    }
                    mainApp.setUserGatewayClients(gatewayclients);
                    // An empty devices array leaves network_id null, so WpsGatewayActivity is
                    // opened instead of sending the UDP probe.
                    if (network_id != null) {
                        mainApp.setNetworkId(network_id);
                        httpClient.sendUdpPacketRemote();
                    } else {
                        Intent i = new Intent(loginActivity, WpsGatewayActivity.class);
                        loginActivity.startActivity(i);
                    }
                } else {
                    errorInfo(loginActivity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorInfo(loginActivity);
            }
        }
    }

    /**
     * Parses server response with previously recorded videos information.
     *
     * @param response JSON based response
     */
    public void parseGetEventsResponse(JSONArray response, EventsActivity eventsActivity) {
        if (response != null) {
            JSONArray eventsArray = response;
            try {
                List<Event> events = new ArrayList<Event>();
                // Walks the array backwards, so the server order e1, e2, e3 becomes the list e3,
                // e2, e1.
                for (int i = eventsArray.length() - 1; i >= 0; i--) {
                    Event event = new Event(eventsArray.getJSONObject(i), eventsActivity);
                    // Events whose image file size is zero or less are dropped.
                    if (event.getImageFileSize() > 0) {
                        events.add(event);
                    }
                }
                // The same list goes to the application and to the screen; a JSONException skips
                // both, so earlier events stay in place.
                eventsActivity.getApp().setEvents(events);
                eventsActivity.setEvents(events);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses server response with information after deleting account.
     *
     * @param response JSON based response
     */
    public void parseDeleteAccountResponse(JSONObject response, AccountActivity accountActivity) {

    }

    /**
     * Parses server response with information after changing email.
     *
     * @param response JSON based response
     */
    public void parseChangeEmailResponse(JSONObject response, ChangeEmailActivity changeEmailActivity) {
        try {
            // A null response shows nothing; a status other than SUCCESS or FAILED_EMAILTAKEN
            // shows the generic error.
            if (response != null) {
                changeEmailActivity.getApp();
                String status = response.getString("status");
                if (status.equals("SUCCESS")) {
                    changeEmailActivity.showSuccessMessage();
                } else if (status.equals("FAILED_EMAILTAKEN")) {
                    DialogManager.showDialog(changeEmailActivity, R.string.Error, R.string.EmailTaken);
                } else {
                    DialogManager.showDialog(changeEmailActivity, R.string.Error, R.string.ErrorOccurred);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses server response with information after getting user account email.
     *
     * @param response JSON based response
     */
    public void parseGetEmailResponse(JSONObject response, AccountActivity accountActivity) {
        int errorMsg = R.string.ErrorOccurred;
        int errorTitle = R.string.Error;
        // The empty default is always passed to onRequestSuccess, so a null response, a JSON error
        // or a missing email (which also shows an error dialog) all deliver an empty string.
        String str = "";
        if (response != null) {
            try {
                accountActivity.getApp();
                if (response.has("email")) {
                    str = response.getString("email");

                } else {
                    DialogManager.showDialog(accountActivity, errorTitle, errorMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        accountActivity.onRequestSuccess(str);
    }

    /**
     * Shared generic Error / ErrorOccurred dialog used by the token, recording, snapshot, snapshot
     * action and gateway parsers.
     */
    private void errorInfo(Activity activity) {
        DialogManager.showDialog(activity, R.string.Error, R.string.ErrorOccurred);
    }
}
