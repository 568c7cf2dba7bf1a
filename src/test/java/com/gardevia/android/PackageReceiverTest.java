/*
 * Checks the receiver that the manifest declares for ACTION_PACKAGE_REPLACED: replacing this app's
 * own package sends the event stored in setup, and a change to another package sends nothing.
 */
package com.gardevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PackageReceiverTest extends ServerTestBase {
	private BroadcastReceiver receiver;

	@Before
	public void storeEvent() throws Exception {
		Gardevia.init(app);
		Gardevia.startWithAppKey("k1");
		Gardevia.onEvent("stored");

		// As Android does: the receiver that the manifest declares for this broadcast.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(replaced("com.gardevia.android"), 0);
		// The receiver is found through the intent, as the system finds it, and exactly one must
		// match.
		assertEquals(1, receivers.size());
		// It is built by reflection from the class name that the manifest entry gives.
		receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
	}

	private static Intent replaced(String packageName) {
		// The package name travels in the intent's "package:" data URI.
		return new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
	}

	@Test
	public void ownPackageReplacedSendsStoredEvents() throws Exception {
		// The event stored in setup goes out with no forcePost.
		receiver.onReceive(app, replaced("com.gardevia.android"));
		idleWorker();

		assertEquals("stored", sentEvent("stored").getString("id"));
	}

	@Test
	public void otherPackageChangesNothing() throws Exception {
		receiver.onReceive(app, replaced("com.other.app"));
		idleWorker();

		// A change to another package leaves the stored event unsent.
		assertTrue(server.reports().isEmpty());
	}
}
