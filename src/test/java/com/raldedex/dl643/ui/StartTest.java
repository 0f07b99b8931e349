/*
 * Robolectric tests of where the splash screen leads on launch. The outcome depends on the stored
 * login, the auto-login setting and the replies to the login request 1 and the panel request 5.
 * Each test checks the next screen asked for and the requests posted.
 */
package com.raldedex.dl643.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.raldedex.dl643.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void firstStartOpensLogin() {
		// The launcher intent comes from the manifest, so this also checks that SplashActivity is
		// the entry point. setup runs it through create, start and resume.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Without a stored login, the splash hands over to login without contacting the server and
		// finishes itself.
		assertEquals(".ui.LoginActivity", next());
		assertTrue(splash.isFinishing());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void automaticLoginWithOnePanelOpensItsDetails() {
		loggedIn();
		// The login reply brings a new session S2 and did 1, meaning the stored device D1 is still
		// accepted. The panel request that follows must use S2, not the old session.
		reply("1", row("error", "0", "sessionid", "S2", "did", "1"));
		reply("5", panelRow("P1", "Front", "1", "100"));
		start(SplashActivity.class);
		// With exactly one panel the list is skipped: its details open and it becomes the selected
		// panel.
		assertEquals(".ui.AlarmDetailsActivity", next());
		assertEquals("D1", request("1").get("did"));
		assertEquals("demo", request("1").get("userId"));
		assertEquals("S2", request("5").get("sid"));
		assertEquals("P1", model.getSelectedPanelUuid());
	}

	@Test
	public void automaticLoginWithSeveralPanelsOpensTheList() {
		loggedIn();
		reply("1", row("error", "0", "sessionid", "S2", "did", "1"));
		// Two panels lead to the list instead.
		reply("5", panelRow("P1", "Front", "1", "100"), panelRow("P2", "Back", "2", "100"));
		start(SplashActivity.class);
		assertEquals(".ui.AlarmListActivity", next());
	}

	@Test
	public void failedAutomaticLoginOpensLogin() {
		loggedIn();
		reply("1", row("error", "Invalid password"));
		start(SplashActivity.class);
		assertEquals(".ui.LoginActivity", next());
	}

	@Test
	public void deviceNoLongerValidOpensValidation() {
		loggedIn();
		// did 0 in an otherwise good login reply sends the user to device validation and marks the
		// device invalid in the model.
		reply("1", row("error", "0", "sessionid", "S2", "did", "0"));
		start(SplashActivity.class);
		assertEquals(".ui.ValidationActivity", next());
		assertFalse(model.isDeviceValid());
	}

	@Test
	public void disabledAutoLoginOpensLoginWithoutRequest() {
		loggedIn();
		// With auto-login turned off, the stored login is ignored and no request is posted.
		model.setDisableAutoLogin(true);
		start(SplashActivity.class);
		assertEquals(".ui.LoginActivity", next());
		assertTrue(requests.isEmpty());
	}
}
