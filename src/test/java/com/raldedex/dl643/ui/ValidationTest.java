/*
 * Robolectric tests of the device validation screen, covering the success and failure paths. The
 * screen either asks the server for a code (request 10) or submits one (request 3). Every test
 * starts with a session but no device, as the wrong-code test confirms by finding an empty device
 * id.
 */
package com.raldedex.dl643.ui;

import static org.junit.Assert.*;

import com.raldedex.dl643.AppTest;
import com.raldedex.dl643.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ValidationTest extends AppTest {

	/**
	 * Logs in as demo with session S1 and no device, then opens the screen directly.
	 */
	private ValidationActivity screen() {
		model.loginSuccess("demo", "pw", "S1", false);
		return start(ValidationActivity.class);
	}

	@Test
	public void requestValidationCodeSendsTheSession() {
		reply("10", row("error", "0"));
		click(screen(), R.id.buttonRequestValidation);
		// The test waits until request 10 has been recorded and the latest dialog is no longer
		// showing, since only then has the reply been handled. A success must leave no alert
		// behind.
		await(() -> request("10") != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("S1", request("10").get("sid"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedValidationCodeRequestAlerts() {
		reply("10", row("error", "Session expired"));
		click(screen(), R.id.buttonRequestValidation);
		assertEquals("Request Failed", alert());
		assertEquals("Session expired", message());
	}

	@Test
	public void rightCodeStoresTheDeviceAndOpensThePanel() {
		// The validation reply carries the new device id D9. It must be stored in the model and
		// used at once by the panel request 5.
		reply("3", row("error", "0", "deviceid", "D9"));
		reply("5", panelRow("P1", "Front", "1", "100"));
		ValidationActivity screen = screen();
		type(screen, R.id.editValidationCode, "123456");
		click(screen, R.id.buttonValidate);
		// With one panel the details screen opens and the validation screen closes itself.
		assertEquals(".ui.AlarmDetailsActivity", next());
		assertEquals("123456", request("3").get("authcode"));
		assertEquals("D9", request("5").get("did"));
		assertEquals("D9", model.getDeviceId());
		assertTrue(model.isDeviceValid());
		assertEquals("P1", model.getSelectedPanelUuid());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void wrongCodeAlertsAndLeavesTheModel() {
		reply("3", row("error", "Wrong code"));
		ValidationActivity screen = screen();
		type(screen, R.id.editValidationCode, "000000");
		click(screen, R.id.buttonValidate);
		assertEquals("Validation Failed", alert());
		// A rejected code stores nothing: the device id stays empty and the device stays invalid.
		assertEquals("", model.getDeviceId());
		assertFalse(model.isDeviceValid());

		// up goes to the manifest's parent
		assertEquals(LoginActivity.class.getName(), screen.getParentActivityIntent().getComponent().getClassName());
	}
}
