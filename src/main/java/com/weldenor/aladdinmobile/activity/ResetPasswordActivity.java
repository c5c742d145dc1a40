/*
 * Collects an e-mail or username, depending on the "isEmail" extra (e-mail when the extra is
 * absent), checks it and hands it to the app's HttpClient as a reset request. A single confirm
 * button serves two modes. Until resetSucessfully has run it validates and sends; afterwards it
 * opens LoginActivity with the back stack above it cleared. Validation failures show a dialog and
 * send nothing.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.http.HttpClient;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.manager.TextManager;
import com.weldenor.aladdinmobile.util.Utils;

public class ResetPasswordActivity extends AladdinActivity {

	private Boolean isEmail;
	ResetPasswordActivity thisObj;
	private HttpClient httpClient;
	private String user;
	TextView message_tv, user_tv;
	/**
	 * Switches the confirm button from sending a request to opening the login screen; only
	 * resetSucessfully sets it.
	 */
	private boolean sucesfullResetPassword=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisObj=this;
		setContentView(R.layout.reset_password_form);
		setToolbarWithCustomIcon(getString(R.string.ResetPassword), R.drawable.back_dark);
		setToolbarColor(getResources().getColor(R.color.white));
        setToolbarTextColor(getResources().getColor(R.color.black));
		
		isEmail = getIntent().getBooleanExtra("isEmail", true);

		message_tv = (TextView) findViewById(R.id.message);
		user_tv = (TextView) findViewById(R.id.usernameOrEmail);
		
		int messageId = R.string.ResetPasswordWithUsernameMessage;
		if (isEmail){
			user_tv.setHint(R.string.Email);
			messageId = R.string.ResetPasswordWithEmailMessage;
		}
		else {
			user_tv.setHint(R.string.Username);
		}
		
		// The "NEXT" marker in the message is replaced by the small next icon, with the message's
		// text size passed as both size arguments.
		message_tv.setText(
				Utils.replaceStringWithIcon(
						thisObj, 
						messageId,
						"NEXT", 
						R.drawable.g_next_small,
						(int)message_tv.getTextSize(),
						(int)message_tv.getTextSize()));
		
		ImageButton confirm_btn = (ImageButton) findViewById(R.id.confirm_btn);
		
		httpClient = app.getHttpClient();

		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!sucesfullResetPassword){
					user = user_tv.getText().toString().trim();
					if (!isValidationError(user))
						httpClient.sendResetPasswordRequest(createUrlPart(user), thisObj, isEmail);
				}else{
					
					Intent intent = new Intent(thisObj, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					thisObj.startActivity(intent);
				
				}
			}
		});
	}
	
	
	/**
	 * The value is trimmed and URL-encoded, then appended as "email=<value>" or "username=<value>".
	 */
	public String createUrlPart (String user){
		user = Uri.encode(user.trim());
		String urlPart = (isEmail) ? 
				"email" + "=" + user : 
				"username" + "=" + user
				;
		return urlPart.trim();

	}
	
	/**
	 * Checks run in order and stop at the first failure: emptiness for the current mode, then the
	 * address pattern, in e-mail mode only. Each failure shows its own dialog and returns true.
	 */
	public boolean isValidationError(String user){
		boolean isError = false;
		if (isEmail && TextManager.isEmpty(user)) { 
			DialogManager.showDialog(this, R.string.EmailEmpty, R.string.EmailCannotBeEmpty);
			isError = true;
		}
		else if (!isEmail && TextManager.isEmpty(user)) {
			DialogManager.showDialog(this, R.string.UsernameEmpty, R.string.UsernameCannotBeEmpty);
			isError = true;
		}
		else if (isEmail && validateEmail(user))
		{
			DialogManager.showDialog(this, R.string.Error, R.string.EmailInvalid);
			isError = true;
		}
		return isError;
	}
	
	// Returns true when the address is NOT a valid e-mail
	public boolean validateEmail(String email) {
		boolean result = !Patterns.EMAIL_ADDRESS.matcher(email).matches();
		return result;
	}


	/**
	 * Hides the input field and the soft keyboard and shows the success text; the next tap on
	 * confirm then goes to login.
	 */
	public void resetSucessfully() {
		sucesfullResetPassword=true;
		setToolbarWithoutIcons(getString(R.string.ResetPassword));
		setToolbarColor(getResources().getColor(R.color.white));
		message_tv.setText(getString(R.string.PasswordChangeSuccess));
		user_tv.setVisibility(View.INVISIBLE);
		InputMethodManager imm = (InputMethodManager)user_tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		   imm.hideSoftInputFromWindow(user_tv.getWindowToken(), 0);
		
	}


}
