/*
 * Collects the current password and a new one typed twice, checks them locally and sends the
 * change through the shared server. The checks run in order and stop at the first failure: empty
 * current password, empty new password, then a mismatch between the new password and its
 * confirmation. Only when all pass is the server called, with a progress overlay that success or
 * failure turns off. Success ends in a dialog that closes the screen, and failure in an alert that
 * keeps the entered text.
 */
package com.raldedex.dl643.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedex.dl643.R;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.utility.AlertHelper;
import com.raldedex.dl643.utility.Hud;

public class ChangePasswordActivity extends BaseTouchableActivity {

	private Model model;
	private Server server;
	private EditText currentPassword;
	private EditText newPassword;
	private EditText confirmNewPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		this.model = ((DL643Application) getApplication()).getModel();
		this.server = ((DL643Application) getApplication()).getServer();
		
		//Close keyboard when touching outside an EditText
		setupParent(findViewById(android.R.id.content));
		
		Button changePassword = (Button) findViewById(R.id.buttonChangePassword);
		Button cancel = (Button) findViewById(R.id.buttonCancel);
		currentPassword = (EditText) findViewById(R.id.editCurrentPassword);
		newPassword = (EditText) findViewById(R.id.editNewPassword);
		confirmNewPassword = (EditText) findViewById(R.id.editConfirmPassword);
		
		getActionBar().setDisplayHomeAsUpEnabled(false);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				// Cancel slides the screen down, reversing the bottom-up entry used by the screens
				// that open it.
				overridePendingTransition(R.anim.stay, R.anim.bottom_down);
			}
		});
		
		changePassword.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				// Example: with a current password filled in, a new password abc and a
				// confirmation abd, the first two checks pass and the third shows the mismatch
				// alert.
				if (currentPassword.getText().toString().equals("")) {
					AlertHelper.showAlert(ChangePasswordActivity.this, "Empty Password", "Please enter your currrent password.");
				}
				else if (newPassword.getText().toString().equals("")) {
					AlertHelper.showAlert(ChangePasswordActivity.this, "Empty Password", "The new passwords cannot be empty."); 
				}
				else if (!confirmNewPassword.getText().toString().equals(newPassword.getText().toString())) {				
					AlertHelper.showAlert(ChangePasswordActivity.this, "Password Mismatch", "The new passwords do not match.");
				}
				else {
					Hud.on(ChangePasswordActivity.this);
					server.changePassword(currentPassword.getText().toString(), newPassword.getText().toString(), new Server.StandardCallback() {
						
						@Override
						public void success() {
							Hud.off(ChangePasswordActivity.this);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
							// The confirmation uses a custom layout with its own OK button instead
							// of the builder's buttons, so its click handler is set by hand.
							LayoutInflater inflater = (LayoutInflater) ChangePasswordActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.custom_alert, null);
							Button ok = (Button) layout.findViewById(R.id.buttonOk);
							TextView tvMessage = (TextView) layout.findViewById(R.id.tvMessage);
							builder.setView(layout);
							builder.setTitle("Password Changed");
							// The dialog is created before the OK listener is set, so the listener
							// can capture it and dismiss it before finishing.
							final AlertDialog dialog = builder.create();
							ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									dialog.dismiss();
									// The screen closes only after the user acknowledges the
									// change.
									finish();								
								}
							});
							tvMessage.setText("Password successfully changed");
							dialog.show();

						}
						
						@Override
						public void failure(String message) {
							Hud.off(ChangePasswordActivity.this);
							// The fields keep what was typed, so the user can correct them and
							// send again.
							AlertHelper.showAlert(ChangePasswordActivity.this, "Failure", message);
						}
					});
				}
			}
		});
		
		newPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});
	}


}
