// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat.common;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/** Puts the value only when it is not null or empty, so absent fields stay out of the JSON. */
	public static void putJson(JSONObject json, String key, String value) throws JSONException {
		if (StatCommonUtil.isNotEmpty(value)) {
			json.put(key, value);
		}
	}
}
