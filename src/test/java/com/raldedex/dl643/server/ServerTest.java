/*
 * Drives each public Server call against the AppTest server, whose replies are keyed by the q form
 * field, and checks both the fields sent and what the callback received. Result implements every
 * callback interface, so one object serves any call; its await runs the main looper until some
 * callback sets done. server() logs the model in first, so requests carry sid S1 and device D1.
 */
package com.raldedex.dl643.server;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.raldedex.dl643.AppTest;
import com.raldedex.dl643.app.MyVolley;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.Command;
import com.raldedex.dl643.model.LogEntry;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

/** Server's requests and parsers, through its public calls against the test server. */
public class ServerTest extends AppTest {

	/** What a callback got: a result or a failure message. */
	static class Result implements Server.GetRadiosCallback, Server.GetActivityCallback,
			Server.StandardCallback, Server.LoginCallback, Server.DeviceIdCallback {
		/**
		 * Holds a list, Boolean.TRUE, a SessionContext or a DeviceId, depending on which success
		 * method ran; it stays null after a failure.
		 */
		Object value;
		String failure;
		/**
		 * Set by every callback method, so await ends on success and on failure alike.
		 */
		boolean done;

		public void success(List list) { value = list; done = true; }
		public void success() { value = Boolean.TRUE; done = true; }
		public void success(SessionContext context) { value = context; done = true; }
		public void success(Server.DeviceId id) { value = id; done = true; }
		public void failure(String message) { failure = message; done = true; }

		Result await() {
			AppTest.await(() -> done);
			return this;
		}
	}

	/**
	 * Logging in first gives the requests a session id and a device id to send.
	 */
	private Server server() {
		loggedIn();
		return app.getServer();
	}

	@Test
	public void getARadioReturnsTheOnePanelOrTheError() {
		// An error value of 0 marks a good row; the other attributes fill a single AlarmPanel.
		reply("6", row("error", "0", "rowguid", "P1", "Description", "Front", "LastStatus", "2",
				"LastStatusTimeXML", "2026-12-18T03:57:27.080", "LastCommand", "2", "ResponseStatus", "100",
				"ResponseTimeXML", "2026-12-18T03:57:28.000", "Response", "Armed", "QueueStatus", "100"));
		Result result = new Result();
		server().getARadio("P1", result);
		AlarmPanel panel = (AlarmPanel) ((List<?>) result.await().value).get(0);
		assertEquals("P1", request("6").get("rguid"));
		assertEquals("S1", request("6").get("sid"));
		assertEquals("Front", panel.getName());
		assertEquals(AlarmPanel.Status.Armed, panel.getStatus());
		assertEquals(Command.Arm, panel.getLastCommand());
		assertEquals(AlarmPanel.EventType.Unsolicited, panel.getEventType());
		// Compared in milliseconds against a UTC time, so a row time with no zone must be read as
		// UTC.
		assertEquals(new DateTime(2026, 12, 18, 3, 57, 27, 80, DateTimeZone.UTC).getMillis(), panel.getLastStatusUpdateTime().getMillis());

		// A non-zero error text reaches failure word for word.
		reply("6", row("error", "Unknown panel"));
		Result error = new Result();
		app.getServer().getARadio("P1", error);
		assertEquals("Unknown panel", error.await().failure);
	}

	@Test
	public void singleRowAnswersMustHaveOneRow() {
		// Two rows where one is expected fail even though the first row is good; the message gives
		// the row count, 2.
		reply("6", panelRow("P1", "Front", "1", "100").replace("<row", "<row error=\"0\""), panelRow("P2", "Back", "1", "100"));
		Result one = new Result();
		server().getARadio("P1", one);
		assertEquals("Unexpected response. Expected 1 row received 2", one.await().failure);

		// With no rows at all, login and logout each fail, each with its own wording.
		reply("1");
		Result login = new Result();
		app.getServer().login("demo", "pw", login);
		assertEquals("Unexpected number of Rows", login.await().failure);

		reply("2");
		Result standard = new Result();
		app.getServer().logout(standard);
		assertEquals("Unexpected response returned by server. Expected 1 row, received 0", standard.await().failure);
	}

