package com.gardevia.android;

/**
 * Fixed names and process-wide switches of the SDK.
 */
final class Constants {
	/** The SDK's own channel name, sent as "sdk" in every report. */
	static final String SDK_CHANNEL = "android";

	/** Set by setDebugMode; AppInfo.log writes to logcat only while it is on. */
	static volatile boolean debugMode = false;

	/** Lets DeviceInfo.getLocaleInfo fall back to the default locale. */
	static boolean defaultLocaleFallback = true;

	/**
	 * Base address of the collection server: reports go to {serverUrl}/report and online
	 * parameters come from {serverUrl}/config. The default is where the stand-in server listens.
	 */
	static volatile String serverUrl = "http://localhost:8080";
}
