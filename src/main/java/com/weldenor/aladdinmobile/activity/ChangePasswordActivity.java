/*
 * Lets the signed-in user change their password. The confirm button reads the three password
 * fields and takes the username from the authorized session, then runs local checks in a fixed
 * order. It either shows one error dialog for the first failing check or sends a username/old/new
 * map through the app's shared HttpClient, passing this activity along. showSuccessMessage, when
 * called, swaps the form for a message and turns the same button into a back button.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.http.HttpClient;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.manager.TextManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChangePasswordActivity extends AladdinActivity {

    /**
     * Only one status is reported per attempt, and it is the first failing check in
     * isValidationError's order.
     */
    public enum ValidationStatus {
        OK, // Correct fields
        EMPTY, // Any field is empty
        SAME, // Old password is the same as the new one
        INVALID_PASSWORD_PATTERN, // The new password does not fulfill the pattern (do not fulfill the password requirements)
        INVALID_OLD_PASSWORD, // The old password is not valid
        NOT_MATCH // The password and its confirmation don't match
    }

    private HttpClient httpClient;
    /**
     * Kept as a field so showSuccessMessage can replace the listener set in onCreate.
     */
    private ImageButton confirm_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_form);

        setToolbarWithoutSettingsIcon(getString(R.string.ChangePassword));

        getIntent();
        httpClient = app.getHttpClient();

        final EditText old_password_et = (EditText) findViewById(R.id.old_password);
        final EditText new_password_et = (EditText) findViewById(R.id.new_password);
        final EditText confirm_password_et = (EditText) findViewById(R.id.new_password_confirmation);

        confirm_btn = (ImageButton) findViewById(R.id.confirm_btn);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is not typed on this form; an empty session username still yields
                // EMPTY.
                String username = app.getAuthorizedSession().getUsername();
                String password = app.getAuthorizedSession().getPassword();
                String oldPassword = old_password_et.getText().toString();
                String newPassword = new_password_et.getText().toString();
                String confirNewPassword = confirm_password_et.getText().toString();

                // Each non-OK status below maps to its own dialog, and only OK reaches the network
                // call.
                ValidationStatus status = isValidationError(username, password, oldPassword, newPassword, confirNewPassword);

                if(status == ValidationStatus.OK) {
                    httpClient.sendChangePasswordRequest(createMapForJSON(username, oldPassword, newPassword), ChangePasswordActivity.this);
                } else if (status == ValidationStatus.EMPTY) {
                    DialogManager.showDialog(ChangePasswordActivity.this, R.string.Error, R.string.FormFieldsNotFilled);
                } else if (status == ValidationStatus.INVALID_OLD_PASSWORD) {
                    DialogManager.showDialog(ChangePasswordActivity.this, R.string.Error, R.string.PasswordInvalid);
                } else if (status == ValidationStatus.SAME) {
                    DialogManager.showDialog(ChangePasswordActivity.this, R.string.Error, R.string.PasswordsSameOldNew);
                } else if (status == ValidationStatus.NOT_MATCH) {
                    DialogManager.showDialog(ChangePasswordActivity.this, R.string.PasswordsNotMatchTitle, R.string.PasswordsNotMatchMessage);
                } else if (status == ValidationStatus.INVALID_PASSWORD_PATTERN ) {
                    DialogManager.showDialog(ChangePasswordActivity.this, R.string.Error, R.string.PasswordSpecification);
                }
            }
        });
    }

    /**
     * LinkedHashMap iterates in insertion order, so the entries come out as username, oldPassword,
     * newPassword.
     */
    public Map<String, String> createMapForJSON(String username, String oldPassword, String newPassword) {
        Map<String,String> map = new LinkedHashMap<>();

        // create map for json serialization
        map.put("username", username);
        map.put("oldPassword", oldPassword);
        map.put("newPassword", newPassword);

        return map;
    }

    /**
     * Returns at the first failing check. For example, old "abc", new "abc" and confirmation "xyz"
     * give SAME, not NOT_MATCH, because the sameness test runs before the confirmation test.
     */
    public ValidationStatus isValidationError(String username, String currentPassword, String oldPassword, String newPassword, String confirmNewPassword) {

        if (TextManager.isEmpty(username) || TextManager.isEmpty( oldPassword) || TextManager.isEmpty(confirmNewPassword) || TextManager.isEmpty(newPassword)) {
            return ValidationStatus.EMPTY;
        }

        if (oldPassword.equals(newPassword)) {
            return ValidationStatus.SAME;
        }

        if (!newPassword.equals(confirmNewPassword)) {
            return ValidationStatus.NOT_MATCH;
        }

        // The pattern is checked last, so a mismatched confirmation is reported even when the new
        // password would also fail the pattern.
        if (!validatePassword(newPassword)) {
            return ValidationStatus.INVALID_PASSWORD_PATTERN;
        }

        return ValidationStatus.OK;
    }

    public boolean validatePassword(String password) {
        // The length test short-circuits before the regex. String.matches must match the whole
        // string, and the pattern is taken from SignupActivity, so both screens apply the same
        // rule.
        return !(password.length() <= 0) && password.matches( SignupActivity.getPasswordPattern());
    }

    /**
     * Hides the form and shows the message view in its place.
     */
    public void showSuccessMessage() {
        ((TextView) findViewById(R.id.message)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.form)).setVisibility(View.GONE);

        // Rebinding the listener means a second tap leaves the screen instead of sending another
        // change request.
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
