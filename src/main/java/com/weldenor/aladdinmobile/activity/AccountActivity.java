/*
 * Account screen: it shows the signed-in username, fetches the account email from the server on
 * each resume, and opens screens to change the email or password. Deleting the account asks for
 * confirmation, then sends the request and logs out. onRequestSuccess stores and shows the email,
 * and the change-email screen receives it through an intent extra.
 */
package com.weldenor.aladdinmobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.http.HttpClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccountActivity extends AladdinActivity implements View.OnClickListener {

    private TextView email_tv;
    /**
     * Stays empty until onRequestSuccess sets it, and is passed to ChangeEmailActivity as it
     * stands when the row is tapped.
     */
    private String account_email = "";
    private HttpClient httpClient;
    /**
     * Extra key under which ChangeEmailActivity receives the current email.
     */
    public static final String account_email_intent_key = "account_email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_layout);
        setToolbarWithoutSettingsIcon(getString(R.string.Account));
        httpClient = app.getHttpClient();
        // Must run after setContentView because it looks up views. It also sets email_tv before
        // onResume sends the request that fills it.
        setControls();
    }

    /**
     * Builds the parameters for the user-details request; the map is returned with no entries.
     */
    public Map<String, String> createLoginMap() {
        Map<String, String> loginMap = new LinkedHashMap<String, String>();

        return loginMap;
    }

    /**
     * email_tv must already exist, which holds because onCreate runs setControls before onResume
     * sends the request.
     */
    public void onRequestSuccess(String s) {
        account_email = s;
        email_tv.setText(s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so the email is fetched again after returning from the
        // change-email screen.
        httpClient.sendUserDetailsRequest(createLoginMap(), this);
    }

    private void setControls() {
        RelativeLayout main_ll = (RelativeLayout) findViewById(R.id.layout);
        main_ll.setVisibility(View.VISIBLE);

        LinearLayout change_username_ll = (LinearLayout) findViewById(R.id.change_username);
        // Each row reuses the title_tv id, so the lookup is scoped to the row rather than to the
        // whole activity.
        TextView title_tv = (TextView) change_username_ll.findViewById(R.id.title_tv);
        title_tv.setText(R.string.ChangeEmail);
        change_username_ll.setOnClickListener(this);

        LinearLayout change_password_ll = (LinearLayout) findViewById(R.id.change_password);
        change_password_ll.setOnClickListener(this);
        title_tv = (TextView) change_password_ll.findViewById(R.id.title_tv);
        title_tv.setText(R.string.ChangePassword);

        LinearLayout unpair_gateway_ll = (LinearLayout) findViewById(R.id.unpair_gateway);
        TextView unpair_tv = (TextView) unpair_gateway_ll.findViewById(R.id.title_tv);
        unpair_tv.setText(R.string.UnpairGateway);

        Button delete_btn = (Button) findViewById(R.id.delete_account_btn);
        delete_btn.setOnClickListener(this);
        // Removing the transformation drops the button's default all-caps styling, so the label
        // shows as written.
        delete_btn.setTransformationMethod(null);

        RelativeLayout user_data_ll = (RelativeLayout) findViewById(R.id.user_account_data);
        TextView user_tv = (TextView) user_data_ll.findViewById(R.id.username_tv);
        // The username is filled only when a session exists; otherwise the view keeps its layout
        // text.
        if (app.getAuthorizedSession() != null) {
            user_tv.setText(app.getAuthorizedSession().getUsername());
        }
        email_tv = (TextView) user_data_ll.findViewById(R.id.email_tv);
    }

    @Override
    public void onClick(View v) {
        // The two rows and the delete button share this listener, told apart by view id.
        switch (v.getId()) {
            case R.id.change_username: {
                Intent intent = new Intent(this, ChangeEmailActivity.class);
                intent.putExtra(account_email_intent_key, account_email);
                startActivity(intent);
            }
            break;
            case R.id.change_password: {
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.delete_account_btn: {
                showDeleteAccountAlertBuilder();
            }
        }
    }

    public void showDeleteAccountAlertBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.DeleteAccountConfirmation);

        builder.setMessage(R.string.DeleteAccountMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.DeleteAccount, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The delete request is sent and logout follows at once, without waiting
                        // for the server's reply.
                        httpClient.sendDeleteAccountRequest(null, AccountActivity.this);
                        app.logout();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            // Nothing to do: the dialog closes by itself when a button is pressed.
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
