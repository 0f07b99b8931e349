/*
 * Login screen. The login button turns on the overlay and calls server.login, adding the stored
 * device id only when the model reports the device valid. loginCallback records the session in the
 * model on success, keeping the credentials only if Remember Me is checked, or shows an alert on
 * failure. The next screen is launched from modelListener's userLoggedIn handler, not from the
 * callback, and that listener is registered only while the screen is resumed. The screen also
 * opens ForgotPasswordActivity, opens an external info page and shows the app version name.
 */
package com.raldedex.dl643.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedex.dl643.R;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.server.SessionContext;
import com.raldedex.dl643.utility.AlertHelper;
import com.raldedex.dl643.utility.Hud;

import java.util.List;

public class LoginActivity extends BaseTouchableActivity {

	private static String TAG = LoginActivity.class.getSimpleName();
	
	
	private Model model;
	private Server server;
	private EditText username;
	private EditText password;
	private CheckBox rememberMe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getActionBar().setDisplayHomeAsUpEnabled(false);

		model = ((DL643Application) this.getApplication()).getModel();
		server = ((DL643Application) this.getApplication()).getServer();

		
		setupParent(findViewById(android.R.id.content));		
		
		username = (EditText) findViewById(R.id.editUserName);
		password = (EditText) findViewById(R.id.editPassword);
		rememberMe = (CheckBox) findViewById(R.id.checkRememberMe);
		
		// The box is checked before the listener is attached, so this initial setting does not
		// write to the model.
		rememberMe.setChecked(true);
		
		rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {			
				// The stored flag is the inverse of the box: unchecking sets disableAutoLogin to
				// true.
				model.setDisableAutoLogin(!isChecked);			
			}
		});
		
		Button forgotPassword = (Button) findViewById(R.id.buttonForgotPassword);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);        		
				LoginActivity.this.startActivity(intent);
				
				LoginActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		});

	
		Button learnMore = (Button) findViewById(R.id.buttonLearnMore);
		learnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-info.example")));
			}
		});		
		
		Button login = (Button) findViewById(R.id.buttonLogin);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Hud.on(LoginActivity.this);
				// Both branches report through the same loginCallback; they differ only in whether
				// a device id is sent.
				if (model.isDeviceValid()) {
					server.login(username.getText().toString(),
							password.getText().toString(),
							model.getDeviceId(),
							loginCallback);
				} else {
					server.login(username.getText().toString(),
							password.getText().toString(),
							loginCallback);
				}
			}	
		});

		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);	
		try {
			// The version name comes from this package's own info. If the package is not found,
			// the label is left blank.
			tvVersion.setText(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);			
		} catch(PackageManager.NameNotFoundException e) {
			tvVersion.setText("");
		}

	}
	
	
	private Server.LoginCallback loginCallback = new Server.LoginCallback() {

		@Override
		public void success(SessionContext context) {
			// When the box is unchecked, empty credentials are stored. SplashActivity skips auto
			// login whenever the username or password is empty, so the next launch goes to the
			// login screen.
			if (rememberMe.isChecked()) {	
				// The overlay stays on here; launchViewToFollowSuccesfulLogin turns it off on each
				// of its paths.
				model.loginSuccess(username.getText().toString(),
								   password.getText().toString(),
							   	   context.getSessionId(),
							   	   context.isDeviceValid());
			} else {
				model.loginSuccess("",
						   		   "",
						   		   context.getSessionId(),
						   		   context.isDeviceValid());
			}
		}

		@Override
		public void failure(String message) {
			Hud.off(LoginActivity.this);
			Log.d(TAG, "Login Failure");
			AlertHelper.showAlert(LoginActivity.this, "Login Failed", message);
		}
	};
	
	
	/**
	 * An unvalidated device goes to validation. Otherwise the radio list decides the screen:
	 * exactly one panel is selected and opened in details, zero or several open the list, and a
	 * failed fetch opens the list too.
	 */
	private void launchViewToFollowSuccesfulLogin() {
		if (!model.isDeviceValid()) {
			Hud.off(this);
			Intent i = new Intent(this, ValidationActivity.class);               
			startActivity(i);
		} else {
		
			Hud.on(LoginActivity.this);
			server.getRadioList(new Server.GetRadiosCallback() {

				@Override
				public void success(List<AlarmPanel> alarms) {
					Hud.off(LoginActivity.this);
					// Example: a list holding one panel stores that panel's uuid as selected and
					// opens details. A list of zero or of three panels opens the list screen.
					if (alarms.size() == 1) {
						model.setSelectedPanel(alarms.get(0).getUuid());
						Intent i = new Intent(LoginActivity.this, AlarmDetailsActivity.class);               
						startActivity(i);
					} else {
						Intent i = new Intent(LoginActivity.this, AlarmListActivity.class);               
						startActivity(i);				
					}	
				}
				
				@Override
				public void failure(String message) {
					Hud.off(LoginActivity.this);
					Intent i = new Intent(LoginActivity.this, AlarmListActivity.class);               
					startActivity(i);
				}
			});		
		}
	}
	
	
	/**
	 * userLoggedIn is the only event this screen acts on.
	 */
	Model.ModelListener modelListener = new Model.ModelListener() {

		@Override
		public void panelsUpdated() {
			// Don't care...
		}

		@Override
		public void userLoggedIn() {
			launchViewToFollowSuccesfulLogin();			
		}

		@Override
		public void userLoggedOut() {
			// Don't Care
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering only while resumed means a login event cannot start the next screen after
		// this one is paused.
		model.addListener(modelListener); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		model.removeListener(modelListener); 	
	}
	

	

}
