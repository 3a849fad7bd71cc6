// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

public class StatCommonUtil {
	public static boolean isNotEmpty(String text) {
		return text != null && text.length() > 0;
	}

	/** The installed version name, or null if the package cannot be read. */
	public static String getAppVersion(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? null : info.versionName;
	}

	/** The next event index: one more than the last, kept in preferences so it survives restarts. */
	public static synchronized Integer getEventIndex(Context context) {
		SharedPreferences prefs = StatPreferences.get(context);
		int next = prefs.getInt(StatPreferences.EVENT_INDEX, 0) + 1;
		prefs.edit().putInt(StatPreferences.EVENT_INDEX, next).apply();
		return next;
	}

	/** 1 when this is a fresh install that has never been updated, else 0. */
	public static int getInstallFlag(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null && info.firstInstallTime == info.lastUpdateTime ? 1 : 0;
	}

	/** The device clock, in milliseconds when asked for, otherwise in seconds. */
	public static long getDeviceTimestamp(Context context, boolean millis) {
		long now = System.currentTimeMillis();
		return millis ? now : now / 1000L;
	}

	/** A flag kept in preferences; off unless something has set it. */
	public static boolean isNctsEnabled(Context context) {
		return StatPreferences.get(context).getBoolean(StatPreferences.NCTS, false);
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}
}
