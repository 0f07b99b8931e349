/*
 * Robolectric tests of the forgotten-password and change-password screens, built on AppTest's
 * helpers. Before each action, reply is given the answer for a request number: 21 for the password
 * mail and 22 for the change. Afterwards, request, alert and message read back what was posted and
 * what dialog appeared. Two helpers drive each flow from its entry point, fill the fields and
 * press the send button. Each test then checks the dialog, the posted fields and whether the
 * screen finishes.
 */
package com.raldedex.dl643.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.raldedex.dl643.AppTest;
import com.raldedex.dl643.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasswordTest extends AppTest {

	/**
	 * Reaches the forgotten-password screen the way a user does, through the login button.
	 * Robolectric records but does not launch the activity a click starts, so after checking that
	 * ForgotPasswordActivity was the one asked for, the helper builds it itself. It then types the
	 * address and presses the mail button.
	 */
	private ForgotPasswordActivity forgot(String address) {
		click(start(LoginActivity.class), R.id.buttonForgotPassword);
		assertEquals(".ui.ForgotPasswordActivity", next());
		ForgotPasswordActivity screen = start(ForgotPasswordActivity.class);
		type(screen, R.id.editEmailAddress, address);
		click(screen, R.id.buttonEmail);
		return screen;
	}

	@Test
	public void forgotPasswordMailsAGoodAddress() {
		// An error of 0 in the reply counts as success, and the posted email field must hold the
		// typed address.
		reply("21", row("error", "0"));
		forgot("demo@example.com");
		assertEquals("Success", alert());
		assertEquals("demo@example.com", request("21").get("email"));
	}

	@Test
	public void forgotPasswordRefusesABadAddressWithoutRequest() {
		// No reply is queued here: an address cut short after the @ must be refused on the phone,
		// with no request recorded at all.
		forgot("demo@");
		assertEquals("Invalid Email Address", alert());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void forgotPasswordShowsTheServersError() {
		// A non-zero error text from the server becomes the alert's message under the title
		// Request Failed, and Up then closes the screen.
		reply("21", row("error", "Unknown address"));
		ForgotPasswordActivity screen = forgot("nobody@example.com");
		assertEquals("Request Failed", alert());
		assertEquals("Unknown address", message());
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	/**
	 * Reaches the change-password screen from the panel list's menu, which needs a logged-in
	 * model. One panel is queued for request 5 for the list. The helper fills the three fields,
	 * presses the change button and returns the screen it left open.
	 */
	private ChangePasswordActivity change(String current, String next, String confirm) {
		loggedIn();
		reply("5", panelRow("P1", "Front", "1", "100"));
		AlarmListActivity list = start(AlarmListActivity.class);
		shadowOf(list).clickMenuItem(R.id.action_change_password);
		assertEquals(".ui.ChangePasswordActivity", next());
		ChangePasswordActivity screen = start(ChangePasswordActivity.class);
		type(screen, R.id.editCurrentPassword, current);
		type(screen, R.id.editNewPassword, next);
		type(screen, R.id.editConfirmPassword, confirm);
		click(screen, R.id.buttonChangePassword);
		return screen;
	}

	@Test
	public void changePasswordChecksTheFieldsBeforeAnyRequest() {
		// Each call logs in again and opens a fresh screen, so alert and message read the dialog
		// of the latest call. None of the three bad forms may post request 22.
		change("", "new", "new");
		assertEquals("Empty Password", alert());
		assertEquals("Please enter your currrent password.", message());
		change("pw", "", "");
		assertEquals("The new passwords cannot be empty.", message());
		change("pw", "new", "other");
		assertEquals("Password Mismatch", alert());
		assertNull(request("22"));
	}

	@Test
	public void changePasswordSendsBothAndClosesOnOk() {
		reply("22", row("error", "0"));
		ChangePasswordActivity screen = change("pw", "new", "new");
		assertEquals("Password Changed", alert());
		assertEquals("pw", request("22").get("oldpassword"));
		assertEquals("new", request("22").get("newpassword"));
		// S1 and D1 are the session and device that loggedIn leaves in the model; the change
		// request must carry both along with the two passwords.
		assertEquals("S1", request("22").get("sid"));
		assertEquals("D1", request("22").get("did"));
		// The success dialog alone does not close the screen. Only its OK button, found in the
		// dialog's own layout, finishes the activity.
		assertFalse(screen.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.buttonOk).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void changePasswordFailureKeepsTheForm() {
		reply("22", row("error", "Wrong password"));
		ChangePasswordActivity screen = change("bad", "new", "new");
		// A refused change keeps the form open for another try, and Cancel closes it.
		assertEquals("Failure", alert());
		assertEquals("Wrong password", message());
		assertFalse(screen.isFinishing());
		click(screen, R.id.buttonCancel);
		assertTrue(screen.isFinishing());
	}
}
