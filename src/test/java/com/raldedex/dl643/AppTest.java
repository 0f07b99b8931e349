package com.raldedex.dl643;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.raldedex.dl643.app.DL643Application;
import com.raldedex.dl643.app.MyVolley;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.Command;
import com.raldedex.dl643.model.Model;
import com.raldedex.dl643.utility.Hud;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric with its own DL643Application, against a server on 127.0.0.1
 * that answers each form field q with the XML a test sets and records every form it gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static HttpServer http;
	protected static final Map<String, byte[]> replies = new ConcurrentHashMap<>();
	protected static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	static BooleanSupplier unanswered;
	static AtomicInteger queued;
	static long lastAnswer;

	protected DL643Application app;
	protected Model model;

	/** Runs before DL643Application loads Server, which reads the serverUrl setting once. */
	@BeforeClass
	public static void startServer() throws IOException {
		if (http != null) {
			return;
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			requests.add(form);
			byte[] reply = replies.getOrDefault(form.containsKey("q") ? form.get("q") : exchange.getRequestURI().getPath(),
					"<xml><row error=\"no reply set\"/></xml>".getBytes(StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(reply.length > 0 ? 200 : 500, reply.length > 0 ? reply.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		http.start();
		System.setProperty("dl643.serverUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/dl.asp");
	}

	@Before
	public void setUpApp() {
		replies.clear();
		requests.clear();
		app = (DL643Application) RuntimeEnvironment.getApplication();
		model = app.getModel();
		AtomicInteger made = new AtomicInteger();
		AtomicInteger answered = new AtomicInteger();
		MyVolley.getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
				made.incrementAndGet();
			} else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
				answered.incrementAndGet();
				lastAnswer = SystemClock.uptimeMillis();
			}
		});
		queued = made;
		unanswered = () -> made.get() != answered.get();
	}

	/** How many requests the app has made in this test; a server may see more, as Volley retries. */
	protected static int queued() {
		return queued.get();
	}

	/** The main looper's time when the app was handed its last answer. */
	protected static long lastAnswer() {
		return lastAnswer;
	}

	/** Waits until every request the app made has been answered and handed to it. */
	protected static void settle() {
		await(() -> !unanswered.getAsBoolean());
	}

	/** No answer and no HUD may outlive the test whose looper they need. */
	@After
	public void hideHud() {
		settle();
		Hud.off(app);
	}

	protected static void reply(String q, String... rows) {
		replies.put(q, ("<xml>" + String.join("", rows) + "</xml>").getBytes(StandardCharsets.UTF_8));
	}

	protected static String row(String... attributes) {
		StringBuilder row = new StringBuilder("<row");
		for (int i = 0; i < attributes.length; i += 2) {
			row.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1]).append('"');
		}
		return row.append("/>").toString();
	}

	protected static String panelRow(String uuid, String name, String status, String responseStatus) {
		return row("rowguid", uuid, "Description", name, "LastStatus", status,
				"LastStatusTimeXML", "2026-12-18T03:57:27.080", "LastCommand", "0",
				"ResponseStatus", responseStatus, "ResponseTimeXML", "2026-12-18T03:57:27.080",
				"Response", "", "QueueStatus", "1");
	}

	protected static AlarmPanel panel(String uuid, String name, AlarmPanel.Status status) {
		DateTime time = new DateTime(2026, 12, 18, 3, 57, 27, 80, DateTimeZone.UTC);
		return new AlarmPanel(uuid, name, status, time, Command.Status, AlarmPanel.ResponseStatus.Succeeded,
				time, "", AlarmPanel.EventType.UserGenerated);
	}

	/** The last form sent with this q, or null. */
	protected static Map<String, String> request(String q) {
		Map<String, String> found = null;
		for (Map<String, String> form : requests) {
			if (q.equals(form.get("q"))) {
				found = form;
			}
		}
		return found;
	}

	/** Runs the main looper until the condition holds, while the server's answers come in. */
	protected static void await(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The title of the alert shown last, once one is shown. */
	protected static String alert() {
		settle();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle().toString();
	}

	/** The message of the alert shown last. */
	protected static String message() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMessage)).getText().toString();
	}

	/** The class name of the next screen started, once one is. */
	protected String next() {
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity().getComponent().getShortClassName();
	}

	protected void loggedIn() {
		model.loginSuccess("demo", "pw", "S1", true);
		model.setDeviceId("D1");
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent()).setup().get();
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}
}
