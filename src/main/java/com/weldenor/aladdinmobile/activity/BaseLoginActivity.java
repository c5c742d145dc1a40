/*
 * Holds the login logic that login screens share. tryAutologin chooses one way to sign in and
 * sends the request through the HTTP client with this activity as the handler; the outcome comes
 * back through onLoginSuccess, onLoginFailed or onLoginError. Subclasses must call onCreate with
 * their layout, which sets up the client and the message views before any request is sent.
 */
package com.weldenor.aladdinmobile.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.appdata.AppDataManager;
import com.weldenor.aladdinmobile.http.HttpClient;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseLoginActivity extends AladdinActivity {

    private static final String TAG = "BaseLoginActivity";
    protected String username;
    protected String password;
    protected boolean rememberMe;

    protected TextView authorization_message_tv;
    protected TextView title_tv;
    protected HttpClient httpClient;

    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        httpClient = app.getHttpClient();

        authorization_message_tv = (TextView)findViewById(R.id.login_message);
        title_tv = (TextView)findViewById(R.id.title);
    }

    /**
     * Tries the stored remember-me cookie first, then a Facebook token, then the username and
     * password fields. It returns false when none is present: for example, with no cookie, no
     * token and a blank password, it sends nothing and returns false.
     */
    public boolean tryAutologin() {
        boolean doLogin = true;

        //try auto login
        String rememberme = app.getAppDataManager().getRemembermeCookie();
        String fbToken = app.getFBAccessToken();
        if(!BaseTextUtils.isBlank(rememberme)) {
            loginByRememberMeCookie(rememberme);
        }
        else if(!BaseTextUtils.isBlank(fbToken)) {
            loginByFacebook(fbToken);
        }
        else if(!BaseTextUtils.isBlank(username) && !BaseTextUtils.isBlank(password)) {
            login();
        }
        else {
            doLogin = false;
        }
        return doLogin;
    }

    public Session onLoginSuccess(String rememberMeCookie, String sessionId) {
        AppDataManager appDataManager = app.getAppDataManager();

        // save credentials
        if(rememberMe) {
            appDataManager.saveAccount(username, rememberMeCookie);
        }
        else {
            appDataManager.setRemembermeCookie("");
        }

        //Create a session for this user session
        Session session = new Session(username, password, sessionId, rememberMe);
        return session;
    }

    public void onLoginFailed(int error_message) {
        createMessage(error_message, Color.RED, Color.WHITE);
        dismissProgressDialog();
    }

    public void onLoginError() {
        DialogManager.showDialog(this, R.string.Error, R.string.NetworkError);
        dismissProgressDialog();
    }

    public void createMessage(int message_id, int color, int textColor) {
        // title_tv may not be in every layout, so it is hidden only if it was found; the message
        // view is used without a null check.
        if(title_tv != null) {
            title_tv.setVisibility(View.GONE);
        }
        authorization_message_tv.setVisibility(View.VISIBLE);
        authorization_message_tv.setText(message_id);
        authorization_message_tv.setBackgroundColor(color);
        authorization_message_tv.setTextColor(textColor);
    }

    protected void loginByFacebook(String fbToken) {
        httpClient.sendFacebookLoginRequest(fbToken, false, this);
    }

    /*
     * Creating parameters for sending to server
     * */
    public Map<String,String> createLoginMap() {
        // A LinkedHashMap keeps the fields in the order they are put in.
        Map<String,String> postParams = new LinkedHashMap<String,String>();
        postParams.put("username", username);
        postParams.put("password", password);
        postParams.put("rememberMe", Boolean.toString(rememberMe));
        return postParams;
    }

    public Map<String,String> createRememberMeMap(String cookie) {
        Map<String,String> postParams = new LinkedHashMap<String,String>();
        postParams.put("rememberMeCookie", cookie);
        return postParams;
    }

    protected void loginByRememberMeCookie(String cookie) {
        //Fill the parameters to send
        httpClient.sendRemeberMeRequest(createRememberMeMap(cookie), this);
    }

    protected void login() {
        httpClient.sendAuthorizationRequest(createLoginMap(), this);
    }
}
