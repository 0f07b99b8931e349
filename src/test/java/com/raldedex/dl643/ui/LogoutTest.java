/*
 * Opens a logged-in screen, picks Logout from its menu and drives the Confirm Logout dialog.
 * Ticking cbInvalidate first sends an invalidate request (q=4), and the logout (q=2) follows only
 * if that succeeds. Either failure shows its own alert and leaves the session in place.
 */
package com.raldedex.dl643.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.raldedex.dl643.AppTest;
import com.raldedex.dl643.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends AppTest {

	private AlarmDetailsActivity logout(boolean invalidate) {
		loggedIn();
		reply("5", panelRow("P1", "Front", "1", "100"));
		model.setSelectedPanel("P1");
		AlarmDetailsActivity screen = start(AlarmDetailsActivity.class);
		// Lets the screen's first panel fetch finish before the menu is used.
		settle();
		shadowOf(screen).clickMenuItem(R.id.action_logout);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Confirm Logout", shadowOf(dialog).getTitle().toString());
		if (invalidate) {
			dialog.findViewById(R.id.cbInvalidate).performClick();
		}
		dialog.findViewById(R.id.buttonLogout).performClick();
		return screen;
	}

	@Test
	public void logoutInvalidatesThenLogsOutAndOpensLogin() {
		reply("4", row("error", "0"));
		reply("2", row("error", "0"));
		AlarmDetailsActivity screen = logout(true);
		assertEquals(".ui.LoginActivity", next());
		assertEquals("D1", request("4").get("did"));
		assertEquals("S1", request("2").get("sid"));
		// The invalidate request is recorded before the logout request.
		assertTrue(requests.indexOf(request("4")) < requests.indexOf(request("2")));
		assertFalse(model.isLoggedIn());
		assertEquals("", model.getUsername());
		// Logging out after an invalidation also blanks the device id and drops every panel.
		assertEquals("", model.getDeviceId());
		assertTrue(model.getPanels().isEmpty());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedLogoutAlertsAndKeepsTheSession() {
		reply("2", row("error", "Server busy"));
		logout(false);
		assertEquals("Logout Failure", alert());
		assertEquals("Server busy", message());
		// Without the tick, no invalidate request is sent.
		assertNull(request("4"));
		assertTrue(model.isLoggedIn());
	}

	@Test
	public void failedInvalidationAlertsWithoutLogout() {
		reply("4", row("error", "Unknown device"));
		logout(true);
		assertEquals("Invalidate Device Failure", alert());
		assertNull(request("2"));
		// A failed invalidation keeps the device id and never sends the logout.
		assertEquals("D1", model.getDeviceId());
		assertTrue(model.isLoggedIn());
	}

	@Test
	public void logoutFromTheListOpensLogin() {
		reply("2", row("error", "0"));
		loggedIn();
		reply("5", panelRow("P1", "Front", "1", "100"));
		AlarmListActivity list = start(AlarmListActivity.class);
		// The list screen has the same menu and dialog, so logging out from it also opens login.
		shadowOf(list).clickMenuItem(R.id.action_logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonLogout).performClick();
		assertEquals(".ui.LoginActivity", next());
		assertTrue(list.isFinishing());
	}
}
