/*
 * Drives LoginActivity through its form and checks where each login leads, what the q=1 form
 * carries, and what Model stores. login() clicks remember-me only when it is not wanted, so the
 * box starts ticked. Replies for q=5 decide whether the list or the details screen opens.
 */
package com.raldedex.dl643.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.raldedex.dl643.AppTest;
import com.raldedex.dl643.R;
import com.raldedex.dl643.model.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

	private LoginActivity login(boolean rememberMe) {
		LoginActivity login = start(LoginActivity.class);
		if (!rememberMe) {
			click(login, R.id.checkRememberMe);
		}
		type(login, R.id.editUserName, "demo");
		type(login, R.id.editPassword, "pw");
		click(login, R.id.buttonLogin);
		return login;
	}

	@Test
	public void loginOfUnvalidatedDeviceOpensValidation() {
		// A did of 0 in the reply means the device is not validated, so the validation screen
		// opens and no panel list is requested.
		reply("1", row("error", "0", "sessionid", "S1", "did", "0"));
		login(true);
		assertEquals(".ui.ValidationActivity", next());
		// The progress HUD is dismissed by the time the next screen starts.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("pw", request("1").get("password"));
		// A device that is not yet validated sends an empty did.
		assertEquals("", request("1").get("did"));
		assertTrue(model.isLoggedIn());
		assertEquals("S1", model.getSessionId());
		assertNull(request("5"));
	}

	@Test
	public void loginOfValidatedDeviceSendsItsIdAndOpensListOrDetails() {
		model.setDeviceId("D1");
		model.setDeviceValid(true);
		reply("1", row("error", "0", "sessionid", "S1", "did", "1"));
		// Two panels open the list. With one panel, below, its details open and it becomes the
		// selected panel.
		reply("5", panelRow("P1", "Front", "1", "100"), panelRow("P2", "Back", "2", "100"));
		login(true);
		assertEquals(".ui.AlarmListActivity", next());
		assertEquals("D1", request("1").get("did"));

		reply("5", panelRow("P2", "Back", "2", "100"));
		login(true);
		assertEquals(".ui.AlarmDetailsActivity", next());
		assertEquals("P2", model.getSelectedPanelUuid());

		// a failed list opens the list screen, which fetches it again
		settle();
		// Waiting for the earlier logins and clearing their started screens lets next() see only
		// this login's screen.
		shadowOf(app).clearNextStartedActivities();
		reply("5", row("error", "down"));
		login(true);
		assertEquals(".ui.AlarmListActivity", next());
	}

	@Test
	public void failedLoginShowsTheServersMessage() {
		reply("1", row("error", "Invalid password"));
		LoginActivity login = login(true);
		assertEquals("Login Failed", alert());
		assertEquals("Invalid password", message());
		// A failed login leaves the model logged out and starts no screen.
		assertFalse(model.isLoggedIn());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rememberMeStoresCredentialsForTheNextStart() {
		model.setDeviceId("D1");
		model.setDeviceValid(true);
		reply("1", row("error", "0", "sessionid", "S1", "did", "1"));
		reply("5", panelRow("P1", "Front", "1", "100"));
		login(true);
		// next() waits for the login to finish, so the stored values are in place before a new
		// Model reads them.
		next();
		Model stored = new Model(app);
		assertEquals("demo", stored.getUsername());
		assertEquals("pw", stored.getPassword());

		settle();
		requests.clear();
		// A new splash screen logs in by itself with the stored user and, with one panel served,
		// lands on its details.
		start(SplashActivity.class);
		assertEquals(".ui.AlarmDetailsActivity", next());
		assertEquals("demo", request("1").get("userId"));
	}

	@Test
	public void withoutRememberMeEmptyCredentialsAreStored() {
		reply("1", row("error", "0", "sessionid", "S1", "did", "0"));
		// Without remember-me, blanks are stored and auto-login is disabled, though the typed name
		// is still sent.
		login(false);
		next();
		Model stored = new Model(app);
		assertEquals("", stored.getUsername());
		assertEquals("", stored.getPassword());
		assertTrue(stored.isDisableAutoLogin());
		assertEquals("demo", request("1").get("userId"));
	}

	@Test
	public void versionLabelAndLearnMore() {
		LoginActivity login = start(LoginActivity.class);
		assertEquals("1.0", ((TextView) login.findViewById(R.id.tvVersion)).getText().toString());
		click(login, R.id.buttonLearnMore);
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.product-info.example", view.getDataString());
	}
}
