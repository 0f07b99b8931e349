/*
 * Shows the panel selected in the shared model and lets the user arm it, disarm it or ask for its
 * status. updateViewFromModel reads the selection again on each redraw. A press sends a request
 * through the shared server, and on success the panel is marked pending so the buttons lock until
 * a later poll replaces it. While the screen is resumed, requestUpdate polls the server's radio
 * list and hands it to the model, and the model listener redraws this screen, closes it when the
 * selection is gone, or leaves on logout. The launch source decides whether the up button shows
 * and whether leaving opens another screen.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldedex.dl643.R;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.utility.AlertHelper;
import com.raldedex.dl643.utility.Hud;

import java.util.List;

public class AlarmDetailsActivity extends Activity  {

    private Server server;
    private Model model;
    private ProgressBar progressBar;
    private Button armDisarm;
    private TextView alarmName;
    private Button requestStatus;
    private ImageView alarmStatusIcon;
    private AlarmPanel panel;
    private TextView tvArmedDisarmed;
    private Button viewHistory;
    /**
     * Set by onPause and cleared by onResume. requestUpdate checks it on every run, so a delayed
     * poll that fires after a pause ends the chain instead of calling the server.
     */
    private boolean stopPolling = false;
    /**
     * True only when the intent extra names AlarmListActivity. It shows the up button and keeps
     * the finish paths from opening the list or login screen again, since the list is still
     * underneath.
     */
    private boolean launchSourceIsAlarmListActivity;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_details);
		launchSourceIsAlarmListActivity = false;
		// A missing or different launch source leaves the flag false, for example a launch with no
		// extras at all.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    String launchSource = extras.getString(AlarmListActivity.launchSource);
		    if (launchSource!=null && launchSource.equals(AlarmListActivity.class.getSimpleName())) {
		    	launchSourceIsAlarmListActivity = true;
		    }
	    } 

		getActionBar().setDisplayHomeAsUpEnabled(launchSourceIsAlarmListActivity);  // show back button if launching from home screen.
		
		this.model = ((DL643Application) getApplication()).getModel();
		this.server = ((DL643Application) getApplication()).getServer();
		
		alarmStatusIcon = (ImageView) findViewById(R.id.ivAlarmStatus);
		armDisarm = (Button) findViewById(R.id.buttonArmDisarm);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		requestStatus = (Button) findViewById(R.id.buttonRequestStatus);
		alarmName = (TextView) findViewById(R.id.tvAlarmName);
		tvArmedDisarmed = (TextView) findViewById(R.id.tvArmedDisarmed);
		viewHistory = (Button) findViewById(R.id.buttonViewHistory);
			
		// Fills the views before the click listeners are attached, so panel is already set when a
		// button is first pressed. With no selection in the model, panel stays null and the views
		// keep their layout defaults.
		updateViewFromModel();
        
		armDisarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				Hud.on(AlarmDetailsActivity.this);
				enableButtons(false);
				// The request is chosen from the status at press time: Armed sends a disarm and
				// Disarmed sends an arm. The buttons stay disabled and the progress bar shows
				// until a redraw enables them.
				if (panel.getStatus() == AlarmPanel.Status.Armed) {
					server.sendDisarmARadio(panel.getUuid(), new Server.StandardCallback() {			
						
						@Override
						public void success() {
							// Marks the panel pending rather than changing its status; the real
							// armed state arrives with a later poll.
							fakePending();
							Hud.off(AlarmDetailsActivity.this);
						}
						
						@Override
						public void failure(String message) {
							Hud.off(AlarmDetailsActivity.this);
							AlertHelper.showAlert(AlarmDetailsActivity.this, "Disarm Request Failed", message);
							// Redraws from the model to re-enable the buttons, since the panel was
							// never marked pending.
							updateViewFromModel();
						}		
					});
				}
				else if (panel.getStatus() == AlarmPanel.Status.Disarmed){
					server.sendArmARadio(panel.getUuid(), new Server.StandardCallback() {
						@Override
						public void success() {
							fakePending();
							Hud.off(AlarmDetailsActivity.this);
						}
						@Override
						public void failure(String message) {
							Hud.off(AlarmDetailsActivity.this);
							AlertHelper.showAlert(AlarmDetailsActivity.this, "Arm Request Failed", message);
							updateViewFromModel();
						}
					});
				}
			}		
		});	
		
		requestStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Hud.on(AlarmDetailsActivity.this);
				// Unlike arm and disarm, the buttons are not disabled before this request.
				// fakePending locks them only once the server accepts it.
				server.sendStatusRequest(panel.getUuid(), new Server.StandardCallback() {
					@Override
					public void success() {
						Hud.off(AlarmDetailsActivity.this);
						fakePending();
					}
					
					@Override
					public void failure(String message) {
						Hud.off(AlarmDetailsActivity.this);
						AlertHelper.showAlert(AlarmDetailsActivity.this, "Request Status Failed", message);
					}		
				});
			}
		});	
		
		viewHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(AlarmDetailsActivity.this, LogHistoryActivity.class);
	    		startActivity(i);
	    		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	
	private void fakePending() {
		// Sets pending on the held panel object and passes that same object to the model.
		panel.setResponseStatus(AlarmPanel.ResponseStatus.Pending);
		model.updatePanel(panel);
		// The model skips an update to the panel it already holds, so no listener redraws this.
		updateViewFromModel();
	}

	
	private void updateViewFromModel() {
		// Reads the selection again on each call, so the field follows the model's latest copy of
		// the panel after a poll.
		panel = model.getSelectedPanel();
		if (panel != null) {
			alarmName.setText(panel.getName());		
			alarmStatusIcon.setImageDrawable(panel.getIcon(this));
			
			String newButtonText = "";
			String txt = armDisarm.getText().toString();
			// The status picks the text, colour and visibility. Armed gives a green Disarm button,
			// Disarmed a red Arm button, and Unknown an invisible button with empty text. Any
			// other status keeps the previous styling but still sets empty text.
			if (panel.getStatus() == AlarmPanel.Status.Armed) {
				newButtonText = "Disarm";
				armDisarm.setBackground(getResources().getDrawable(R.drawable.green_button_statelist));
				armDisarm.setVisibility(View.VISIBLE);
				tvArmedDisarmed.setText("Armed");
			}
			else if (panel.getStatus() == AlarmPanel.Status.Disarmed) {
				newButtonText = "Arm";
				armDisarm.setBackground(getResources().getDrawable(R.drawable.red_button_statelist));
				armDisarm.setVisibility(View.VISIBLE);
				tvArmedDisarmed.setText("Disarmed");
			}
			else if (panel.getStatus() == AlarmPanel.Status.Unknown) {
				newButtonText = "";
				armDisarm.setBackground(getResources().getDrawable(R.drawable.dark_button_statelist));
				armDisarm.setVisibility(View.INVISIBLE);
				tvArmedDisarmed.setText("Unknown");
			}
			armDisarm.setText(newButtonText);
	
			// A pending response locks both request buttons whatever the status, so a second arm
			// or disarm cannot be sent before a poll brings the result.
			if (panel.getResponseStatus() == AlarmPanel.ResponseStatus.Pending) {
				enableButtons(false);
			}
			else {
				enableButtons(true);
			}
		}
	}
	
	private void enableButtons(boolean enabled) {
		// The progress bar is the inverse of the buttons: it is visible while they are disabled.
		progressBar.setVisibility(enabled?View.INVISIBLE:View.VISIBLE);
		armDisarm.setEnabled(enabled);
		requestStatus.setEnabled(enabled);
	}
	

    @Override
    protected void onResume() {
        super.onResume();       
        // The listener is registered only while the screen is resumed and is removed in onPause,
        // so this screen does not redraw or finish itself in the background.
        model.addListener(modelListener);
        stopPolling = false;
        // Starts the polling chain; each reply schedules the next call.
        requestUpdate();
        
        AlarmPanel panel = model.getSelectedPanel();
        if (panel != null) {
        	getActionBar().setTitle("    " + panel.getName());
        }
    }
    
    
    @Override
    protected void onPause() {
    	super.onPause();
    	stopPolling = true;
    	model.removeListener(modelListener);
	}

    
    private void requestUpdate() {
		// Returning here is what stops the loop: a paused screen or a logged-out model schedules
		// nothing further.
		if (stopPolling || !model.isLoggedIn()) {
			return;
		}
    	
		server.getRadioList(new Server.GetRadiosCallback() {
			
			@Override
			public void success(List<AlarmPanel> alarms) {
				
				// This callback only updates the model; the view is redrawn in modelListener.
				model.updatePanels(alarms);
				
				// request an update after a delay
				Handler handler = new Handler();
				// The next poll runs after 2000 ms on success, posted through a Handler on the
				// thread that ran this callback.
				handler.postDelayed(new Runnable() {							
					@Override
					public void run() {
						requestUpdate();							
					}
				}, 2000);
			}
			
			@Override
			public void failure(String message) {
				// request an update after a delay				
				Handler handler = new Handler();
				// After a failure the next poll waits 10000 ms, five times the success delay, and
				// unlike the list screen no alert is shown.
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
			// A panel that the server no longer lists closes this screen for the list.
			panel = model.getSelectedPanel();
			if (panel != null) {
				updateViewFromModel();
			} else {
				// When the screen was launched from the list, finishing alone returns to it;
				// otherwise the list is opened explicitly.
				finish();
				if (!launchSourceIsAlarmListActivity) {
					startActivity(new Intent(AlarmDetailsActivity.this, AlarmListActivity.class));
				}
			}
		}
		
		@Override
		public void userLoggedIn() {
		}

		@Override
		public void userLoggedOut() {
			finish();			
			if (!launchSourceIsAlarmListActivity) {// no need to relaunch this login, the underlying activity will cause a login
			    Intent intent = new Intent(AlarmDetailsActivity.this, LoginActivity.class);
			    startActivity(intent);
			}
		}
	};
	
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		int color = getResources().getColor(R.color.White);
		// Wraps every title the menu file adds in a span that colours its whole length white.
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
			// Up only finishes; the overridden finish adds the slide-back transition.
			case android.R.id.home: // this is for up button
				finish();
				break;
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
	   // Logout is confirmed in a dialog rather than done directly.
	   LogoutDialog d = new LogoutDialog(AlarmDetailsActivity.this, model, server);
	   d.show();
	}
	
	@Override
    public void startActivity(Intent intent) {
		super.startActivity(intent);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void finish() {
		// Every finish, including those from the model listener, plays the same slide-back
		// animation as onBackPressed.
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}	
	
	private void launchChangePassword() {
		Intent i = new Intent(AlarmDetailsActivity.this, ChangePasswordActivity.class);
		startActivity(i);
		// The password screen slides up from the bottom while this screen stays in place; the
		// cancel button there reverses this.
		overridePendingTransition(R.anim.bottom_up, R.anim.stay);
	}
	
}
