package com.gardevia.android;

import android.content.Context;
import android.location.Location;

/**
 * Keeps the device's last known location for AppConfig.getLocation, unless the meta-data
 * GARDEVIA_LOCATION turns it off.
 */
final class LocationTracker {
	static volatile Location location;

	static void start() {
		Context context = AppConfig.getContext();
		// Read once per call and not tracked afterwards; null when location is turned off.
		location = DeviceInfo.isLocationEnabled(context) ? DeviceInfo.getLastKnownLocation(context) : null;
	}
}
