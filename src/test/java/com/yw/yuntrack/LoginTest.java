/*
 * Robolectric tests of logging in. Login is filled in and submitted for a mode, and the Loading
 * screen it starts is followed until it starts the next screen. The tests then check the stored
 * prefs, the database rows and which screen comes next. Refused logins must lead back to
 * LoginMode, and refused or empty ones leave LoginAuto off, while a stored login lets a bare
 * Loading start log in again.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.db.DeviceDao;
import app.db.UserDao;
import app.utils.PrefsHelper;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandIn {



	/** Fills the Login screen for a mode and returns the Loading intent it starts, or null. */
	private Intent submit(int mode, String name, String password) {
		// loginMode chooses the kind of login. Here, modes 1 and 3 reach MainDevice for device 101
		// and mode 2 reaches MainUser for the fleet account.
		Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("loginMode", mode)).setup().get();
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// This is null when Login starts nothing, as happens with an empty name.
		return shadowOf(login).getNextStartedActivity();
	}

	private Intent followLoading(Intent loadingIntent) throws InterruptedException {
		assertEquals(Loading.class.getName(), loadingIntent.getComponent().getClassName());
		Loading activity = Robolectric.buildActivity(Loading.class, loadingIntent).setup().get();
		ShadowActivity loading = shadowOf(activity);
		Intent[] next = new Intent[1];
		// Polls Loading's shadow until it records a started screen; the array carries that intent
		// out of the lambda.
		StandIn.waitFor(() -> (next[0] = loading.getNextStartedActivity()) != null);
		// Loading is done once it has started the next screen, so a later network change can't log in again.
		assertTrue(activity.isFinishing());
		return next[0];
	}


	@Test
	public void deviceLoginStoresTheDeviceAndOpensMainDevice() throws Exception {
		Intent main = followLoading(submit(3, "B-12345", "123456"));
		assertEquals(MainDevice.class.getName(), main.getComponent().getClassName());
		// Mode 3 with B-12345 selects device 101 and stores its row in DeviceDao.
		assertEquals(101, PrefsHelper.getInstance().getInt("SelectDeviceID"));
		assertEquals("Car 1", new DeviceDao().getDevice(101).getDeviceName());
		assertEquals("0", new DeviceDao().getDevice(101).getIsShake());
		// This is polled rather than asserted at once, since the device set may be stored after
		// the next screen is started. The key joins Model, GT-5016, Language and the default
		// locale.
		StandIn.waitFor(() -> PrefsHelper.getInstance().getStringWithSuffix("DeviceSet",
				"ModelGT-5016Language" + Locale.getDefault()).length() > 0);
	}

	@Test
	public void accountLoginStoresUsersAndDevicesAndOpensMainUser() throws Exception {
		// Device 1 is no longer the account's: the service names it in RemoveDevices.
		PrefsHelper.getInstance().putStringById("SelectDevices", 10, "1,101,102");
		// Ids 1, 101 and 102 were selected before; after the login only 101 and 102 remain.
		Intent main = followLoading(submit(2, "fleet", "fleet2024"));
		assertEquals(MainUser.class.getName(), main.getComponent().getClassName());
		assertEquals(10, PrefsHelper.getInstance().getInt("SelectUserID"));
		assertEquals("fleet", new UserDao().getUser(10).getLoginName());
		assertTrue(new UserDao().hasUser(11));
		assertEquals("Van 2", new DeviceDao().getDevice(102).getDeviceName());
		assertEquals(5, App.getUserList().size());
		assertEquals("101,102", PrefsHelper.getInstance().getStringById("SelectDevices", 10));
		// UserInfo, built with no extras, shows the logged-in account's name.
		UserInfo info = Robolectric.buildActivity(UserInfo.class).setup().get();
		assertEquals("fleet", ((TextView) info.findViewById(R.id.loginUserValue)).getText().toString());
	}

	@Test
	public void refusedOrEmptyLoginLeavesAutoLoginOffAndGoesBack() throws Exception {
		// An empty name is refused on the Login screen itself, so no Loading is started.
		assertNull(submit(1, "", "123456"));
		assertEquals(App.getInstance().getString(R.string.login_empty), StandIn.toastText());
		assertFalse(PrefsHelper.getInstance().getBoolean("LoginAuto"));

		// A wrong password for device 101 still goes through Loading, which sends the user back to
		// LoginMode.
		Intent back = followLoading(submit(1, "358899051000101", "wrong"));
		assertEquals(LoginMode.class.getName(), back.getComponent().getClassName());
		assertEquals(App.getInstance().getString(R.string.device_not_exist), StandIn.toastText());
		assertFalse(PrefsHelper.getInstance().getBoolean("LoginAuto"));

		back = followLoading(submit(2, "fleet", "wrong"));
		assertEquals(LoginMode.class.getName(), back.getComponent().getClassName());
		// The refusal ends the wait, so no timeout toast follows it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(App.getInstance().getString(R.string.login_fail), StandIn.toastText());
	}

	@Test
	public void nextStartWithAutoLoginLogsInByItself() throws Exception {
		// After this first successful login, a second Loading with no extras must reach MainDevice
		// from what that login left behind.
		followLoading(submit(1, "358899051000101", "123456"));
		Intent main = followLoading(new Intent(App.getInstance(), Loading.class));
		assertEquals(MainDevice.class.getName(), main.getComponent().getClassName());
	}
}
