package com.gardevia.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Asks the collection server for the online parameters; the entries that it answers replace the
 * stored ones that getConfigParams reads. Runs on the update thread.
 */
final class UpdateTask implements Runnable {
	@Override
	public void run() {
		try {
			Context context = AppConfig.getContext();
			// URLEncoder.encode throws on a null key, and the catch then ends the task without a
			// request.
			String answer = AppConfig.request("GET", "/config?appkey=" + URLEncoder.encode(AppConfig.getAppKey(context), "UTF-8"), null);
			if (answer == null) {
				return;
			}

			JSONObject params = new JSONObject(answer);
			// clear() drops every stored parameter, so a key missing from the answer is gone after
			// commit; an answer that fails to parse keeps the old ones.
			SharedPreferences.Editor editor = context.getSharedPreferences(AppConfig.CONFIG_PREFS, Context.MODE_PRIVATE).edit().clear();
			for (Iterator<String> names = params.keys(); names.hasNext();) {
				String name = names.next();
				editor.putString(name, params.getString(name));
			}
			editor.commit();
		} catch (Exception e) {
			AppInfo.log(e);
		}
	}
}
