// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The one preferences file in which the statistics replacement keeps its state. */
public final class StatPreferences {
	public static final String FILE = "wxop_stat";
	public static final String USER_ID = "user_id";
	public static final String CUSTOM_USER_ID = "custom_user_id";
	public static final String MID = "mid";
	public static final String EVENT_INDEX = "event_index";
	public static final String NCTS = "ncts";
	/** Followed by an event id; holds a JSON object of the key-values common to that event. */
	public static final String COMMON_KV = "common_kv.";

	private StatPreferences() {
	}

	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}
}
