/*
 * Wires the three buttons of the welcome layout. Two buttons open the login and signup screens.
 * The Facebook button logs in with the token the app already holds, or shows a red error message
 * when that token is blank. Back moves the app to the background instead of leaving this screen.
 */
package com.weldenor.aladdinmobile.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.weldenor.aladdinmobile.R;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;

/**
 * First screen without a stored login: log in, create an account, or connect with Facebook.
 */
public class WelcomeActivity extends BaseLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.welcome_screen);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseNavigationUtils.changeActivity(WelcomeActivity.this, LoginActivity.class);
            }
        });
        findViewById(R.id.signup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseNavigationUtils.changeActivity(WelcomeActivity.this, SignupActivity.class);
            }
        });
        findViewById(R.id.facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fbToken = app.getFBAccessToken();
                // With a blank token no login request is made; only the message is shown.
                if (BaseTextUtils.isBlank(fbToken)) {
                    createMessage(R.string.FacebookLoginError, Color.RED, Color.WHITE);
                } else {
                    // The loading dialog goes up before the call so that it covers the wait for
                    // loginByFacebook.
                    showLoadingDialog(true);
                    loginByFacebook(fbToken);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this screen or return to the previous one; the whole task is sent
        // behind other apps.
        BaseNavigationUtils.moveActivityToBackground(this);
    }
}
