package com.gardevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's settings: what the app passed in, held in statics, and what must outlive the process,
 * kept in SharedPreferences. Also sends the requests to the collection server.
 */
final class AppConfig {
	private static final String PREFS = "gardevia";
	/** The online parameters that the last UpdateTask stored. */
	static final String CONFIG_PREFS = "gardevia_config";
	/**
	 * Applies to connecting and to each read separately, so a server that stops answering holds a
	 * request up to 30 s for each.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * Set by setContext and read by EventTask and UpdateTask on their own threads, hence volatile.
	 */
	private static volatile Context context;
	private static volatile String appKey;
	private static volatile String channel;
	private static volatile int eventExtinfoFlag = 0;
	/** Read by EventTask when it sends a report. */
	static volatile String customData;
	static volatile boolean updateOnlyWifi = false;
	static volatile boolean useCache = true;
	/** Requests to the collection server now in flight. */
	private static final AtomicInteger requests = new AtomicInteger();

	static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	static void setContext(Context ctx) {
		context = ctx;
	}

	static Context getContext() {
		return context;
	}

	static void setCustomData(String data) {
		customData = data;
	}

	static void setAppKey(String key) {
		appKey = key;
	}

	static void setChannel(String name) {
		channel = name;
	}

	/**
	 * The key given to startWithAppKey, else the meta-data GARDEVIA_APPKEY.
	 */
	static String getAppKey(Context ctx) {
		// An empty key counts as none, so the meta-data value is used then too.
		return AppInfo.isEmpty(appKey) ? DeviceInfo.getAppKey(ctx) : appKey;
	}

	static String getChannel(Context ctx) {
		return AppInfo.isEmpty(channel) ? DeviceInfo.getChannel(ctx) : channel;
	}

	/**
	 * Returns 0 when there is an app key, otherwise -1.
	 */
	static int checkAppKey(Context ctx) {
		if (AppInfo.isEmpty(getAppKey(ctx))) {
			AppInfo.log("No app key: call startWithAppKey with one, or set GARDEVIA_APPKEY meta-data.");
			return -1;
		}
		return 0;
	}

	static boolean isEnabled(Context ctx) {
		return checkAppKey(ctx) == 0;
	}

	static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	static void setUseCache(boolean cache) {
		useCache = cache;
	}

	static void setEventExtinfoFlag(int flag) {
		eventExtinfoFlag = flag;
	}

	static int getEventExtinfoFlag() {
		return eventExtinfoFlag;
	}

	static Location getLocation() {
		return LocationTracker.location;
	}

	static boolean isUpdating() {
		// Counts every request, reports and online parameters alike, so this is true while either
		// is in flight.
		return requests.get() > 0;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static long getLastUpdateTime(Context ctx) {
		return prefs(ctx).getLong("last_update_time", 0);
	}

	static void setLastUpdateTime(Context ctx, long time) {
		// commit writes to disk before it returns.
		prefs(ctx).edit().putLong("last_update_time", time).commit();
	}

	static String loadUniqueId(Context ctx) {
		return prefs(ctx).getString("unique_id", null);
	}

	static void saveUniqueId(Context ctx, String id) {
		prefs(ctx).edit().putString("unique_id", id).commit();
	}

	static String getConfigParams(Context ctx, String key) {
		return ctx.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * This app's own package was replaced or removed: the stored events are sent at once.
	 */
	static void onPackageRemoved(Context ctx, boolean postImmediately) {
		BaseGardevia.postFlush(0, postImmediately);
	}

	/**
	 * Sends one request to the collection server. Returns the answer's body when the server
	 * answers 200, else null. isUpdating() is true while it runs.
	 */
	static String request(String method, String path, String body) {
		// Counted before anything can throw and undone in finally, so the count cannot drift when
		// the connection fails.
		requests.incrementAndGet();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Constants.serverUrl + path).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			// Only a request with a body opens the output stream; UpdateTask passes null for its
			// GET.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}

			int code = conn.getResponseCode();
			// Any status but 200 gives null, which EventTask takes as failure, so the events stay
			// stored.
			if (code != HttpURLConnection.HTTP_OK) {
				AppInfo.log(method + " " + path + " answered " + code);
				return null;
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} catch (Exception e) {
			// Timeouts and I/O errors end here too; the caller only ever sees null.
			AppInfo.log(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// Runs after disconnect, so isUpdating turns false only once the connection is closed.
			requests.decrementAndGet();
		}
	}
}
