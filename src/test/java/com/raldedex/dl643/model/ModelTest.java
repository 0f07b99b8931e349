/*
 * Tests the model's code tables, its listener rules and its persistence against the app's own
 * Model. Each code lookup returns the matching constant, or null for an unknown or null code. One
 * counting listener shows that listeners fire once for each real change and never on a repeat. A
 * new Model built on the same app shows which values were kept in storage.
 */
package com.raldedex.dl643.model;

import static org.junit.Assert.*;

import com.raldedex.dl643.AppTest;

import java.util.Arrays;

import org.junit.Test;

public class ModelTest extends AppTest {

	/**
	 * Counts only panelsUpdated calls; the login and logout events are ignored.
	 */
	private int updates;

	private final Model.ModelListener counter = new Model.ModelListener() {
		public void panelsUpdated() { updates++; }
		public void userLoggedIn() {}
		public void userLoggedOut() {}
	};

	@Test
	public void codesMapToTheirConstantsAndOthersToNull() {
		assertEquals(AlarmPanel.Status.Unknown, AlarmPanel.Status.fromCode("0"));
		assertEquals(AlarmPanel.Status.Armed, AlarmPanel.Status.fromCode("2"));
		assertNull(AlarmPanel.Status.fromCode("3"));
		assertNull(AlarmPanel.Status.fromCode(null));
		assertEquals(AlarmPanel.ResponseStatus.Pending, AlarmPanel.ResponseStatus.fromCode("0"));
		assertEquals(AlarmPanel.ResponseStatus.Failed, AlarmPanel.ResponseStatus.fromCode("99"));
		assertNull(AlarmPanel.ResponseStatus.fromCode("1"));
		assertEquals(AlarmPanel.EventType.Unsolicited, AlarmPanel.EventType.fromCode("100"));
		assertNull(AlarmPanel.EventType.fromCode("0"));
		assertEquals(Command.Disarm, Command.fromCode("1"));
		assertNull(Command.fromCode("3"));
		assertEquals(LogEntry.CommandSource.Panel, LogEntry.CommandSource.fromCode("3"));
		assertNull(LogEntry.CommandSource.fromCode("1"));
		assertEquals(LogEntry.CommandResponse.Success, LogEntry.CommandResponse.fromCode("0"));
		assertEquals(LogEntry.CommandResponse.NoResponse, LogEntry.CommandResponse.fromCode("99"));
		assertNull(LogEntry.CommandResponse.fromCode("2"));
	}

	@Test
	public void listenersHearOnlyRealChanges() {
		model.addListener(counter);
		// The same listener is added twice, yet the counts below still rise by one per change.
		model.addListener(counter);
		model.updatePanels(Arrays.asList(panel("a", "A", AlarmPanel.Status.Armed), panel("b", "B", AlarmPanel.Status.Armed)));
		assertEquals(1, updates);
		// The same list and the same panel again are no change, so the count stays at 1.
		model.updatePanels(Arrays.asList(panel("a", "A", AlarmPanel.Status.Armed), panel("b", "B", AlarmPanel.Status.Armed)));
		model.updatePanel(panel("a", "A", AlarmPanel.Status.Armed));
		assertEquals(1, updates);
		model.updatePanels(Arrays.asList(panel("a", "A", AlarmPanel.Status.Disarmed), panel("b", "B", AlarmPanel.Status.Armed)));
		assertEquals(2, updates);
		// Renaming b is a change. Afterwards the list holds b before a.
		model.updatePanel(panel("b", "B2", AlarmPanel.Status.Armed));
		assertEquals(3, updates);
		assertEquals("b", model.getPanels().get(0).getUuid());
		assertEquals("a", model.getPanels().get(1).getUuid());
		// a panel no longer listed is dropped, and the same list again is no change
		model.updatePanels(Arrays.asList(panel("a", "A", AlarmPanel.Status.Disarmed)));
		model.updatePanels(Arrays.asList(panel("a", "A", AlarmPanel.Status.Disarmed)));
		// Dropping b counts as one change and the repeated list as none, so the count goes from 3
		// to 4.
		assertEquals(4, updates);
		assertEquals(1, model.getPanels().size());

		model.removeListener(counter);
		// Once the listener is removed, even a new panel c leaves the count at 4.
		model.updatePanel(panel("c", "C", AlarmPanel.Status.Armed));
		assertEquals(4, updates);
	}

	@Test
	public void loginAndLogoutPersist() {
		model.setDeviceId("D1");
		model.loginSuccess("demo", "pw", "S1", true);
		// A new Model on the same app reads back what was stored. It starts logged out even though
		// the session id and device validity are kept.
		Model stored = new Model(app);
		assertEquals("demo", stored.getUsername());
		assertEquals("pw", stored.getPassword());
		assertEquals("S1", stored.getSessionId());
		assertEquals("D1", stored.getDeviceId());
		assertTrue(stored.isDeviceValid());
		assertFalse(stored.isLoggedIn());

		model.setSelectedPanel("a");
		model.updatePanel(panel("a", "A", AlarmPanel.Status.Armed));
		// Logout blanks the stored username and password, keeps the session and device ids, and
		// clears the selected panel.
		model.logoutSuccess();
		stored = new Model(app);
		assertEquals("", stored.getUsername());
		assertEquals("", stored.getPassword());
		assertEquals("S1", stored.getSessionId());
		assertEquals("D1", stored.getDeviceId());
		assertNull(model.getSelectedPanel());
	}
}
