package app.core.utils;

import android.content.Context;

import app.utils.PrefsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's settings file from the assets and stores its server endpoint as the
 * "ServerPath" preference while that is still empty, and its "IsPay" flag.
 */
public class ConfigManager {
	private static ConfigManager instance;

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	public void init(Context context) {
		Properties settings = new Properties();
		try {
			// A missing or unreadable file only logs; the empty settings then give an empty
			// "ServerPath" and false for "IsPay".
			InputStream in = context.getAssets().open("config.properties");
			settings.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// "ServerPath" is written only while it is empty, so a path stored later is kept across
		// launches.
		if (PrefsHelper.getInstance().getString("ServerPath").length() == 0) {
			PrefsHelper.getInstance().putString("ServerPath", settings.getProperty("ServerPath", ""));
		}
		// Rewritten on every init; only "true", in any case, gives true, and a missing key gives
		// false.
		PrefsHelper.getInstance().putBoolean("IsPay", Boolean.parseBoolean(settings.getProperty("IsPay")));
	}
}
