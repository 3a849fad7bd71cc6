// Stand-in for the statistics SDK, which is not to be had here: a small working replacement
// holding only the members that com.tencent.wxop.stat.event.{StatEvent,CustomEvent,SessionEnvEvent} call.
package com.tencent.wxop.stat;

import android.content.Context;

import com.tencent.wxop.stat.common.StatPreferences;
import com.tencent.wxop.stat.common.UserInfo;

import java.net.NetworkInterface;
import java.util.UUID;

public class StatDeviceManager {
	private static StatDeviceManager instance;
	private UserInfo userInfo;

	public static synchronized StatDeviceManager getInstance(Context context) {
		StatServiceImpl.init(context);
		if (instance == null) {
			instance = new StatDeviceManager();
		}
		return instance;
	}

	/**
	 * The user id is a random id made on first use and kept in preferences; the user type is 0 in
	 * the process that made it (a new user) and 1 afterwards. Read once per process.
	 */
	public synchronized UserInfo getUserInfo(Context context) {
		if (userInfo == null) {
			String userId = StatPreferences.get(context).getString(StatPreferences.USER_ID, null);
			int userType = 1;
			if (userId == null) {
				userId = UUID.randomUUID().toString().replace("-", "");
				StatPreferences.get(context).edit().putString(StatPreferences.USER_ID, userId).apply();
				userType = 0;
			}
			userInfo = new UserInfo(userId, wifiMacAddress(), userType);
		}
		return userInfo;
	}

	/** The Wi-Fi interface's hardware address, or null where the system hides it. */
	private static String wifiMacAddress() {
		try {
			NetworkInterface wifi = NetworkInterface.getByName("wlan0");
			byte[] mac = wifi == null ? null : wifi.getHardwareAddress();
			if (mac == null || mac.length == 0) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			for (byte b : mac) {
				text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
			}
			return text.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
