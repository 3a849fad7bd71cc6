// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Describes the device: system and model from Build, language from Locale, screen from DisplayMetrics. */
public class EnvironmentCollector {
	private final Context context;

	public EnvironmentCollector(Context context) {
		this.context = context;
	}

	/** Writes the environment as read now into json, then any extra fields (may be null) over it. */
	public void collect(JSONObject json, JSONObject extra) throws JSONException {
		json.put("ov", Build.VERSION.RELEASE);
		json.put("sdk", Build.VERSION.SDK_INT);
		JsonUtil.putJson(json, "md", Build.MODEL);
		JsonUtil.putJson(json, "mf", Build.MANUFACTURER);
		Locale locale = Locale.getDefault();
		JsonUtil.putJson(json, "lg", locale.getLanguage());
		JsonUtil.putJson(json, "cy", locale.getCountry());
		json.put("tz", TimeZone.getDefault().getID());
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		json.put("sr", metrics.widthPixels + "*" + metrics.heightPixels);
		json.put("dpi", metrics.densityDpi);
		if (extra != null) {
			for (Iterator<String> keys = extra.keys(); keys.hasNext();) {
				String key = keys.next();
				json.put(key, extra.get(key));
			}
		}
	}
}
