package com.gardevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GardeviaServer;

/**
 * Starts the stand-in collection server on a free port, points the SDK at it and puts back the
 * SDK's process-wide settings that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected Application app;
	protected GardeviaServer server;
	Path configFile;

	@Before
	public void startServer() throws IOException {
		configFile = Files.createTempFile("gardevia", ".properties");
		server = new GardeviaServer(0, configFile);
		Constants.serverUrl = "http://localhost:" + server.port();
		Constants.debugMode = false;
		AppConfig.setAppKey(null);
		AppConfig.setChannel(null);
		AppConfig.setCustomData(null);
		AppConfig.setUseCache(true);
		AppConfig.setUpdateOnlyWifi(false);
		SessionTracker.setInterval(30000L);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
		Files.deleteIfExists(configFile);
	}

	/** The looper of the SDK's thread of that name. */
	static Looper looper(String threadName) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(threadName)) {
				return ((HandlerThread) thread).getLooper();
			}
		}
		throw new AssertionError("no thread " + threadName);
	}

	/** Waits until the SDK's thread of that name has run every task posted to it so far. */
	static void idle(String threadName) {
		shadowOf(looper(threadName)).idle();
	}

	/** Waits for the worker thread that stores and sends the events. */
	protected static void idleWorker() {
		idle("Gardevia #1");
	}

	JSONObject report(int index) throws JSONException {
		return new JSONObject(server.reports().get(index));
	}

	/** Every event that the server took, in the order sent. */
	protected List<JSONObject> sentEvents() throws JSONException {
		List<JSONObject> events = new ArrayList<>();
		for (int i = 0; i < server.reports().size(); i++) {
			JSONArray array = report(i).getJSONArray("events");
			for (int j = 0; j < array.length(); j++) {
				events.add(array.getJSONObject(j));
			}
		}
		return events;
	}

	/** The first event sent with that id. */
	JSONObject sentEvent(String id) throws JSONException {
		for (JSONObject event : sentEvents()) {
			if (event.getString("id").equals(id)) {
				return event;
			}
		}
		throw new AssertionError("no event " + id + " in " + server.reports());
	}

	/** The parameters of a map label: keys and values each followed by \u0001. */
	static Map<String, String> params(String label) {
		Map<String, String> params = new HashMap<>();
		String[] parts = label.split("\u0001");
		for (int i = 0; i + 1 < parts.length; i += 2) {
			params.put(parts[i], parts[i + 1]);
		}
		return params;
	}
}
