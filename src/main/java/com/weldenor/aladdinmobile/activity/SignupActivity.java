/*
 * Registration screen. The sign-up button trims the three fields and stores them in the inherited
 * username and password fields and in email. validate checks them in a fixed order and shows the
 * first failure as a message bar. Only when all checks pass is a registration request sent with
 * createSignupMap; otherwise the stored values are cleared. After success, onSignupSuccess tries
 * an automatic login and falls back to a welcome dialog that leads to the login screen.
 */
package com.weldenor.aladdinmobile.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.manager.TextManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class SignupActivity extends BaseLoginActivity {
    /**
     * Usernames must be 3 to 64 characters, using only letters, digits, underscore, @, dot and
     * hyphen; for example "ab" fails on length.
     */
    private String USER_PATTERN = "^[A-Za-z0-9_@\\.-]{3,64}$";
    /**
     * Passwords need at least 8 characters, at least one uppercase letter, and at least one digit
     * or one of @#$%^&!+=. For example "Secret12" passes, "secret12" fails with no uppercase, and
     * "Abcdefgh" fails with no digit or symbol.
     */
    private static String PASSWORD_PATTERN = "^(?=.{8,})(?=.*[A-Z])(?=.*[0-9@#$%^&!+=]).*$";

    private ImageButton login_btn;

    private String email;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.signup_form);
        setToolbarWithCustomIcon("", R.drawable.back_dark);

        final EditText username_tv = (EditText) findViewById(R.id.signup_username);
        // Focusing the username or password field shows its format rules as a neutral message; the
        // email listener is built with false, so it shows nothing.
        username_tv.setOnFocusChangeListener(new HintOnClickListener(R.string.UserSpecification, true, username_tv));

        final EditText password_tv = (EditText) findViewById(R.id.signup_password);
        password_tv.setOnFocusChangeListener(new HintOnClickListener(R.string.PasswordSpecification, true, password_tv));

        final EditText email_tv = (EditText) findViewById(R.id.signup_email);
        email_tv.setOnFocusChangeListener(new HintOnClickListener(R.string.EmailInvalid, false, email_tv));

        login_btn = (ImageButton) findViewById(R.id.log_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username = username_tv.getText().toString().trim();
                password = password_tv.getText().toString().trim();
                email = email_tv.getText().toString().trim();

                // createSignupMap reads the fields just assigned, so they must be set before this
                // call.
                if (validate(username, password, email)) {
                    httpClient.sendRegistrationRequest(createSignupMap(), SignupActivity.this);
                } else {
                    // Clearing the values after a failed check means later reads of these fields
                    // see null instead of rejected input.
                    username = null;
                    password = null;
                    email = null;
                }
            }
        });

        setToolbarColor(getResources().getColor(R.color.white));

        authorization_message_tv.setVisibility(View.VISIBLE);
        title_tv.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the hint message on every focus change, both gaining and losing focus, but only when
     * isMessage is true; the stored TextView is not used here.
     */
    public class HintOnClickListener implements View.OnFocusChangeListener {
        private int stringId;
        private boolean isMessage;
        private TextView tv;

        public HintOnClickListener(int resourceId, boolean isMessageBar, TextView textView) {
            stringId = resourceId;
            isMessage = isMessageBar;
            tv = textView;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (isMessage) {
                createMessage(stringId, Color.WHITE, Color.DKGRAY);
            }
        }
    }

    public Map<String, String> createSignupMap() {
        Map<String, String> signupParamsMap = new LinkedHashMap<String, String>();
        signupParamsMap.put("username", username);
        signupParamsMap.put("password", password);
        signupParamsMap.put("email", email);

        return signupParamsMap;
    }

    /**
     * True if any field is empty, which validate checks before the format rules.
     */
    public boolean isValidationError(String username, String password, String email) {
        return (TextManager.isEmpty(username) || TextManager.isEmpty(password) || TextManager.isEmpty(email));
    }

    public boolean validateEmail(String email) {
        return email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean validatePassword(String password) {
        return password.length() > 0 && password.matches(PASSWORD_PATTERN);
    }

    public boolean validateUser(String user) {
        return user.length() > 0 && user.matches(USER_PATTERN);
    }

    /**
     * Checks run in the order empty fields, username, password, email, and stop at the first
     * failure, so only one red message is shown. For example, a bad username together with a bad
     * email reports only the username rule.
     */
    public boolean validate(String username, String password, String email) {
        boolean isValid = false;

        if (isValidationError(username, password, email)) {
            createMessage(R.string.FormFieldsNotFilled, Color.RED, Color.WHITE);
        } else if (!validateUser(username)) {
            createMessage(R.string.UserSpecification, Color.RED, Color.WHITE);
        } else if (!validatePassword(password)) {
            createMessage(R.string.PasswordSpecification, Color.RED, Color.WHITE);
        } else if (!validateEmail(email)) {
            createMessage(R.string.EmailInvalid, Color.RED, Color.WHITE);
        } else {
            isValid = true;
        }

        return isValid;
    }

    public void onSignupSuccess() {
        // If tryAutologin returns true, a loading dialog is shown and the login continues from
        // there. Otherwise a dialog with the registration-success text is shown and leads to
        // LoginActivity.
        if (tryAutologin()) {
            showLoadingDialog(false);
        } else {
            startLoginActivity();
        }
    }

    @Override
    public void onLoginFailed(int messageId) {
        dismissProgressDialog();
        createMessage(messageId, Color.RED, Color.WHITE);
    }

    @Override
    public void onLoginError() {
        dismissProgressDialog();
        createMessage(R.string.NetworkError, Color.RED, Color.WHITE);
    }

    public void startLoginActivity() {
        DialogManager.showDialog(this, R.string.Welcome, R.string.RegisterSuccess, LoginActivity.class);
    }

    /**
     * Gives other code read access to the same password rule used by validatePassword.
     */
    public static String getPasswordPattern() {
        return PASSWORD_PATTERN;
    }
}
