package com.raldedex.dl643.utility;

import android.app.Dialog;
import android.content.Context;

import com.raldedex.dl643.R;

/**
 * A modal progress overlay shown over a screen while a request runs. Only one is shown at a time.
 */
public class Hud {

	private static Dialog hud;

	public static void on(Context context) {
		off(context);
		hud = new Dialog(context, R.style.ProgressHud);
		hud.setContentView(R.layout.progress_hud);
		hud.setCancelable(false);
		hud.show();
	}

	public static void off(Context context) {
		if (hud != null) {
			hud.dismiss();
			hud = null;
		}
	}
}
