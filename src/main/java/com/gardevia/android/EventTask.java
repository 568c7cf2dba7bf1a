package com.gardevia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the worker thread. An event task stores one event and, when it is to go at once or the
 * cache is off, sends what is stored; a flush task sends every stored event. Events are deleted
 * only once the server has taken them.
 */
final class EventTask implements Runnable {
	private static final String DATABASE_NAME = "gardevia.db";
	/**
	 * Shared by every task and guarded by open's lock.
	 */
	private static SQLiteDatabase database;
	private static Context databaseContext;

	private final boolean storesEvent;
	private final boolean postImmediately;
	private int priority;
	private String id;
	private String label;
	private long duration;
	private boolean isDuration;
	private long postTime;
	private String session;

	EventTask(int priority, String id, String label, long duration, boolean isDuration, boolean postImmediately, long postTime) {
		this.storesEvent = true;
		this.priority = priority;
		this.id = id;
		this.label = label;
		this.duration = duration;
		this.isDuration = isDuration;
		this.postImmediately = postImmediately;
		this.postTime = postTime;
		// Taken when the task is built, not when it runs, so an event keeps the session of its
		// call.
		this.session = SessionTracker.getSessionId();
	}

	/**
	 * A flush task. eventExportMode is always 0: every stored event is sent. postImmediately
	 * sends even on a cellular network while update-only-wifi is on.
	 */
	EventTask(int eventExportMode, boolean postImmediately) {
		this.storesEvent = false;
		this.postImmediately = postImmediately;
	}

	@Override
	public void run() {
		try {
			Context context = AppConfig.getContext();
			SQLiteDatabase db = open(context);
			if (storesEvent) {
				ContentValues row = new ContentValues();
				row.put("type", priority);
				row.put("id", id);
				row.put("label", label);
				// The count column holds the duration, and the duration column a 0/1 flag for
				// isDuration.
				row.put("count", duration);
				row.put("duration", isDuration ? 1 : 0);
				row.put("time", postTime);
				row.put("session", session);
				db.insert("events", null, row);
				// The row stays stored and goes with a later send.
				if (!postImmediately && AppConfig.useCache) {
					return;
				}
			}
			// Only a flush can pass the wifi-only rule; an event posted at once still waits for
			// wifi.
			send(context, db, !storesEvent && postImmediately);
		} catch (Exception e) {
			AppInfo.log(e);
		}
	}

	/**
	 * Opens the event store, again whenever the SDK is given another context.
	 */
	private static synchronized SQLiteDatabase open(Context context) {
		// Compared by identity: any other Context object closes the store and opens it again.
		if (database == null || databaseContext != context) {
			if (database != null) {
				database.close();
			}
			database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			database.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "type INTEGER, id TEXT, label TEXT, count INTEGER, duration INTEGER, time INTEGER, session TEXT)");
			databaseContext = context;
		}
		return database;
	}

	/**
	 * Sends every stored event, oldest first, as one report, when there is an app key and a
	 * network that the sending rules allow.
	 */
	private static void send(Context context, SQLiteDatabase db, boolean forcePost) throws JSONException {
		if (!AppConfig.isEnabled(context) || !DeviceInfo.isNetworkAvailable(context)) {
			return;
		}
		if (AppConfig.updateOnlyWifi && !forcePost && !DeviceInfo.isNonCellularType(DeviceInfo.getNetworkType(context))) {
			AppInfo.log("Reports wait for wifi.");
			return;
		}

		JSONArray events = new JSONArray();
		// Stays -1 when the table is empty, which ends the send without a request.
		long lastId = -1;
		Cursor cursor = db.query("events", new String[] {"_id", "type", "id", "label", "count", "duration", "time", "session"},
				null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				lastId = cursor.getLong(0);
				JSONObject event = new JSONObject();
				event.put("type", cursor.getInt(1));
				event.put("id", cursor.getString(2));
				event.put("label", cursor.getString(3));
				event.put("count", cursor.getLong(4));
				event.put("duration", cursor.getInt(5) != 0);
				event.put("time", cursor.getLong(6));
				event.put("session", cursor.getString(7));
				events.put(event);
			}
		} finally {
			cursor.close();
		}
		if (lastId < 0) {
			return;
		}

		JSONObject report = new JSONObject();
		report.put("appkey", AppConfig.getAppKey(context));
		report.put("channel", AppConfig.getChannel(context));
		report.put("sdk", BaseGardevia.getInstance().getSdkChannel());
		report.put("device", DeviceInfo.getUniqueId(context));
		// A null customData or channel leaves the key out, as JSONObject.put removes a key put
		// with null.
		report.put("custom", AppConfig.customData);
		report.put("events", events);
		if (AppConfig.request("POST", "/report", report.toString()) != null) {
			// Deletes only up to lastId, so rows stored after the query stay; on failure nothing
			// is deleted.
			db.delete("events", "_id <= ?", new String[] {Long.toString(lastId)});
		}
	}
}
