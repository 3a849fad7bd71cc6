package com.yw.yuntrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import app.utils.PrefsHelper;

import com.yw.yuntrack.broadcastreceiver.NetBroadcastReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.TrackServer;

/**
 * Base of the app's tests: starts the stand-in tracking service for each test and points the app's
 * http at it through the JVM's proxy setting; puts back the default locale and time zone after.
 */
abstract class StandIn {
	static TrackServer server;
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void startStandIn() throws Exception {
		start();
	}

	@After
	public void stopStandIn() throws Exception {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
		stop();
	}

	static void start() throws Exception {
		server = TrackServer.start(0, new File("stubs/server/data.json"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** Stops the stand-in and clears the singletons, so that the next test's App starts clean. */
	static void stop() throws Exception {
		// If stopping the server throws, the singletons below stay set and the next test sees the
		// old App state.
		server.stop();
		reset(app.utils.PrefsHelper.class, "instance");
		reset(app.db.DatabaseHelper.class, "instance");
		App.clearUserList();
		reset(App.class, "styleConfig");
		NetBroadcastReceiver.listeners.clear();
	}

	/**
	 * Logs in as the Login screen leaves it (prefs, then Loading's auto-login) and returns the
	 * intent of the main screen Loading starts.
	 */
	static Intent logIn(int mode, String name, String password) throws InterruptedException {
		// The user has allowed what the main screens ask for, so they start no permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		PrefsHelper.getInstance().putInt("LoginMode", mode);
		PrefsHelper.getInstance().putString("LoginName", name);
		PrefsHelper.getInstance().putString("LoginPwd", password);
		PrefsHelper.getInstance().putBoolean("LoginAuto", true);
		ShadowActivity loading = shadowOf(Robolectric.buildActivity(Loading.class).setup().get());
		Intent[] next = new Intent[1];
		// A one-slot array carries the result out, since the lambda can only capture an
		// effectively final local.
		waitFor(() -> (next[0] = loading.getNextStartedActivity()) != null);
		return next[0];
	}

	/** The stand-in's live data; tests change it under the server's lock, as another client would. */
	static JSONObject data() throws Exception {
		Field db = TrackServer.class.getDeclaredField("db");
		db.setAccessible(true);
		return (JSONObject) db.get(server);
	}

	/** The text of the latest toast ToastUtil built, or null before any. */
	static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(2131165417)).getText().toString();
	}

	/** Runs the main looper until the condition holds, while replies arrive from the stand-in. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds of wall time. The condition is checked after each idle, so it is seen at
		// least once even if the first idle runs long.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	private static void reset(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
