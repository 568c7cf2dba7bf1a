package com.gardevia.android;

/**
 * Country, locale and raw time zone offset in whole hours, as DeviceInfo.getLocaleInfo reads them.
 */
final class LocaleInfo {
	/**
	 * Plain fields with no defaults: a country or locale not set stays null, an offset 0.
	 */
	String country;
	String locale;
	int timeZoneOffset;
}
