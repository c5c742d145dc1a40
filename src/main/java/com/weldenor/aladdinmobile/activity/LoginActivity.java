/*
 * Login form that reads the username, password and remember-me choice into inherited fields,
 * checks that both fields are filled, then shows a loading dialog and calls the inherited login().
 * The typed text, and whether a valid login was submitted, are saved across recreation. A
 * recreated screen therefore refills the fields and shows the loading dialog again if a request
 * was in flight. On resume, the soft keyboard is forced up on the field the user most likely needs
 * next.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.TextManager;

public class LoginActivity extends BaseLoginActivity
{
    private static final String TAG = "LoginActivity";
    private EditText username_tv, password_tv;
    private ImageButton login_btn;
    private CheckBox keepRemember_ch;
    private boolean loginButtonClicked = false;
    static final String USER_NAME = "userName";
    static final String USER_PASSWORD = "userPassword";

    protected void onCreate(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // The saved flag is read before super.onCreate, so the loading dialog is requested
            // before the layout is built.
            restoreState(savedInstanceState);
        }
        super.onCreate(savedInstanceState, R.layout.login_form);

        setToolbarWithCustomIcon("", R.drawable.back_dark);
        setToolbarColor(getResources().getColor(R.color.white));

        username_tv = (EditText) findViewById(R.id.login_name);
        password_tv = (EditText) findViewById(R.id.login_password);
        login_btn = (ImageButton) findViewById(R.id.log_btn);
        back_iv = (ImageView) findViewById(R.id.back_icon);
        keepRemember_ch = (CheckBox) findViewById(R.id.keep_logged);
        final String rememberMeCookie = app.getAppDataManager().getRemembermeCookie();
        // The box is checked when no cookie is stored (null) or a non-empty one is stored. Only an
        // empty stored cookie leaves it unchecked.
        keepRemember_ch.setChecked(rememberMeCookie == null || !rememberMeCookie.isEmpty());

        login_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                authorization_message_tv.setVisibility(View.INVISIBLE);
                username = username_tv.getText().toString();
                password = password_tv.getText().toString();
                rememberMe = keepRemember_ch.isChecked();
                // Becomes true only when both fields are filled. It is saved in
                // onSaveInstanceState, so a rotation during the request brings the loading dialog
                // back.
                loginButtonClicked = !isValidationError(username, password);
                if (isValidationError(username, password)) {
                    createMessage(R.string.FormFieldsNotFilled, Color.RED, Color.WHITE);
                } else {
                    showLoadingDialog(true);
                    login();
                }

            }
        });

        TextView forgot_password = (TextView) findViewById(R.id.forgot_password);
        forgot_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);

            }
        });

        // Field text is restored only after the views are bound. Keys are absent when the field
        // was empty at save time, hence the null checks.
        if(savedInstanceState != null) {
            String userName = savedInstanceState.getString(USER_NAME);
            if(userName != null) {
                username_tv.setText(userName);
            }

            String userPassword = savedInstanceState.getString(USER_PASSWORD);
            if(userPassword != null) {
                password_tv.setText(userPassword);
            }
        }
    }
    protected void onResume() {
        super.onResume();

        String password = password_tv.getText().toString();
        String username = username_tv.getText().toString();
        // If the password is empty and a username is present, the keyboard goes to the username
        // field. If the password is filled, it goes to the password field. If both are empty,
        // nothing is forced. Flag 2 is InputMethodManager.SHOW_FORCED and mode 4 is
        // SOFT_INPUT_STATE_VISIBLE.
        if(password == null || password.isEmpty()) {
            if(username != null && !username.isEmpty()) {
                ((InputMethodManager) getSystemService("input_method")).showSoftInput(username_tv, 2);
                getWindow().setSoftInputMode(4);
            }
            
        } else {
            ((InputMethodManager) getSystemService("input_method")).showSoftInput(password_tv, 2);
            getWindow().setSoftInputMode(4);
        }
    }

    /**
     * True when either value counts as empty for TextManager.isEmpty. The click handler uses it
     * both to set the submitted flag and to choose between the error message and login().
     */
    public boolean isValidationError(String username, String password) {
        return TextManager.isEmpty(username) || TextManager.isEmpty(password);
    }

    private void restoreState(Bundle savedInstanceState) {
        // The key is written on every save by saveState, so a bundle from this activity always
        // carries it. The cast unboxes the stored Boolean.
        loginButtonClicked = (Boolean) savedInstanceState.getSerializable("loginButtonClicked");
        if (loginButtonClicked) {
            showLoadingDialog(true);
        }
    }

    private void saveState(Bundle outState) {
        outState.putSerializable("loginButtonClicked", loginButtonClicked);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        String password = password_tv.getText().toString();
        String username = username_tv.getText().toString();
        // Only non-empty values are stored, which is why onCreate skips restoring a key that comes
        // back null.
        if(username != null && !username.isEmpty()) {
            savedInstanceState.putString(USER_NAME, username);
        }
        if(password != null && !password.isEmpty()) {
            savedInstanceState.putString(USER_PASSWORD, password);
        }
        saveState(savedInstanceState);
    }
}
