/*
 * Checks the events that the lifecycle and page-view calls store: each one is type 0, with id C,
 * R, P or D and the activity's class name or the page name as its label, and after forcePost they
 * arrive in the order of the calls.
 */
package com.gardevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LifecycleTest extends ServerTestBase {
	private Activity activity;

	@Before
	public void start() {
		// get() builds the activity without running its lifecycle, so only the Gardevia hooks that
		// the test calls store events.
		activity = Robolectric.buildActivity(Activity.class).get();
		Gardevia.init(app);
		Gardevia.startWithAppKey("k1");
	}

	@Test
	public void pauseSendsResumeAtItsTimeThenPause() throws Exception {
		Gardevia.onCreate(activity);
		// The resume event's time must fall between these two readings, so it is taken when
		// onResume is called, not when the event is sent.
		long beforeResume = System.currentTimeMillis();
		Gardevia.onResume(activity);
		long afterResume = System.currentTimeMillis();
		// Keeps the pause at least 20 ms after the resume.
		Thread.sleep(20);
		long beforePause = System.currentTimeMillis();
		Gardevia.onPause(activity);
		Gardevia.onDestroy(activity);
		Gardevia.forcePost();
		idleWorker();

		List<JSONObject> events = sentEvents();
		assertEquals(4, events.size());
		String[] ids = {"C", "R", "P", "D"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], events.get(i).getString("id"));
			assertEquals(0, events.get(i).getInt("type"));
			assertEquals(Activity.class.getName(), events.get(i).getString("label"));
		}
		long resumeTime = events.get(1).getLong("time");
		assertTrue(resumeTime >= beforeResume && resumeTime <= afterResume);
		assertTrue(events.get(2).getLong("time") >= beforePause);
	}

	@Test
	public void pageViewsCloseThePreviousPageAtTheSameTime() throws Exception {
		Gardevia.onResume(activity);
		Gardevia.onPV(activity, "a");
		Gardevia.onPV(activity, "b");
		Gardevia.onPause(activity);
		Gardevia.onPageViewBegin("c");
		Gardevia.onPageViewEnd("c");
		Gardevia.forcePost();
		idleWorker();

		List<JSONObject> events = sentEvents();
		// onPV closes the open page before opening the next, and onPause closes the last one;
		// begin and end give c its own pair.
		String[] expected = {"R a", "P a", "R b", "P b", "R c", "P c"};
		assertEquals(expected.length, events.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], events.get(i).getString("id") + " " + events.get(i).getString("label"));
		}
		// "P a" and "R b" share a single timestamp.
		assertEquals(events.get(1).getLong("time"), events.get(2).getLong("time"));
	}
}
