/*
 * Checks when stored events leave the device: update-only-wifi holds reports on cellular until
 * forcePost, turning the cache off sends each event as it is posted, a failed report keeps its
 * events and isUpdating is true while the request runs, a pause longer than the session interval
 * starts a new session, and debug mode decides whether anything is logged under GARDEVIA.
 */
package com.gardevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SendingRulesTest extends ServerTestBase {
	@Before
	public void start() {
		Gardevia.init(app);
		Gardevia.startWithAppKey("k1");
	}

	private void connectTo(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected network of the given type the active one, which the sending rules
		// read.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void onlyWifiHoldsReportsOnCellularUntilForcePost() throws Exception {
		connectTo(ConnectivityManager.TYPE_MOBILE);
		Gardevia.setUpdateOnlyWifi(true);
		// Although this event is to go at once, EventTask.send forces sending only for a flush
		// task, so on cellular it stays stored.
		Gardevia.onEvent("held", true);
		Gardevia.onResume(app);
		idleWorker();
		assertTrue(server.reports().isEmpty());

		// The flush that forcePost starts sends even on cellular.
		Gardevia.forcePost();
		idleWorker();
		assertEquals(1, server.reports().size());
		assertEquals("held", sentEvent("held").getString("id"));

		connectTo(ConnectivityManager.TYPE_WIFI);
		// On wifi the event that is to go at once is sent right away, as a second report.
		Gardevia.onEvent("on-wifi", true);
		idleWorker();
		assertEquals(2, server.reports().size());
	}

	@Test
	public void withoutCacheEachEventIsSentAsItIsPosted() throws Exception {
		// With the cache off, EventTask.run sends after storing each event instead of returning.
		Gardevia.setUpdateUseCache(false);
		Gardevia.onEvent("first");
		idleWorker();

		assertEquals(1, server.reports().size());
		assertEquals("first", sentEvent("first").getString("id"));
	}

	@Test
	public void reportThatFailsStaysStoredAndIsUpdatingMeanwhile() throws Exception {
		Gardevia.onEvent("kept");
		// Port 0 picks a free port; this socket accepts the request and never answers it.
		try (ServerSocket silent = new ServerSocket(0)) {
			Constants.serverUrl = "http://localhost:" + silent.getLocalPort();
			// accept gives up with an exception if no request arrives within 10 seconds.
			silent.setSoTimeout(10000);
			assertFalse(Gardevia.isUpdating());
			Gardevia.forcePost();
			try (Socket request = silent.accept()) {
				// The request is still waiting for an answer, so AppConfig's in-flight count is
				// above zero.
				assertTrue(Gardevia.isUpdating());
			}
		}
		// Closing the socket makes the request fail and return null, so send deletes nothing.
		idleWorker();
		assertFalse(Gardevia.isUpdating());

		Constants.serverUrl = "http://localhost:" + server.port();
		Gardevia.onEvent("next", true);
		idleWorker();
		// send puts every stored event into one report, oldest first by _id, so "kept" goes out
		// before "next".
		assertEquals(1, server.reports().size());
		assertEquals(2, sentEvents().size());
		assertEquals("kept", sentEvents().get(0).getString("id"));
	}

	@Test
	public void pauseLongerThanSessionContinueMillisStartsNewSession() throws Exception {
		// With 50 ms, the 100 ms pause below is longer than the interval, so the next resume gets
		// a new session id.
		Gardevia.setSessionContinueMillis(50);
		Gardevia.onResume(app);
		Gardevia.onEvent("one");
		Gardevia.onPause(app);
		Thread.sleep(100);
		Gardevia.onResume(app);
		Gardevia.onEvent("two");
		// With 60000 ms, the short pause that follows keeps the session of "two" for "three".
		Gardevia.setSessionContinueMillis(60000);
		Gardevia.onPause(app);
		Gardevia.onResume(app);
		Gardevia.onEvent("three");
		Gardevia.forcePost();
		idleWorker();

		String second = sentEvent("two").getString("session");
		assertNotEquals(sentEvent("one").getString("session"), second);
		assertEquals(second, sentEvent("three").getString("session"));
	}

	@Test
	public void debugModeSendsDiagnosticsToLogcat() {
		Gardevia.setDebugMode(false);
		Gardevia.onResume(app);
		idleWorker();
		// AppInfo.log writes nothing while debug mode is off.
		assertTrue(ShadowLog.getLogsForTag("GARDEVIA").isEmpty());

		Gardevia.setDebugMode(true);
		Gardevia.onResume(app);
		idleWorker();
		// Once it is on, the first line logged under GARDEVIA is "onResume".
		assertEquals("onResume", ShadowLog.getLogsForTag("GARDEVIA").get(0).msg);
	}
}
