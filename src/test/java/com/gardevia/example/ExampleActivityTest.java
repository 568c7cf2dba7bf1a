package com.gardevia.example;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.gardevia.android.ServerTestBase;

public class ExampleActivityTest extends ServerTestBase {
	@Test
	public void lifecycleAndPurchaseReachTheServer() throws Exception {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		controller.get().buy("apple", 3);
		controller.pause().stop().destroy();
		idleWorker();

		List<JSONObject> events = sentEvents();
		String name = ExampleActivity.class.getName();
		String[] expected = {"C " + name, "buy item\u0001apple\u0001price\u00013\u0001", "R " + name, "P " + name, "D " + name};
		assertEquals(expected.length, events.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], events.get(i).getString("id") + " " + events.get(i).getString("label"));
		}
	}
}