	@Test
	public void missingAttributesFailOrFallBack() {
		// A login row that lacks sessionid fails instead of succeeding with a missing value.
		reply("1", row("error", "0", "did", "1"));
		Result login = new Result();
		server().login("demo", "pw", login);
		assertNotNull(login.await().failure);
		assertNull(login.value);

		reply("3", row("error", "0"));
		Result validate = new Result();
		app.getServer().validateDevice("1", validate);
		assertNotNull(validate.await().failure);

		// A panel row with only its id and name still parses, with fallbacks: status Unknown,
		// response Failed, last command Status, event UserGenerated, an empty response, and a time
		// more than nine years in the past.
		reply("5", row("rowguid", "P1", "Description", "Front"));
		Result list = new Result();
		app.getServer().getRadioList(list);
		AlarmPanel panel = (AlarmPanel) ((List<?>) list.await().value).get(0);
		assertEquals(AlarmPanel.Status.Unknown, panel.getStatus());
		assertEquals(AlarmPanel.ResponseStatus.Failed, panel.getResponseStatus());
		assertEquals(Command.Status, panel.getLastCommand());
		assertEquals(AlarmPanel.EventType.UserGenerated, panel.getEventType());
		assertEquals("", panel.getResponse());
		assertTrue(panel.getLastStatusUpdateTime().isBefore(new DateTime().minusYears(9)));
	}

	@Test
	public void listsFailOnErrorRowsBadTimesAndNoPanels() {
		// An error row anywhere in a list fails the whole call, even when it follows a good panel
		// row.
		reply("5", panelRow("P1", "Front", "1", "100"), row("error", "Session expired"));
		Result error = new Result();
		server().getRadioList(error);
		assertEquals("Session expired", error.await().failure);

		// Removing the milliseconds from the time makes it unparsable, which fails the list.
		reply("5", panelRow("P1", "Front", "1", "100").replace(".080", ""));
		Result badTime = new Result();
		app.getServer().getRadioList(badTime);
		assertNotNull(badTime.await().failure);

		// A list with no panels is a failure with its own message, unlike the empty activity log
		// below.
		reply("5");
		Result none = new Result();
		app.getServer().getRadioList(none);
		assertEquals("There are no alarms.", none.await().failure);
	}

	@Test
	public void activityOfNoEntriesIsAnEmptyLog() {
		model.loginSuccess("demo", "pw", "S1", true);
		model.updatePanel(panel("P1", "Front", AlarmPanel.Status.Armed));
		model.setSelectedPanel("P1");
		// For the activity log, no rows is a success with an empty list.
		reply("11");
		Result empty = new Result();
		app.getServer().getActivity(empty);
		assertTrue(((List<?>) empty.await().value).isEmpty());

		// A log row with only LogTime falls back to source User and response Success.
		reply("11", row("LogTime", "2026-12-18T03:57:27.080"));
		Result defaults = new Result();
		app.getServer().getActivity(defaults);
		LogEntry entry = (LogEntry) ((List<?>) defaults.await().value).get(0);
		assertEquals(LogEntry.CommandSource.User, entry.getCommandSource());
		assertEquals(LogEntry.CommandResponse.Success, entry.getCommandResponse());
	}

	@Test
	public void malformedAndHttpErrorsFail() {
		// Truncated XML reaches failure rather than success.
		replies.put("9", "<xml><row".getBytes());
		Result malformed = new Result();
		server().sendStatusRequest("P1", malformed);
		assertNotNull(malformed.await().failure);

		// An empty reply makes the test server answer 500 with no body; the test checks only that
		// some callback ran and that success never did.
		replies.put("7", new byte[0]);
		Result http = new Result();
		app.getServer().sendArmARadio("P1", http);
		assertTrue(http.await().done);
		assertNull(http.value);
	}

	@Test
	public void imageLoaderLoadsOverHttpAndCaches() throws Exception {
		// With no q field, the test server keys the reply by path, so this serves an app drawable
		// as /logo.png.
		replies.put("/logo.png", Files.readAllBytes(Paths.get("src/main/res/drawable/armed.png")));
		String url = System.getProperty("dl643.serverUrl").replace("dl.asp", "logo.png");
		ImageLoader loader = MyVolley.getImageLoader();
		Bitmap[] loaded = new Bitmap[1];
		loader.get(url, new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer container, boolean immediate) {
				loaded[0] = container.getBitmap();
			}

			public void onErrorResponse(VolleyError error) {
				fail(error.toString());
			}
		});
		// ImageLoader hands its answers on 100 ms after they come in
		await(() -> {
			// Advancing the virtual clock inside the condition lets each of await's real sleeps
			// also move the looper time past the delay.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return loaded[0] != null;
		});
		assertEquals(48, loaded[0].getWidth());
		// After delivery, the URL is in the memory cache; 0, 0 means no size limits.
		assertTrue(loader.isCached(url, 0, 0));
	}
}
