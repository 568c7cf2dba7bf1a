package com.gardevia.android;

import android.util.Log;

import java.util.StringTokenizer;

/**
 * Logging and string helpers of the SDK. An instance describes one installed application, as
 * DeviceInfo.getInstalledApps lists them.
 */
class AppInfo {
	private static final String TAG = "GARDEVIA";

	String name;
	String packageName;
	String versionName;
	long installTime;
	boolean systemApp;

	/**
	 * Writes a diagnostic under the tag GARDEVIA while debug mode is on.
	 */
	static void log(String msg) {
		if (Constants.debugMode) {
			Log.d(TAG, msg);
		}
	}

	static void log(Throwable t) {
		if (Constants.debugMode) {
			Log.w(TAG, t.toString(), t);
		}
	}

	static boolean isEmpty(String s) {
		// Only null and the zero-length string count; a string of spaces is not empty.
		return s == null || s.length() == 0;
	}

	/**
	 * Returns the last token of the line, trimmed, or null when there is none. For example,
	 * "CPU implementer\t: 0x41" with ": \tx" gives "41".
	 */
	static String extractValue(String line, String delimiters) {
		String value = null;
		StringTokenizer st = new StringTokenizer(line, delimiters);
		while (st.hasMoreTokens()) {
			value = st.nextToken();
		}
		// A line made only of delimiters has no token and gives null.
		return value == null ? null : value.trim();
	}
}
