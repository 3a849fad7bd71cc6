// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.wxop.stat.common.StatPreferences;

/** App key and channel come from the manifest's application meta-data; the rest from preferences. */
public class StatConfig {
	public static final String META_APP_KEY = "stat.appkey";
	public static final String META_CHANNEL = "stat.channel";

	public static String getAppKey(Context context) {
		return metaData(context, META_APP_KEY);
	}

	public static String getInstallChannel(Context context) {
		return metaData(context, META_CHANNEL);
	}

	public static String getCustomUserId(Context context) {
		return StatPreferences.get(context).getString(StatPreferences.CUSTOM_USER_ID, null);
	}

	/** The mid stored on this device, without asking any server; null when there is none. */
	public static String getLocalMidOnly(Context context) {
		return StatPreferences.get(context).getString(StatPreferences.MID, null);
	}

	// Bundle.get is deprecated, but a numeric manifest value (a channel like 1001) comes back as a number.
	@SuppressWarnings("deprecation")
	private static String metaData(Context context, String name) {
		try {
			Bundle data = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object value = data == null ? null : data.get(name);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
