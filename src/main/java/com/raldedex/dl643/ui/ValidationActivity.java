/*
 * Lets the user request a validation code and then submit it to validate this device. On success,
 * the returned device id and a valid flag go into the application-wide model, and the panel list
 * is fetched. The activity then opens either the single panel's details or the panel list, and
 * closes itself. Every server call turns the progress HUD on first and off on each success and
 * failure path.
 */
package com.raldedex.dl643.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raldedex.dl643.R;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.server.Server;
import com.raldedex.dl643.utility.AlertHelper;
import com.raldedex.dl643.utility.Hud;

import java.util.List;

public class ValidationActivity extends BaseTouchableActivity {
    private Model model;
    private Server server;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation);
        // Model and server come from the application object, so the device id and selected panel
        // stored here remain readable from the activities started below.
        model = ((DL643Application) getApplication()).getModel();
        server = ((DL643Application) getApplication()).getServer();
        setupParent(findViewById(android.R.id.content));

        Button requestValidationCode = (Button)findViewById(R.id.buttonRequestValidation);
        // Declared final because the anonymous click listener reads it later when building the
        // validate request.
        final EditText editCode = (EditText)findViewById(R.id.editValidationCode);
        final Button validate = (Button)findViewById(R.id.buttonValidate);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        requestValidationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show progress HUD
                Hud.on(ValidationActivity.this);
                // The success path only dismisses the HUD and shows nothing else; the user then
                // types the received code and presses validate.
                server.requestValidationCode(new Server.StandardCallback() {
                    @Override
                    public void success() {
                        Hud.off(ValidationActivity.this);
                    }

                    @Override
                    public void failure(String message) {
                        Hud.off(ValidationActivity.this);
                        // The HUD is hidden before the alert so the dialog is not left behind a
                        // spinner.
                        AlertHelper.showAlert(ValidationActivity.this, "Request Failed", message);
                    }
                });
            }
        });

        validate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // show progress HUD
                Hud.on(ValidationActivity.this);
                // The typed text is sent without trimming or local checks, so an empty or wrong
                // code only shows up through the failure callback.
                server.validateDevice(editCode.getText().toString(), new Server.DeviceIdCallback(){
                    @Override
                    public void success(Server.DeviceId deviceId) {
                        // The HUD stays up here and is dismissed only when the radio list call
                        // returns, so the user sees one continuous wait across both requests.
                        model.setDeviceId(deviceId.getDeviceId());
                        model.setDeviceValid(true);
                        // reload the radio list with the new device id
                        server.getRadioList(new Server.GetRadiosCallback() {
                            @Override
                            public void success(List<AlarmPanel> alarms) {
                                // dismiss the HUD
                                Hud.off(ValidationActivity.this);
                                // Exactly one panel opens its details directly, while zero panels
                                // or, for example, three panels all fall through to the list
                                // screen.
                                if (alarms.size() == 1) {
                                    // user only has one panel? then go right to it
                                    model.setSelectedPanel(alarms.get(0).getUuid());
                                    Intent i = new Intent(ValidationActivity.this, AlarmDetailsActivity.class);
                                    startActivity(i);
                                } else {
                                    // show list of panels
                                    Intent i = new Intent(ValidationActivity.this, AlarmListActivity.class);
                                    startActivity(i);
                                }
                                // Finishing removes this screen from the back stack, so pressing
                                // back on the next screen does not return to validation.
                                ValidationActivity.this.finish();
                            }

                            @Override
                            public void failure(String message) {
                                Hud.off(ValidationActivity.this);
                                // The device stays marked valid even when the list fails, and the
                                // list screen opens to fetch the panels again.
                                Intent i = new Intent(ValidationActivity.this, AlarmListActivity.class);
                                startActivity(i);
                                ValidationActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void failure(String message) {
                        Hud.off(ValidationActivity.this);
                        // Only the HUD and an alert follow, so the device id and valid flag are
                        // left untouched and the user can retry.
                        AlertHelper.showAlert(ValidationActivity.this, "Validation Failed", message);
                    }
                });
            }
        });
	}
}
