package com.gardevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends ServerTestBase {
	@Test
	public void eventSavedToDatabaseReachesServer() throws Exception {
		Gardevia.init(app);
		Gardevia.startWithAppKey("k1");
		Gardevia.onEvent("buy", "apple", 2L, true);
		idleWorker();

		assertEquals(1, server.reports().size());
		assertEquals("k1", report(0).getString("appkey"));
		List<JSONObject> events = sentEvents();
		assertEquals(1, events.size());
		assertEquals("buy", events.get(0).getString("id"));
		assertEquals("apple", events.get(0).getString("label"));
		assertEquals(2, events.get(0).getLong("count"));
	}

	@Test
	public void startSendsStoredEventsWithAppKeyChannelAndCustomData() throws Exception {
		Gardevia.initWithCustomData256(app, "user-tier=gold");
		Gardevia.onEvent("opened");
		idleWorker();
		assertEquals(0, server.reports().size());

		Gardevia.startWithAppKey("k1", "store-a");
		idleWorker();

		assertEquals(1, server.reports().size());
		JSONObject report = report(0);
		assertEquals("k1", report.getString("appkey"));
		assertEquals("store-a", report.getString("channel"));
		assertEquals("android", report.getString("sdk"));
		assertEquals(Gardevia.getDeviceID(), report.getString("device"));
		assertEquals("user-tier=gold", report.getString("custom"));
		assertEquals("opened", sentEvent("opened").getString("id"));
	}

	@Test
	public void startWithoutAnyAppKeySendsNothing() throws Exception {
		Gardevia.init(app);
		Gardevia.startWithAppKey("");
		Gardevia.onEvent("buy", true);
		Gardevia.forcePost();
		idleWorker();

		assertTrue(server.reports().isEmpty());
	}
}
