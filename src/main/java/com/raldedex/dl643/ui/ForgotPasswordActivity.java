/*
 * Screen for requesting a password email. The button handler checks the typed address with
 * isValidEmailAddress, turns on the progress overlay and asks the application-wide Server to email
 * the password. Its callback turns the overlay off and reports the outcome in an alert. An address
 * that fails the local check produces an alert and no server call. The home button closes the
 * screen with a slide-back animation.
 */
package com.raldedex.dl643.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raldedex.dl643.R;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.utility.AlertHelper;
import com.raldedex.dl643.utility.Hud;

public class ForgotPasswordActivity extends BaseTouchableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_forgot_password);

		Button buttonEmail = (Button) findViewById(R.id.buttonEmail);
		final EditText email = (EditText) findViewById(R.id.editEmailAddress);
		final Server server = ((DL643Application) getApplication()).getServer();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	
		setupParent(findViewById(android.R.id.content));

		
		buttonEmail.setOnClickListener (new View.OnClickListener() {	 
			@Override
			public void onClick(View view) {
				// The check runs before Hud.on, so a rejected address never leaves the overlay
				// showing.
				if (isValidEmailAddress(email.getText().toString())) {
					Hud.on(ForgotPasswordActivity.this);

					server.emailPassword(email.getText().toString(), new Server.StandardCallback() {		

						@Override
						public void success() {					
							// Both callbacks turn the overlay off before showing their alert, so
							// the Hud.on above is matched on success and on failure.
							Hud.off(ForgotPasswordActivity.this);
							AlertHelper.showAlert(ForgotPasswordActivity.this, "Success", "You should receive your password in just a moment.");					
						}

						@Override
						public void failure(String message) {
							Hud.off(ForgotPasswordActivity.this);
							AlertHelper.showAlert(ForgotPasswordActivity.this, "Request Failed", message);				
						}

					});
				} else {
					AlertHelper.showAlert(ForgotPasswordActivity.this, "Invalid Email Address", "The email address appears to be incorrectly formatted.");
				}
			}
		});
	}
	

	public final static boolean isValidEmailAddress(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Only the home item is handled here: it finishes, applies the slide-right transition
			// and returns true. Every other item goes to the superclass.
			super.finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;		
		default:
			returnValue = super.onOptionsItemSelected(item);
		}						
		return returnValue;
	}


}
