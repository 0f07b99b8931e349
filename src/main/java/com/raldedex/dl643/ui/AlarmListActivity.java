/*
 * Shows every panel in the model as a list and opens the details screen for the panel the user
 * taps. The model listener stays registered for the whole life of the activity. It rebuilds the
 * adapter and switches between the list and the empty message when the panels change, and it goes
 * to login after logout. While the screen is resumed, requestUpdate polls the server for the radio
 * list and passes it to the model; a pause stops the chain.
 */
package com.raldedex.dl643.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedex.dl643.R;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.utility.AlertHelper;

import java.util.List;

public class AlarmListActivity extends Activity {

	/**
	 * Intent extra key under which this class passes its simple name, so AlarmDetailsActivity can
	 * tell that it was opened from here.
	 */
	public final static String launchSource = "LaunchSource";
    private Model model;
    private Server server;
    private ListView alarmsList;
    private AlarmPanelsAdapter alarmsAdapter;
    private TextView tvNoAlarms;
    private boolean stopPolling = false;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_list);

		
		this.model = ((DL643Application) getApplication()).getModel();
		this.server = ((DL643Application) getApplication()).getServer();
		
		alarmsList = (ListView) findViewById(R.id.lvAlarms);
		tvNoAlarms = (TextView) findViewById(R.id.tvNoAlarms);
		// The adapter starts from the model's current panels; later changes arrive through
		// panelsUpdated.
		alarmsAdapter = new AlarmPanelsAdapter(AlarmListActivity.this, model.getPanels());
		alarmsList.setAdapter(alarmsAdapter);

		getActionBar().setDisplayHomeAsUpEnabled(false);  //don't show back button on home screen, the user logs out to exit
		
        alarmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				// The selection is stored in the model before the details screen starts, because
				// that screen reads it from the model rather than from the intent.
				model.setSelectedPanel(alarmsAdapter.getItem(i).getUuid());
				
				Intent intent = new Intent(AlarmListActivity.this, AlarmDetailsActivity.class);
				intent.putExtra(launchSource, AlarmListActivity.class.getSimpleName());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
        		        
        // Registered once here and removed only in onDestroy, so the list keeps following the
        // model while other screens are on top.
        model.addListener(modelListener);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
        stopPolling = false;
        requestUpdate();
		// Forces the list rows to be rebuilt when the screen returns.
		alarmsAdapter.notifyDataSetInvalidated();
	}
	
    
	@Override
	protected void onPause() {
		super.onPause();
        stopPolling = true;	
	}
	
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
        model.removeListener(modelListener);
	}


	private void requestUpdate() {
		// Polling stops here: once the screen is paused or the user is logged out, no further call
		// or delay is scheduled.
		if (stopPolling || !model.isLoggedIn()) {
			return;
		}
    	
		server.getRadioList(new Server.GetRadiosCallback() {
			
			@Override
			public void success(List<AlarmPanel> alarms) {
				
				model.updatePanels(alarms);

				// request an update after a delay
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {							
					@Override
					public void run() {
						requestUpdate();							
					}
				}, 2000);
			}
			
			@Override
			public void failure(String message) {
				// Every failed poll raises an alert, then retries after 10000 ms instead of 2000.
				AlertHelper.showAlert(AlarmListActivity.this, "failure!!", message);
				
				// request an update after a delay				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {							
					@Override
					public void run() {
						requestUpdate();							
					}
				}, 10000);
			}
		});
	}
        
    
    Model.ModelListener modelListener = new Model.ModelListener() {

		@Override
		public void panelsUpdated() {
			// The contents are replaced as a whole rather than merged. With zero panels the list
			// is hidden and the empty message is shown.
			alarmsAdapter.clear();
			alarmsAdapter.addAll(model.getPanels());
			if (model.getPanels().size()>0) {
				alarmsList.setVisibility(View.VISIBLE);
				tvNoAlarms.setVisibility(View.GONE);
			}
			else {
				alarmsList.setVisibility(View.GONE);
				tvNoAlarms.setVisibility(View.VISIBLE);
			}
			
		}
		
		@Override
		public void userLoggedIn() {
		}

		@Override
		public void userLoggedOut() {
			finish();			
			// Unlike the details screen, this screen always opens login after logout.
			Intent intent = new Intent(AlarmListActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	};
	
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		int color = getResources().getColor(R.color.White);
		// Colours each menu title white over its full length.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			SpannableString s = new SpannableString(item.getTitle());
			s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
			item.setTitle(s);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case R.id.action_logout: // clear credentials and exit
				popupLogout();
				break;
			case R.id.action_change_password:
				launchChangePassword();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	public void popupLogout() {
	   LogoutDialog d = new LogoutDialog(AlarmListActivity.this, model, server);
	   d.show();
	}
	
	private void launchChangePassword() {
		Intent i = new Intent(AlarmListActivity.this, ChangePasswordActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.bottom_up, R.anim.stay);
	}
	
}
