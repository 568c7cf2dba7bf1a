/*
 * Checks that updateOnlineConfig stores the parameters that the server serves from configFile,
 * that a missing name gives the default, and that a second update right after the first changes
 * nothing.
 */
package com.gardevia.android;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class OnlineConfigTest extends ServerTestBase {
	@Test
	public void updateFetchesParametersAtMostOnceAnHour() throws Exception {
		Files.write(configFile, "welcome=Hello\nretries=3\n".getBytes("UTF-8"));
		Gardevia.init(app);
		Gardevia.startWithAppKey("k1");
		Gardevia.updateOnlineConfig();
		// The update runs on the thread named "Gardevia #2".
		idle("Gardevia #2");

		assertEquals("Hello", Gardevia.getConfigParams("welcome", "def"));
		assertEquals("3", Gardevia.getConfigParams("retries", "def"));
		assertEquals("def", Gardevia.getConfigParams("missing", "def"));

		Files.write(configFile, "welcome=Changed\n".getBytes("UTF-8"));
		Gardevia.updateOnlineConfig();
		idle("Gardevia #2");
		assertEquals("Hello", Gardevia.getConfigParams("welcome", "def"));
	}
}
