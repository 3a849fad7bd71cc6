/*
 * Robolectric tests of MainDevice, the map screen for one device, after logging in as device 101
 * or 102. Each test opens the screen through StandIn.logIn and waits until the info panel ends
 * with the expected address. It then reads YWMap's private markers and fields by reflection, feeds
 * GPS fixes through the shadow LocationManager, and advances the main looper to drive the screen's
 * timers. The tests cover the 15 s refresh, own position and distance, the CR command, link
 * sharing, the buttons that open other screens, the double-back exit, and a logout at startup.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.utils.FormatUtil;
import app.utils.PrefsHelper;

import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;
import com.yw.yuntrack.service.MService;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainDeviceTest extends StandIn {
	/**
	 * This Application supplies strings, the LocationManager and the shadow that records stopped
	 * services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();



	/**
	 * Logs in with device 101 and opens the screen Loading starts, with its first fix shown. Its
	 * address comes from GetAddress in Chinese, else from the place service on the first lookup.
	 */
	private MainDevice open() throws Exception {
		return open("358899051000101", "123456", "Home Street (about 0 m)");
	}

	private MainDevice open(String name, String password, String address) throws Exception {
		Intent main = StandIn.logIn(1, name, password);
		assertEquals(MainDevice.class.getName(), main.getComponent().getClassName());
		MainDevice screen = Robolectric.buildActivity(MainDevice.class, main).setup().get();
		// Waiting for the address at the end of the panel means later reads of info() see the full
		// text, including the looked-up address.
		StandIn.waitFor(() -> info(screen) != null && info(screen).endsWith(string(R.string.address) + " " + address));
		return screen;
	}

	/** The info panel's text as shown over the map, or null. */
	private static String info(MainDevice screen) {
		TextView view = screen.findViewById(R.id.msgTextView);
		// Returns null while the panel view is not yet in the tree, which open()'s wait allows
		// for.
		return view == null ? null : view.getText().toString();
	}

	/** A private field of the map or of one of its markers. */
	private static Object field(Object owner, String name) {
		// Wraps reflection failures as AssertionError, so callers, including lambdas passed to
		// waitFor, need no checked exceptions.
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Where the map's marker of this name is, or null. */
	private static double[] marker(YWMap map, String name) {
		// Matches marker names exactly and returns the first match as {lat, lng}.
		for (Object marker : (List<?>) field(map, "markers")) {
			if (name.equals(field(marker, "name"))) {
				return new double[] { (Double) field(marker, "lat"), (Double) field(marker, "lng") };
			}
		}
		return null;
	}

	private String string(int id) {
		return app.getString(id);
	}


	/** A GPS fix, 2 s after the last one (the map asks for fixes 2 s apart). */
	private void fix(double lat, double lng) {
		// Idling before sending means each fix arrives after the interval has passed on the looper
		// clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// Both wall time and elapsed time are set to now, so the fix is current by either clock.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs any main-thread work the fix queued before the test reads the map.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheDeviceRefreshesEvery15sAndShowsItsInfo() throws Exception {
		Locale.setDefault(Locale.CHINA);
		MainDevice screen = open();
		// Device 101 sits at 22.536, 114.044.
		assertEquals(22.536, marker(screen.map, "101")[0], 1e-9);
		assertEquals(114.044, marker(screen.map, "101")[1], 1e-9);
		String text = info(screen);
		assertTrue(text, text.startsWith("Car 1\n"));
		assertTrue(text, text.contains(string(R.string.stopped) + "(" + FormatUtil.formatDuration(340) + ")"));
		assertTrue(text, text.contains("Battery 86%"));
		assertTrue(text, text.contains(FormatUtil.formatTime("2024/05/14 23:50:00")));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("11", ((TextView) screen.findViewById(R.id.countdownView)).getText().toString());
		// Clearing the overlays removes the device marker, so its return can only come from a
		// refresh.
		screen.map.clearOverlays();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// Sleeping and then idling lets any reply already in flight land; at 14 s the marker must
		// still be absent.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(marker(screen.map, "101"));
		// One more second reaches 15 s, and the refresh draws the marker again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		StandIn.waitFor(() -> marker(screen.map, "101") != null);
	}

	@Test
	public void aMovingDeviceShowsItsSpeedAndOneWithoutShowDWNoCRButton() throws Exception {
		MainDevice screen = open("358899051000102", "654321", "Tech Park (about 0 m)");
		String text = info(screen);
		assertTrue(text, text.contains(string(R.string.status) + " " + string(R.string.moving) + "\n"));
		assertTrue(text, text.contains(string(R.string.speed) + " 27km/h\n"));
		// Device 102's screen hides distanceButton, which carries the CR command on device 101.
		assertEquals(View.GONE, screen.findViewById(R.id.distanceButton).getVisibility());
	}

	@Test
	public void ownPositionGivesPinDistanceAndCameraLocks() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainDevice screen = open();
		// midButton turns on own position. The first fix places locationMarker and a distanceLine
		// running from the fix [0] to the device [1].
		screen.findViewById(R.id.midButton).performClick();
		fix(22.5431, 114.0579);
		Object pin = field(screen.map, "locationMarker");
		assertNotNull(pin);
		assertEquals(22.5431, (Double) field(pin, "lat"), 1e-9);
		YWLatLng[] line = (YWLatLng[]) field(screen.map, "distanceLine");
		assertEquals(22.5431, line[0].latitude, 1e-9);
		assertEquals(22.536, line[1].latitude, 1e-9);
		TextView distance = screen.findViewById(R.id.distanceView);
		assertEquals(View.VISIBLE, distance.getVisibility());
		assertEquals(string(R.string.distance) + " 2km", distance.getText().toString());

		// After a long press on leftButton, the next fix moves the map's center onto it. A plain
		// click ends that, and a long press on rightButton centers the map on the device.
		screen.findViewById(R.id.leftButton).performLongClick();
		fix(22.54, 113.95);
		assertEquals(22.54, screen.map.getCenterLat(), 1e-9);
		assertEquals(113.95, screen.map.getCenterLng(), 1e-9);
		screen.findViewById(R.id.leftButton).performClick();
		screen.findViewById(R.id.rightButton).performLongClick();
		assertEquals(22.536, screen.map.getCenterLat(), 1e-9);
		assertEquals(114.044, screen.map.getCenterLng(), 1e-9);

		float zoom = screen.map.getZoomLevel();
		screen.findViewById(R.id.zoomOutButton).performClick();
		// Each zoom button changes the level by exactly 1.
		assertEquals(zoom - 1, screen.map.getZoomLevel(), 0);
		screen.findViewById(R.id.zoomInButton).performClick();
		assertEquals(zoom, screen.map.getZoomLevel(), 0);
		screen.findViewById(R.id.layerCheckBox).performClick();
		assertTrue((Boolean) field(screen.map, "trafficVisible"));
	}

	@Test
	public void crButtonSendsTheCommandAndShowsTheReply() throws Exception {
		MainDevice screen = open();
		View cr = screen.findViewById(R.id.distanceButton);
		assertEquals(View.VISIBLE, cr.getVisibility());
		// reset() clears the latest toast, so waitFor sees only the toast this click brings.
		ShadowToast.reset();
		cr.performClick();
		StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(string(R.string.msgCommandSuccess), StandIn.toastText());

		// A service whose model set lacks CR refuses it with code 13.
		synchronized (StandIn.server) {
			// Changed while holding StandIn.server's lock, since that data is shared with the
			// server while it answers requests; this drops the first entry of the first model's
			// set.
			StandIn.data().getJSONArray("deviceSets").getJSONObject(0).getJSONArray("set").remove(0);
		}
		ShadowToast.reset();
		cr.performClick();
		StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(string(R.string.error_wrong_number_format), StandIn.toastText());
	}

	@Test
	public void shareAsksTheShareServiceForALinkAndClearsIt() throws Exception {
		Locale.setDefault(Locale.CHINA);
		MainDevice screen = open();
		ShadowActivity shadow = shadowOf(screen);
		screen.findViewById(R.id.shareButton2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// OK without a chosen duration asks for nothing.
		dialog.findViewById(R.id.okButton).performClick();
		// The dialog stays open when no duration is chosen.
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.radio24).performClick();
		dialog.findViewById(R.id.okButton).performClick();
		Intent[] chooser = new Intent[1];
		StandIn.waitFor(() -> (chooser[0] = shadow.getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// This is the expected link for device 101. The chooser text is SharePlateNumber with $$
		// replaced by the device name, followed by the link.
		String link = "http://share.tracker.example:8083/share/101-0-1";
		assertEquals(string(R.string.SharePlateNumber).replace("$$", "Car 1") + link, text);
		// The link answers 200 while it is live and 404 once it has been cleared.
		assertEquals(200, get(link));

		screen.findViewById(R.id.shareButton2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelLink).performClick();
		ShadowToast.reset();
		((com.yw.views.BottomMessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
		StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(string(R.string.msgShareURLClearSuccess), StandIn.toastText());
		assertEquals(404, get(link));
	}

	/**
	 * Returns only the status code; disconnect runs whether getResponseCode returns or throws.
	 */
	private static int get(String link) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void buttonsOpenTheirScreensForThisDeviceAndDoubleBackExits() throws Exception {
		MainDevice screen = open();
		ShadowActivity shadow = shadowOf(screen);
		// Drops the intents started while opening, so the first read below is the one the history
		// button starts.
		shadow.clearNextStartedActivities();
		int[] buttons = { R.id.historyButton, R.id.fenceButton, R.id.moreButton, R.id.msgButton };
		Class<?>[] screens = { HistoryTrack.class, Fence.class, More.class, MsgCenter.class };
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			Intent next = shadow.getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Each screen must get DeviceID 101; the -1 default makes a missing extra fail.
			assertEquals(101, next.getIntExtra("DeviceID", -1));
		}
		screen.findViewById(R.id.settingButton).performClick();
		assertEquals(Setting.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only warns with a toast.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(string(R.string.toastDoubleBackExitApp), StandIn.toastText());
		assertFalse(screen.isFinishing());
		Integer[] exit = new Integer[1];
		SecurityManager old = System.getSecurityManager();
		// This manager allows everything except exit. checkExit records the status and throws, so
		// System.exit on the second back press returns here instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException e) {
			// the exit the screen asked for
		} finally {
			// Restored in finally, so later tests run with the previous manager.
			System.setSecurityManager(old);
		}
		assertEquals(Integer.valueOf(0), exit[0]);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void validAppLoginAnswering0LogsOut() throws Exception {
		Intent main = StandIn.logIn(1, "358899051000101", "123456");
		// These prefs are set after logIn and before the screen is built, so the screen starts
		// with an empty ServerPath and LoginIMEI set.
		PrefsHelper.getInstance().putString("ServerPath", "");
		PrefsHelper.getInstance().putString("LoginIMEI", "358899051000101");
		MainDevice screen = Robolectric.buildActivity(MainDevice.class, main).setup().get();
		ShadowActivity shadow = shadowOf(screen);
		Intent[] loading = new Intent[1];
		StandIn.waitFor(() -> (loading[0] = shadow.getNextStartedActivity()) != null);
		assertEquals(Loading.class.getName(), loading[0].getComponent().getClassName());
		// Loading must be started in a new task.
		assertTrue((loading[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Logging out clears auto login and the stored IMEI, finishes the screen and stops
		// MService.
		assertFalse(PrefsHelper.getInstance().getBoolean("LoginAuto"));
		assertEquals("", PrefsHelper.getInstance().getString("LoginIMEI"));
		assertTrue(screen.isFinishing());
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(MService.class.getName(), stopped.getComponent().getClassName());
	}
}
