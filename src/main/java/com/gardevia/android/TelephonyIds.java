package com.gardevia.android;

/**
 * Device and subscriber ids of the first and second SIM slot, as DeviceInfo.getTelephonyIds reads
 * them.
 */
final class TelephonyIds {
	/**
	 * Plain fields; any id that is not set stays null.
	 */
	String deviceId;
	String secondaryDeviceId;
	String subscriberId;
	String secondarySubscriberId;
}
