package com.gardevia.android;

import java.util.UUID;

/**
 * Tracks the current session: a resume that follows a pause longer than the interval starts a new
 * session id.
 */
final class SessionTracker {
	private static volatile long interval = 30000L;
	private static volatile long lastPause = 0;
	private static volatile String sessionId;

	/**
	 * Called on resume: starts a new session when there is none, or when the last pause lasted
	 * longer than the interval. The pause is then consumed.
	 */
	static void setCurrentTime(long now) {
		// A lastPause of 0 means no pause since the last resume, so two resumes in a row keep the
		// session. Example: a pause at 1000 and a resume at 31001 with 30000 give a new id.
		if (sessionId == null || (lastPause > 0 && now - lastPause > interval)) {
			sessionId = UUID.randomUUID().toString();
			AppInfo.log("New session " + sessionId);
		}
		lastPause = 0;
	}

	/**
	 * Called on pause: records its time.
	 */
	static void setLastPause(long now) {
		lastPause = now;
	}

	static void setInterval(long millis) {
		interval = millis;
	}

	static String getSessionId() {
		return sessionId;
	}
}
