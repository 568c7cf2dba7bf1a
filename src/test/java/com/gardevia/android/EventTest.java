package com.gardevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class EventTest extends ServerTestBase {
	@Before
	public void start() {
		Gardevia.init(app);
		Gardevia.startWithAppKey("k1");
	}

	@Test
	public void customAndDurationEventsWaitForTheNextSend() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("item", "apple");
		params.put("price", "3");
		Gardevia.onEvent("buy", params, 2L);
		Gardevia.onEventDuration("load", "splash", 1500L);
		Gardevia.onEventDuration("play", params, 40L);
		Map<String, Object> numbers = new HashMap<>();
		numbers.put("qty", 2);
		Gardevia.onEvent("pack", numbers, 1L);
		Gardevia.onEventDuration("wait", numbers, 5L);
		idleWorker();
		assertTrue(server.reports().isEmpty());

		Gardevia.forcePost();
		idleWorker();

		JSONObject buy = sentEvent("buy");
		assertEquals(9, buy.getInt("type"));
		assertEquals(params, params(buy.getString("label")));
		assertTrue(buy.getString("label").endsWith("\u0001"));
		assertEquals(2, buy.getLong("count"));
		assertFalse(buy.getBoolean("duration"));

		JSONObject load = sentEvent("load");
		assertEquals("splash", load.getString("label"));
		assertEquals(1500, load.getLong("count"));
		assertTrue(load.getBoolean("duration"));
		assertEquals(params, params(sentEvent("play").getString("label")));
		assertTrue(sentEvent("play").getBoolean("duration"));
		assertEquals("2", params(sentEvent("pack").getString("label")).get("qty"));
		assertEquals("2", params(sentEvent("wait").getString("label")).get("qty"));
	}

	@Test
	public void accountEventsCarryTheirKeys() throws Exception {
		Gardevia.onRegistration("u1", Gardevia.Gender.MALE, 30);
		Gardevia.onRegistration("u2", Gardevia.Gender.UNKNOWN, -1);
		Gardevia.onLogin("u1", "vip");
		Gardevia.onLogout("u1");
		Gardevia.onOrder("u1", "o9", 12.5);
		idleWorker();

		Map<String, String> male = new HashMap<>();
		male.put("ID", "u1");
		male.put("g", "M");
		male.put("a", "30");
		assertEquals(male, params(sentEvents().get(0).getString("label")));
		Map<String, String> unknown = new HashMap<>();
		unknown.put("ID", "u2");
		assertEquals(unknown, params(sentEvents().get(1).getString("label")));
		assertEquals("vip", params(sentEvent("Login").getString("label")).get("t"));
		assertEquals("u1", sentEvent("Logout").getString("label"));
		Map<String, String> order = params(sentEvent("Order").getString("label"));
		assertEquals("o9", order.get("ID"));
		assertEquals("12.5", order.get("a"));
		assertEquals("u1", order.get("u"));
	}

	@Test
	public void userEventGroupIsSentAtOnce() throws Exception {
		Gardevia.setEventGroup("level", "5");
		idleWorker();

		assertEquals(1, server.reports().size());
		assertEquals("5", params(sentEvent("^ug").getString("label")).get("level"));
	}

	@Test
	public void customLogAndCrashAreLogEvents() throws Exception {
		AtomicReference<Throwable> previousGot = new AtomicReference<>();
		AtomicLong storedBeforeExit = new AtomicLong();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		// The previous handler ends the process: the crash must be stored by then.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			previousGot.set(e);
			SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("gardevia.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			storedBeforeExit.set(DatabaseUtils.queryNumEntries(db, "events", "id = ?", new String[] {"E"}));
			db.close();
		});
		CountDownLatch workerBusy = new CountDownLatch(1);
		CountDownLatch workerWaiting = new CountDownLatch(1);
		try {
			Gardevia.onCustomLog("cart emptied");
			Gardevia.onCrashLog();
			new Handler(looper("Gardevia #1")).post(() -> {
				workerWaiting.countDown();
				try {
					workerBusy.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			});
			// The worker has stored the custom log and writes nothing while the crash is handled.
			workerWaiting.await();
			RuntimeException crash = new IllegalStateException("boom", new IOException("disk full"));
			Thread thread = new Thread(() -> {
				throw crash;
			}, "crasher");
			thread.start();
			thread.join();
			workerBusy.countDown();
			Gardevia.forcePost();
			idleWorker();

			assertSame(crash, previousGot.get());
			assertEquals(1, storedBeforeExit.get());
		} finally {
			workerBusy.countDown();
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		JSONObject log = sentEvent("C");
		assertEquals(1, log.getInt("type"));
		assertEquals("cart emptied", log.getString("label"));
		JSONObject error = sentEvent("E");
		assertEquals(1, error.getInt("type"));
		String trace = error.getString("label");
		assertTrue(trace, trace.startsWith("FATAL EXCEPTION:crasher\njava.lang.IllegalStateException: boom\n"));
		assertTrue(trace, trace.contains("Caused by : java.io.IOException: disk full"));
	}
}
