/*
 * Wraps a Dialog that confirms logout. The caller constructs it and then calls show. The logout
 * button turns on the overlay. With the invalidate box checked, it first asks the server to
 * invalidate the device, clears the model's device id and then logs out; otherwise it logs out
 * directly. Logout success calls model.logoutSuccess and dismisses the dialog, while each failure
 * shows an alert and dismisses it.
 */
package com.raldedex.dl643.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.raldedex.dl643.R;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.utility.AlertHelper;
import com.raldedex.dl643.utility.Hud;

public class LogoutDialog {

	/**
	 * Several paths set this field to null after dismissing, so show must be called before the
	 * user presses a button.
	 */
	Dialog dialog;

	public LogoutDialog(final Context context, final Model model, final Server server) {
		dialog = new Dialog(context);

		dialog.setContentView(R.layout.confirm_logout);
		dialog.setTitle("Confirm Logout");
		
		final CheckBox cbInvalidate = (CheckBox) dialog.findViewById(R.id.cbInvalidate);
		
		Button logout = (Button)dialog.findViewById(R.id.buttonLogout);
		Button cancel = (Button)dialog.findViewById(R.id.buttonCancel);

		logout.setOnClickListener(new View.OnClickListener() {        
		    @Override
		    public void onClick(View v) {
				Hud.on(context);
		    	if (cbInvalidate.isChecked()) {
		    		server.invalidateDevice(new Server.StandardCallback() {
						
						@Override
						public void success() {
							// The id is cleared only after the server confirms invalidation. If
							// invalidation fails, the id is kept and no logout is attempted.
							model.setDeviceId("");
				    		
							Hud.on(context);
					    	server.logout(new Server.StandardCallback() {						
								@Override
								public void success() {
									logoutSuccess(context, model);									
								}
								
								@Override
								public void failure(String message) {
									logoutFailure(context, dialog, message);									
								}
							});
							
						}
						
						@Override
						public void failure(String message) {
							// This failure dismisses the dialog and clears the field itself,
							// without going through logoutFailure.
							Hud.off(context);
							AlertHelper.showAlert(context, "Invalidate Device Failure", message);
							dialog.dismiss();
							dialog = null;							
						}
					});		    		
		    	} else {
		    		server.logout(new Server.StandardCallback() {						
						@Override
						public void success() {
							logoutSuccess(context, model);									
						}
						
						@Override
						public void failure(String message) {
							logoutFailure(context, dialog, message);									
						}
					});
		    	}		        
		    }
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {        
		    @Override
		    public void onClick(View v) {
		        // Cancel only closes the dialog; it makes no server call and leaves the model
		        // unchanged.
		        dialog.dismiss();
		        dialog = null;
		    }
		});
				 
	}
	
	public void show() {
		dialog.show();
	}
	
	/**
	 * The overlay is turned off before the model is told about the logout, and the dialog is
	 * dismissed last.
	 */
	private void logoutSuccess(Context context, Model model) {
		Hud.off(context);
		model.logoutSuccess();	
		
		dialog.dismiss();
		dialog = null;			
	}
	
	/**
	 * The dialog parameter shadows the field. Only the passed reference is dismissed, and the
	 * field is not cleared.
	 */
	private void logoutFailure(Context context, Dialog dialog, String message) {
		Hud.off(context);
		AlertHelper.showAlert(context, "Logout Failure", message);
		dialog.dismiss();
	}
	
	
}
