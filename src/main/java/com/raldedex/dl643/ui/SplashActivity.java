/*
 * Startup router. It attempts a silent login only when auto login is enabled, the stored username
 * and password are both non-empty and the model reports the device valid; in every other case it
 * opens LoginActivity. After a silent login succeeds, the session is recorded and the app goes
 * either to the validation screen or to a radio-list fetch that picks details or list. Login
 * failure and fetch failure both land on the login screen. Each launch helper finishes the splash
 * screen after starting the next one.
 */
package com.raldedex.dl643.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raldedex.dl643.R;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.server.SessionContext;

import java.util.List;

public class SplashActivity extends Activity {

	private Model model;
	private Server server;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		model = ((DL643Application) this.getApplication()).getModel();
		server = ((DL643Application) this.getApplication()).getServer();
		
		// Has the user chosen autologin?
		if(!model.isDisableAutoLogin() && (!model.getUsername().equals("") & !model.getPassword().equals(""))) {
			// Has this device been validated
			if (model.isDeviceValid()) {
				// The splash screen stays open until loginCallback reports the result.
				server.login(model.getUsername(), model.getPassword(), model.getDeviceId(), loginCallback);
			} else {				
				// Let the user log in manually.
				this.launchLoginActivity();
				// launchLoginActivity has already called finish; this call repeats it.
				this.finish();
			}
		} else {
			this.launchLoginActivity();
			this.finish();
		}
	}
	
	private void decideOnNextActivityAndLaunch() {
		Server server = ((DL643Application) this.getApplication()).getServer();
		server.getRadioList(new Server.GetRadiosCallback() {

			@Override
			public void success(List<AlarmPanel> alarms) {
				// One panel is selected and opened in details; zero or several open the list. A
				// failed fetch falls back to login, unlike LoginActivity, which opens the list.
				if (alarms.size() == 1) {
					model.setSelectedPanel(alarms.get(0).getUuid());
					Intent i = new Intent(SplashActivity.this, AlarmDetailsActivity.class);               
					startActivity(i);
				} else {
					Intent i = new Intent(SplashActivity.this, AlarmListActivity.class);               
					startActivity(i);				
				}
				SplashActivity.this.finish();

			}
			
			@Override
			public void failure(String message) {
				launchLoginActivity();
				SplashActivity.this.finish();
			}
		});		
		
	}

	Server.LoginCallback loginCallback = new Server.LoginCallback() {

		@Override
		public void success(SessionContext context) {
			// The stored credentials are written back unchanged together with the new session id
			// and the device validity.
			model.loginSuccess(model.getUsername(),
								model.getPassword(),
							   	context.getSessionId(),
							   	context.isDeviceValid());
			// The device validity reported by the server decides the route, not the value the
			// model held before the login.
			if (context.isDeviceValid()) {
				decideOnNextActivityAndLaunch();
			} else {
				launchValidationActivity();
			}
		}

		@Override
		public void failure(String message) {
			// Any silent-login failure drops to the manual login screen without showing an alert.
			launchLoginActivity();
		}
	};


	/**
	 * Finishing right after starting the next screen keeps the splash screen off the back stack.
	 */
	private void launchLoginActivity() {
		Intent i = new Intent(this, LoginActivity.class);               
		startActivity(i);
		this.finish();
	}
	
	private void launchValidationActivity() {
		Intent i = new Intent(this, ValidationActivity.class);               
		startActivity(i);
		this.finish();
	}
	
	private void LaunchAlarmDetailsActivity() {
		Intent i = new Intent(this, AlarmDetailsActivity.class);               
		startActivity(i);
		this.finish();
	}

	
	private void launchAlarmListActivity() {
		Intent i = new Intent(this, AlarmListActivity.class);               
		startActivity(i);
		this.finish();
	}
}
