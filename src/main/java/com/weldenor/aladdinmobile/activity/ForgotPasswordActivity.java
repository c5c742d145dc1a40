/*
 * Shows the forgot-password screen with a styled toolbar and two text fields that act as tappable
 * rows. Tapping a row opens the reset screen, and an "isEmail" flag says which row was chosen.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.weldenor.aladdinmobile.R;

public class ForgotPasswordActivity extends AladdinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_form);
        setToolbarWithCustomIcon(getString(R.string.ForgotPassword), R.drawable.back_dark);
        setToolbarColor(getResources().getColor(R.color.white));
        setToolbarTextColor(getResources().getColor(R.color.black));
        final EditText username_et = (EditText) findViewById(R.id.username_field);
        // The right-side arrow drawable and the click listeners below make both fields act as
        // navigation rows; no text typed into them is ever read.
        username_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next_dark, 0);
        final EditText email_et = (EditText) findViewById(R.id.email_field);
        email_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next_dark, 0);

        username_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class);
                // The extra is false for the username row and true for the email row, so
                // ResetPasswordActivity can tell which row was tapped.
                intent.putExtra("isEmail", false);
                startActivity(intent);
            }
        });
        email_et.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class);
            intent.putExtra("isEmail", true);
            startActivity(intent);
        }
    });
    }
}
