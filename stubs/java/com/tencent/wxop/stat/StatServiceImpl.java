// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat;

import android.content.Context;

import com.tencent.wxop.stat.common.StatPreferences;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class StatServiceImpl {
	private static Context appContext;

	/**
	 * Remembers the application context so that the static look-up below can reach preferences;
	 * StatDeviceManager.getInstance calls it, which every event does on construction.
	 */
	static void init(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}

	/**
	 * The key-values kept for this event id (a JSON object under StatPreferences.COMMON_KV + id),
	 * or null when there are none or nothing has initialised the statistics yet.
	 */
	public static Properties getCommonKeyValueForKVEvent(String eventId) {
		if (appContext == null || eventId == null) {
			return null;
		}
		String stored = StatPreferences.get(appContext).getString(StatPreferences.COMMON_KV + eventId, null);
		if (stored == null) {
			return null;
		}
		Properties values = new Properties();
		try {
			JSONObject json = new JSONObject(stored);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				values.setProperty(key, String.valueOf(json.get(key)));
			}
		} catch (JSONException e) {
			return null;
		}
		return values;
	}
}
