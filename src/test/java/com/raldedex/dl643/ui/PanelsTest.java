/*
 * Exercises the list, details and history screens against canned panel rows, checking what each
 * view shows, the q=5 polling, and the arm, disarm, status and history buttons. Polling runs on
 * the main looper's virtual clock: pollAfterTwoSeconds checks that no poll is made one millisecond
 * before the two-second mark and that exactly one is made at it, while poll simply advances two
 * seconds and waits for the answer.
 */
package com.raldedex.dl643.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedex.dl643.AppTest;
import com.raldedex.dl643.R;
import com.raldedex.dl643.model.AlarmPanel;

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.Test;

public class PanelsTest extends AppTest {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * Reads which drawable resource the status image was created from.
	 */
	private static int icon(View parent) {
		return shadowOf(((ImageView) parent.findViewById(R.id.ivAlarmStatus)).getDrawable()).getCreatedFromResId();
	}

	/** Lets the next poll be made and answered. */
	private static void poll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		settle();
	}

	/** The next poll is made two seconds after the last answer, when that was a poll's. */
	private static void pollAfterTwoSeconds() {
		settle();
		int before = queued();
		// lastAnswer comes from the request-finished event. For example, an answer at 5000 with
		// the clock now at 5300 idles 1699 ms, to 6999, one millisecond before the poll due at
		// 7000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastAnswer() + 1999 - SystemClock.uptimeMillis()));
		assertEquals(before, queued());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// The last millisecond brings exactly one new poll.
		assertEquals(before + 1, queued());
		settle();
	}

	@Test
	public void listShowsEachPanelPollsAndOpensTheTappedOne() {
		loggedIn();
		// P1 is status 2 with response 0, and P2 is status 1 with response 100.
		reply("5", panelRow("P1", "Front", "2", "0"), panelRow("P2", "Back", "1", "100"));
		AlarmListActivity screen = start(AlarmListActivity.class);
		ListView list = screen.findViewById(R.id.lvAlarms);
		// The adapter fills once the answer arrives, and its rows show Back at position 0, ahead
		// of Front.
		await(() -> list.getAdapter().getCount() == 2);
		View back = list.getAdapter().getView(0, null, list);
		View front = list.getAdapter().getView(1, null, list);
		assertEquals("Back", text(back, R.id.tvAlarmName));
		assertEquals("System Disarmed", text(back, R.id.tvAlarmStatus));
		assertEquals(R.drawable.unarmed, icon(back));
		assertEquals(View.INVISIBLE, back.findViewById(R.id.progressBar).getVisibility());
		assertEquals("System Armed", text(front, R.id.tvAlarmStatus));
		assertEquals(R.drawable.armed, icon(front));
		// Response 0 (Pending) shows the progress bar, while 100 hides it, as on Back.
		assertEquals(View.VISIBLE, front.findViewById(R.id.progressBar).getVisibility());
		assertEquals("D1", request("5").get("did"));

		pollAfterTwoSeconds();

		// Tapping row 0 selects Back, whose uuid is P2.
		list.performItemClick(back, 0, 0);
		assertEquals(".ui.AlarmDetailsActivity", next());
		assertEquals("P2", model.getSelectedPanelUuid());
	}

	@Test
	public void listFailureAlerts() {
		loggedIn();
		reply("5", row("error", "Session expired"));
		start(AlarmListActivity.class);
		// A failed list shows an alert with this literal title and the server's error as its
		// message.
		assertEquals("failure!!", alert());
		assertEquals("Session expired", message());
	}

	private AlarmDetailsActivity details(String status, String responseStatus) {
		loggedIn();
		reply("5", panelRow("P1", "Front", status, responseStatus));
		// The panel is put into the model and selected before the screen starts, and the same row
		// is served to the screen's polls.
		model.updatePanel(panel("P1", "Front", AlarmPanel.Status.fromCode(status)));
		model.setSelectedPanel("P1");
		AlarmDetailsActivity screen = start(AlarmDetailsActivity.class);
		settle();
		return screen;
	}

	@Test
	public void detailsShowThePanelAndPoll() {
		AlarmDetailsActivity screen = details("2", "100");
		assertEquals("Front", text(screen, R.id.tvAlarmName));
		assertEquals("Armed", text(screen, R.id.tvArmedDisarmed));
		assertEquals("Disarm", text(screen, R.id.buttonArmDisarm));
		assertEquals(R.drawable.armed, icon(screen.getWindow().getDecorView()));
		pollAfterTwoSeconds();

		// Status 0 maps to Unknown, which hides the arm button and shows the unknown icon.
		reply("5", panelRow("P1", "Front", "0", "100"));
		pollAfterTwoSeconds();
		await(() -> text(screen, R.id.tvArmedDisarmed).equals("Unknown"));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonArmDisarm).getVisibility());
		assertEquals(R.drawable.unknown, icon(screen.getWindow().getDecorView()));

		// the panel is no longer listed
		reply("5", panelRow("P2", "Back", "1", "100"));
		// When the polled list lacks the selected panel, the details screen finishes and the list
		// opens.
		pollAfterTwoSeconds();
		assertEquals(".ui.AlarmListActivity", next());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void armShowsPendingUntilThePanelChanges() {
		AlarmDetailsActivity screen = details("1", "100");
		assertEquals("Arm", text(screen, R.id.buttonArmDisarm));
		reply("7", row("error", "0"));
		click(screen, R.id.buttonArmDisarm);
		// After a successful arm request, the selected panel turns Pending before any poll, which
		// disables the button and shows the bar.
		await(() -> model.getSelectedPanel().getResponseStatus() == AlarmPanel.ResponseStatus.Pending);
		assertEquals("P1", request("7").get("rguid"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
		assertFalse(screen.findViewById(R.id.buttonArmDisarm).isEnabled());

		// The poll's new status 2 ends the pending state, so the button reads Disarm and is
		// enabled again.
		reply("5", panelRow("P1", "Front", "2", "100"));
		poll();
		await(() -> text(screen, R.id.buttonArmDisarm).equals("Disarm"));
		assertTrue(screen.findViewById(R.id.buttonArmDisarm).isEnabled());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void failedArmAndDisarmAlertAndEnableTheButtons() {
		AlarmDetailsActivity screen = details("1", "100");
		reply("7", row("error", "Panel offline"));
		click(screen, R.id.buttonArmDisarm);
		assertEquals("Arm Request Failed", alert());
		assertEquals("Panel offline", message());
		assertTrue(screen.findViewById(R.id.buttonArmDisarm).isEnabled());

		screen = details("2", "100");
		reply("8", row("error", "Panel offline"));
		click(screen, R.id.buttonArmDisarm);
		// Waiting for q=8 keeps alert() from returning the arm alert, which would otherwise still
		// be the latest one.
		await(() -> request("8") != null);
		assertEquals("Disarm Request Failed", alert());
		assertTrue(screen.findViewById(R.id.buttonArmDisarm).isEnabled());
	}

	@Test
	public void requestStatusShowsPending() {
		AlarmDetailsActivity screen = details("2", "100");
		reply("9", row("error", "0"));
		click(screen, R.id.buttonRequestStatus);
		// A status request also marks the panel Pending and disables its button until a poll
		// changes the panel.
		await(() -> request("9") != null && screen.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
		assertEquals(AlarmPanel.ResponseStatus.Pending, model.getSelectedPanel().getResponseStatus());
		assertFalse(screen.findViewById(R.id.buttonRequestStatus).isEnabled());

		reply("9", row("error", "No answer"));
		poll();
		// Once a poll enables the button again, a failing status request shows its own alert.
		await(() -> screen.findViewById(R.id.buttonRequestStatus).isEnabled());
		click(screen, R.id.buttonRequestStatus);
		assertEquals("Request Status Failed", alert());
	}

	@Test
	public void historyListsTheLogAndRefetchesOnPanelUpdates() {
		// Fixing both default zones makes the shown times stable: 03:57 UTC shows as 10:57 PM on
		// the previous day, and 15:05 as 11:05 AM.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
		click(details("2", "100"), R.id.buttonViewHistory);
		assertEquals(".ui.LogHistoryActivity", next());
		// Source 2 prints the row's User and source 3 prints Alarm; command 2 is Arm and 1 is
		// Disarm; response 0 is Success and 99 is NoResponse.
		reply("11", row("LogTime", "2026-12-18T03:57:27.080", "CommandSource", "2", "Command", "2", "CommandResponse", "0", "User", "demo"),
				row("LogTime", "2026-07-01T15:05:00.000", "CommandSource", "3", "Command", "1", "CommandResponse", "99"));
		LogHistoryActivity screen = start(LogHistoryActivity.class);
		assertEquals("Front History", text(screen, R.id.tvHistory));
		ListView log = screen.findViewById(R.id.lvLogHistory);
		await(() -> log.getAdapter().getCount() == 2);
		View first = log.getAdapter().getView(0, null, log);
		View second = log.getAdapter().getView(1, null, log);
		assertEquals("12/17/26 10:57 PM", text(first, R.id.tvDate));
		assertEquals("demo sent Arm.(Success)", text(first, R.id.tvEntry));
		assertEquals("07/01/26 11:05 AM", text(second, R.id.tvDate));
		assertEquals("Alarm sent Disarm.(NoResponse)", text(second, R.id.tvEntry));
		assertEquals("P1", request("11").get("rguid"));

		int before = queued();
		model.updatePanels(Arrays.asList(panel("P1", "Front", AlarmPanel.Status.Disarmed)));
		// A panel change in the model refetches the log at once, as one new request with no looper
		// step.
		assertEquals(before + 1, queued());

		reply("11", row("error", "Log unavailable"));
		// A failing refetch shows the Get Log Failed alert.
		model.updatePanels(Arrays.asList(panel("P1", "Front", AlarmPanel.Status.Armed)));
		assertEquals("Get Log Failed", alert());
	}
}
