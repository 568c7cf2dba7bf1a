/*
 * Checks what Gardevia.Export and DeviceInfo read from a simulated device: the device id and its
 * saving, app and carrier details, the app key's fallback to meta-data, the last known location,
 * orientation and system properties. freshDevice runs before each test, so every test starts with
 * DeviceInfo's static object fields cleared and with fixed telephony ids and ANDROID_ID.
 * setMetaData swaps the application's meta-data, and each test calls it before the Gardevia.init
 * whose result it checks.
 */
package com.gardevia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

public class ExportTest extends ServerTestBase {
	private ShadowTelephonyManager telephony;

	@Before
	public void freshDevice() throws Exception {
		// DeviceInfo keeps what it read for the life of the process; each test is a new process.
		for (Field field : DeviceInfo.class.getDeclaredFields()) {
			// Only non-primitive statics are cleared, because Field.set cannot store null into a
			// primitive field.
			if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		// The shadow's setters decide what the app's TelephonyManager returns for the rest of the
		// test.
		telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setDeviceId("490154203237518");
		telephony.setSubscriberId("460001234567890");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	private void setMetaData(String name, String value) throws Exception {
		Bundle metaData = new Bundle();
		metaData.putString(name, value);
		// Replaces the whole bundle, so only the one entry given is left in the meta-data.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	@Test
	public void deviceIdIsBuiltFromDeviceIdsAndSaved() {
		Gardevia.init(app);

		String id = Gardevia.getDeviceID();
		// The expected id is "M" and the MAC address that getMacAddress returns, followed by "I"
		// and the device id set in freshDevice.
		assertEquals("M02:00:00:00:00:00I490154203237518", id);
		// init also writes the id to the "unique_id" preference that AppConfig.loadUniqueId reads.
		assertEquals(id, AppConfig.loadUniqueId(app));
		assertEquals(id, Gardevia.Export.getDeviceID());
	}

	@Test
	public void exportReadsAppAndDeviceDetails() throws Exception {
		telephony.setNetworkOperator("46000");
		telephony.setNetworkOperatorName("CMCC");
		telephony.setSimOperator("46001");
		telephony.setSimOperatorName("CUCC");
		setMetaData("GARDEVIA_CHANNEL", "market");
		Gardevia.init(app);
		Gardevia.startWithAppKey("k1");

		assertEquals("k1", Gardevia.Export.getAppKey());
		assertEquals("market", Gardevia.Export.getChannel());
		assertEquals(1, Gardevia.Export.getAppVersionCode());
		assertEquals("1.0", Gardevia.Export.getAppVersionName());
		assertEquals("Gardevia", Gardevia.Export.getAppDisplayName());
		assertEquals("490154203237518", Gardevia.Export.getIMEI());
		assertEquals("460001234567890", Gardevia.Export.getIMSI());
		// getCarriers gives three entries of the form "[operator code]name": the network operator,
		// then the SIM operator, and a third entry that is null here; getCarrier picks the SIM
		// one.
		assertArrayEquals(new String[] {"[46000]CMCC", "[46001]CUCC", null}, Gardevia.Export.getCarriers());
		assertEquals("[46001]CUCC", Gardevia.Export.getCarrier());
		assertEquals("02:00:00:00:00:00", Gardevia.Export.getMacAddress());
		assertEquals("a1b2c3", Gardevia.Export.getAndroidID());
		// "wwan" is expected for the connection that the test environment reports by default.
		assertEquals("wwan", Gardevia.Export.getNetworkType());
		// The expected size is that of the test environment's default display.
		assertEquals("470x320", Gardevia.Export.getDisplayMetrics());
		assertEquals(Build.VERSION.RELEASE, Gardevia.Export.getFirmwareVersion());

		// The expected count comes from the host's own range of possible CPUs, "first-last" or a
		// single number.
		String[] range = new String(Files.readAllBytes(Paths.get("/sys/devices/system/cpu/possible"))).trim().split("-");
		// For example "0-7" gives 7 - 0 + 1 = 8 cores, and "0" alone gives 1.
		int cores = range.length == 1 ? 1 : Integer.parseInt(range[1]) - Integer.parseInt(range[0]) + 1;
		assertEquals(cores, Gardevia.Export.getCpuCores());
		// The first line of /proc/meminfo has the form "MemTotal: N kB"; token 1 after splitting
		// on whitespace is N, which getMemorySize must equal.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];
		assertEquals(Long.parseLong(memTotal), Gardevia.Export.getMemorySize());
	}

	@Test
	public void appKeyFallsBackToMetaDataAndGettersApplyTheirRules() throws Exception {
		setMetaData("GARDEVIA_APPKEY", "meta-key");
		telephony.setNetworkOperator("000");
		telephony.setReadPhoneStatePermission(false);
		Gardevia.init(app);
		// A null key leaves AppConfig.getAppKey to fall back to the GARDEVIA_APPKEY meta-data.
		Gardevia.startWithAppKey(null);

		assertEquals("meta-key", Gardevia.Export.getAppKey());
		// Without READ_PHONE_STATE there is no IMEI, and an operator code of zero is no carrier.
		assertNull(Gardevia.Export.getIMEI());
		// Only the first entry, the network operator set to "000", is checked here.
		assertNull(Gardevia.Export.getCarriers()[0]);
	}

	@Test
	public void initKeepsLastKnownLocationUnlessTurnedOff() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.2);
		location.setLongitude(121.5);
		// The shadow hands back this location as the GPS provider's last known one.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		Gardevia.init(app);
		// A delta of 0 requires the exact latitude that was set.
		assertEquals(31.2, Gardevia.Export.getLocation().getLatitude(), 0);

		setMetaData("GARDEVIA_LOCATION", "Off");
		// Calling init again rereads the meta-data, and the stored location is replaced by null.
		Gardevia.init(app);
		assertNull(Gardevia.Export.getLocation());
	}

	@Test
	public void deviceReadsOrientationAndSystemProperties() {
		// Each qualifier change alters the configuration that isPortrait reads.
		RuntimeEnvironment.setQualifiers("port");
		assertTrue(DeviceInfo.isPortrait(app));
		RuntimeEnvironment.setQualifiers("land");
		assertFalse(DeviceInfo.isPortrait(app));
		assertEquals(Build.VERSION.RELEASE, DeviceInfo.getSystemProperty("ro.build.version.release"));
	}

	@Test
	public void eventExtinfoFlagIsKept() {
		// The flag is only held in AppConfig, so it reads back unchanged.
		Gardevia.setEventExtinfoFlag(3);
		assertEquals(3, Gardevia.getEventExtinfoFlag());
	}
}
