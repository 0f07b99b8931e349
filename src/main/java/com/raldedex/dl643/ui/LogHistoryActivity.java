/*
 * Shows the activity log for the model's selected alarm panel. onCreate binds an initially empty
 * LogEntriesAdapter to the list, turns on the overlay and starts server.getActivity.
 * getActivityCallback then replaces the list contents or shows an alert. While the screen is
 * resumed, modelListener refetches and re-titles on panel updates and closes the screen on logout.
 * The action bar menu offers home, logout through LogoutDialog, and change password.
 */
package com.raldedex.dl643.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedex.dl643.R;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.LogEntry;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.utility.AlertHelper;
import com.raldedex.dl643.utility.Hud;

import java.util.ArrayList;
import java.util.List;

public class LogHistoryActivity extends Activity {
	
	private Model model;
	private AlarmPanel panel;
	private Server server;
	private TextView tvHistory;
	private LogEntriesAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_history);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		model = ((DL643Application) this.getApplication()).getModel();
		server = ((DL643Application) this.getApplication()).getServer();

		tvHistory = (TextView) findViewById(R.id.tvHistory);

		ListView logHistory = (ListView) findViewById(R.id.lvLogHistory);
		// The adapter has to exist before the fetch starts, because the callback clears and fills
		// it.
		adapter = new LogEntriesAdapter(this, new ArrayList<LogEntry>());
		logHistory.setAdapter(adapter);
		
		Hud.on(this);
		server.getActivity(getActivityCallback);

		// set the title
		AlarmPanel panel = model.getSelectedPanel();
		if (panel != null) {
			getActionBar().setTitle("    " + panel.getName());
		}

		
		updateViewFromModel();

	}

	private void updateViewFromModel() {
		panel = model.getSelectedPanel();

		if (panel != null) {
			tvHistory.setText(panel.getName() + " History");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only between onResume and onPause. A logout or panel change
		// that happens while another screen covers this one therefore does not reach it.
		model.addListener(modelListener); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		model.removeListener(modelListener); 	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);

		// Force the foreground to be white...
		final int foreground = getResources().getColor(R.color.White);
		// Each menu title is wrapped in a span covering its full length, which draws it in the
		// White colour resource.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			final SpannableString s = new SpannableString(item.getTitle());
			s.setSpan(new ForegroundColorSpan(foreground), 0, s.length(), 0);
			item.setTitle(s);
		}		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish is overridden below, so the home button also gets the slide-right transition.
			this.finish();
			break;		

		case R.id.action_logout:
			popupLogout();
			break;
			
		case R.id.action_change_password:
			launchChangePassword();
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
		}						
		return returnValue;
	}

	Model.ModelListener modelListener = new Model.ModelListener() {

		@Override
		public void panelsUpdated() {
			panel = model.getSelectedPanel();
			if (panel != null) {
				// The log is refetched only while a panel is still selected. With none selected,
				// the list and heading keep their previous contents.
				server.getActivity(getActivityCallback);
				updateViewFromModel();
			}

		}

		@Override
		public void userLoggedIn() {}

		@Override
		public void userLoggedOut() {
			LogHistoryActivity.this.finish();			
		}
	};
	
	Server.GetActivityCallback getActivityCallback = new Server.GetActivityCallback() {
		
		@Override
		public void success(List<LogEntry> entries) {
			Hud.off(LogHistoryActivity.this);
			// Clearing first makes the list show exactly the latest response instead of appending
			// to older entries.
			adapter.clear();
			adapter.addAll(entries);
		}
		
		@Override
		public void failure(String message) {
			Hud.off(LogHistoryActivity.this);
			AlertHelper.showAlert(LogHistoryActivity.this, "Get Log Failed", message);			
		}
	};
	
	public void popupLogout() {
		LogoutDialog d = new LogoutDialog(LogHistoryActivity.this, model, server);
		d.show();				
	}	
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void launchChangePassword() {
		Intent i = new Intent(this, ChangePasswordActivity.class);               
		startActivity(i);
		// Change password opens with the bottom_up animation while this screen holds still.
		overridePendingTransition(R.anim.bottom_up, R.anim.stay);
	}
}
