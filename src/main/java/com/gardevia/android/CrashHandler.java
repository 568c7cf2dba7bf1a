package com.gardevia.android;

/**
 * Base of the crash log handler. previousHandler is the default handler at the time this one is
 * built, so that the crash log hands each uncaught exception on to it.
 */
abstract class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Read once, when the handler is built; a default handler installed later is not seen.
	 */
	final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
}
