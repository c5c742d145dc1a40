/*
 * Lets the signed-in user change the account email. The old address comes from the intent on first
 * start, or from saved state after the activity is recreated, and onSaveInstanceState keeps it
 * across recreation. Pressing confirm runs the checks in a fixed order and shows a dialog for the
 * first one that fails; only when all of them pass is the new address sent to the server, with
 * this activity as the handler. showSuccessMessage then hides the form and turns the confirm
 * button into a back button.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.util.Patterns;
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

public class ChangeEmailActivity extends AladdinActivity {

	private HttpClient httpClient;
	private ImageButton confirm_btn;
	private String old_account_email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			old_account_email = savedInstanceState.getString("account_email");
		}
		else {
			old_account_email = getIntent().getStringExtra("account_email");
		}
		setContentView(R.layout.change_email_form);
		setToolbarWithoutSettingsIcon(getString(R.string.ChangeEmail));
		httpClient = app.getHttpClient();

		final EditText old_email_et = (EditText)findViewById(R.id.old_email);
		final EditText new_email_et = (EditText)findViewById(R.id.new_email);
		final EditText new_email_confirmation_et = (EditText)findViewById(R.id.new_email_confirmation);
		confirm_btn = (ImageButton)findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String current_username = app.getAuthorizedSession().getUsername();
				String old_email = old_email_et.getText().toString();
				String new_email = new_email_et.getText().toString();
				String new_email_repeated = new_email_confirmation_et.getText().toString();
				if(isValidationError(current_username, old_email, new_email, new_email_repeated)) { // check form
					DialogManager.showDialog(ChangeEmailActivity.this, R.string.Error, R.string.FormFieldsNotFilled);
				}
				else if(!TextManager.isEmpty(old_account_email) && !old_email.equals(old_account_email)){ // check old email
					DialogManager.showDialog(ChangeEmailActivity.this, R.string.OldEmailInvalidTitle, R.string.OldEmailInvalidMessage);
				}
				else if(isNewEmailTheSame(old_email, new_email)) { // check if old and new email identical
					DialogManager.showDialog(ChangeEmailActivity.this, R.string.EmailNotChangedTitle);
				}
				else if(isNewEmailConfirmationError(new_email, new_email_repeated)) { // check if new email and new email repeated identical
					DialogManager.showDialog(ChangeEmailActivity.this, R.string.EmailNotIdenticalTitle, R.string.EmailNotIdenticalMessage);
				}
				else if(!isValidEmail(new_email)) { // check if provided email is a valid email
					DialogManager.showDialog(ChangeEmailActivity.this, R.string.EmailInvalidTitle, R.string.EmailInvalidMessage);
				}
				else { // send email change request to server
					// Only the new address is sent; the old one is used just for the local check.
					httpClient.sendChangeEmailRequest(createMapForJSON(new_email), ChangeEmailActivity.this);
				}
			}
		});
	}

	protected boolean isValidEmail(CharSequence target) {
		// Uses Android's built-in email pattern and requires the whole string to match.
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	protected boolean isNewEmailTheSame(String old_email, String new_email) {
		return old_email.equals(new_email);
	}

	protected boolean isNewEmailConfirmationError(String new_email, String new_email_repeated) {
		return !new_email.equals(new_email_repeated);
	}

	/*
	 * Creating parameters for sending to server
	 * */
	public Map<String,String> createMapForJSON(String new_email) {
		Map<String,String> postParams = new LinkedHashMap<String,String>();
		postParams.put("email", new_email);

		return postParams;
	}

	/*
	 * Checking if form is filled correctly
	 * */
	public boolean isValidationError(String username, String old_email, String new_email, String new_email_repeated) {
		// Every field must be non-empty, including the username of the current session. This is
		// the first check, so a failure here shows the fields-not-filled dialog before any other
		// check runs.
		return TextManager.isEmpty(username)||
				TextManager.isEmpty(old_email) ||
				TextManager.isEmpty(new_email) ||
				TextManager.isEmpty(new_email_repeated);
	}

	/*
	 * Showing that email has been successfully changed
	 * */
	public void showSuccessMessage() {
		TextView message_tv = (TextView)findViewById(R.id.message);
		message_tv.setVisibility(View.VISIBLE);

		LinearLayout form_view = (LinearLayout)findViewById(R.id.form);
		form_view.setVisibility(View.GONE);

		// Replaces the confirm listener, so after a success the button leaves the screen instead
		// of sending the request again.
		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored only when an address is known; onCreate reads it back from this bundle.
		if(!TextManager.isEmpty(old_account_email)) {
			savedInstanceState.putString("account_email", old_account_email);
		}
		super.onSaveInstanceState(savedInstanceState);
	}
}
