/*
 * Builds a new dialog on each call: the layout is inflated with no parent, its message view is
 * filled, and it is wrapped in a titled AlertDialog that is shown at once.
 */
package com.raldedex.dl643.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raldedex.dl643.R;

/**
 * Shows a titled message in the custom_alert dialog; its OK button closes it.
 */
public class AlertHelper {

	public static void showAlert(Context context, String title, String message) {
		View layout = LayoutInflater.from(context).inflate(R.layout.custom_alert, null);
		((TextView) layout.findViewById(R.id.tvMessage)).setText(message);
		// The dialog is final so the OK listener, which is registered after the dialog is created,
		// can capture it and dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(layout).create();
		((Button) layout.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
