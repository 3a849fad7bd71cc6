/*
 * Checks launch: the launcher opens Loading, which stores the server path and creates notification
 * channels, then after its splash delay starts LoginMode in the stored style. Leaving the splash
 * early starts nothing. The privacy notice under a Chinese locale must be agreed once or the
 * screen closes. A connectivity broadcast while Loading runs must raise the network-loss toast.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;

import app.utils.LevelResources;
import app.utils.PrefsHelper;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandIn {
	private final Context context = RuntimeEnvironment.getApplication();



	private Loading launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails unless the manifest's launcher is Loading.
		assertEquals(Loading.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(Loading.class, launcher).setup().get();
	}

	private LoginMode loginModeAfterSplash(Loading loading) {
		// 1.5 seconds of looper time is enough for the splash to start LoginMode; the first test
		// finds nothing started after 1 second, so the delay lies past 1 second and within 1.5
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(LoginMode.class.getName(), next.getComponent().getClassName());
		// Loading must finish itself as it hands over.
		assertTrue(loading.isFinishing());
		return Robolectric.buildActivity(LoginMode.class, next).setup().get();
	}

	@Test
	public void startShowsThemedSplashThenLoginModeInTheChosenStyle() {
		// Set before launch so Loading and LoginMode read style 2 when built.
		PrefsHelper.getInstance().putInt("StyleType", 2);
		Loading loading = launch();
		assertEquals("http://api.tracker.example/AppService.asmx", PrefsHelper.getInstance().getString("ServerPath"));
		LevelResources style = new LevelResources(2);
		// LevelResources(2) gives the resources style 2 should use, and each view is compared by
		// the resource id its background was made from.
		assertEquals(style.getLevelColorRes(),
				shadowOf(loading.findViewById(R.id.bg_splash).getBackground()).getCreatedFromResId());
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Loading must have created four notification channels.
		assertEquals(4, notifications.getNotificationChannels().size());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After 1 second the splash has still started nothing.
		assertNull(shadowOf(loading).getNextStartedActivity());
		LoginMode loginMode = loginModeAfterSplash(loading);
		Button single = (Button) loginMode.findViewById(R.id.login_single);
		Button demo = (Button) loginMode.findViewById(R.id.login_demo);
		assertEquals(style.getLevelDescRes(), shadowOf(single.getBackground()).getCreatedFromResId());
		assertEquals(style.getLevelTitleRes(), shadowOf(demo.getBackground()).getCreatedFromResId());
		assertEquals(context.getResources().getColor(style.getLevelDrawableRes()), demo.getCurrentTextColor());

		single.performClick();
		Intent login = shadowOf(loginMode).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// The single-login button opens Login with loginMode 1.
		assertEquals(1, login.getIntExtra("loginMode", 0));
	}

	@Test
	public void leavingTheSplashEarlyOpensNoLoginScreen() {
		ActivityController<Loading> splash = Robolectric.buildActivity(Loading.class).setup();
		// Leaving after 500 ms and then running 1500 ms more reaches 2000 ms, past the point where
		// LoginMode would have started, yet nothing may start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void privacyNoticeInChineseIsAgreedOnceOrClosesTheScreen() {
		// StandIn's @After restores the default locale afterwards.
		Locale.setDefault(Locale.CHINA);
		LoginMode first = loginModeAfterSplash(launch());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		// Declining closes LoginMode and leaves Privacy false, so the notice will show again.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.isFinishing());
		assertFalse(PrefsHelper.getInstance().getBoolean("Privacy"));

		// Resets the dialog record so the latest dialog read below is the new screen's own.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(LoginMode.class).setup();
		notice = ShadowAlertDialog.getLatestAlertDialog();
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PrefsHelper.getInstance().getBoolean("Privacy"));

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(LoginMode.class).setup();
		// With Privacy stored true, a fresh LoginMode shows no notice.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void connectivityLossReachesLoadingThroughTheReceiver() {
		launch();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are marked disconnected so the broadcast finds no network at all.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the broadcast, which must produce the network-unavailable toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.network_unavailable), StandIn.toastText());
	}
}
