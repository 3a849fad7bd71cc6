/*
 * Robolectric tests for the message center, MService's message polling, its notifications, the
 * unread badges and the logout that follows a refused poll. Each test logs in through StandIn,
 * builds screens from the intents the previous screen started, and waits for replies from the data
 * StandIn serves. addAlarms appends messages to that data while holding the StandIn.server lock.
 * waitForPoll waits in real time for the service's next poll. A started service's controller is
 * kept in a field so tearDown can destroy it after each test.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.utils.AppConfig;
import app.utils.FormatUtil;
import app.utils.PrefsHelper;

import com.yw.maputils.YWMap;
import com.yw.views.LJListView;
import com.yw.yuntrack.service.MService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNotificationManager;


@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends StandIn {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowContextWrapper app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Set only by startService; null for tests that start no service.
	 */
	private ServiceController<MService> service;


	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
	}

	/** Builds the screen from the intent the previous screen started. */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Consumes the next started intent, checks its target class and builds that screen from
		// it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The device reports alarms first to last for device 101, after the sample's 1 to 8. */
	private static void addAlarms(int first, int last) throws Exception {
		synchronized (StandIn.server) {
			JSONArray messages = StandIn.data().getJSONArray("messages");
			for (int id = first; id <= last; id++) {
				messages.put(new JSONObject().put("ExceptionID", id).put("DeviceID", 101).put("NotificationType", 99)
						.put("Message", "Alarm " + id).put("DeviceUTCTime", "2024/05/14 20:00:00").put("Lat", 22.536)
						.put("Lng", 114.044));
			}
		}
	}

	private static int rows(LJListView list) {
		// Counts message rows only, leaving out the pull-to-refresh header and the load-more
		// footer.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row the list's current adapter makes for message i. */
	private static View row(LJListView list, int i) {
		// The adapter is wrapped with header views, so message i sits at i plus the header count.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/**
	 * Collects the text of every TextView in the tree, depth first.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	private static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		// Nine moves from y 60 to y 380 in 40 px steps drag the list down 360 px from the press at
		// 20. Releasing at 380 starts the refresh.
		for (int y = 60; y <= 380; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 50, 380, 0));
	}

	/** Waits in real time for the service's next poll (10 s apart while a screen is shown). */
	private static void waitForPoll(BooleanSupplier condition) throws InterruptedException {
		// The 30 s deadline leaves room for about three 10 s poll intervals.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling on each pass lets main-thread callbacks posted by the poll run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static String string(int id) {
		return App.getInstance().getString(id);
	}

	private MService startService() {
		// Takes the service start requested by the logged-in screen and checks that it is
		// MService.
		Intent start = app.getNextStartedService();
		assertEquals(MService.class.getName(), start.getComponent().getClassName());
		// create then startCommand(flags 0, startId 1); the service must show a foreground
		// notification.
		service = Robolectric.buildService(MService.class, start).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		return service.get();
	}

	@Test
	public void msgCenterListsRefreshesLoadsMoreAndDeletes() throws Exception {
		// Adds 30 alarms on top of the sample's four messages for device 101, 34 in all.
		addAlarms(9, 38);
		MainDevice main = Robolectric.buildActivity(MainDevice.class, StandIn.logIn(1, "358899051000101", "123456")).setup().get();
		main.findViewById(R.id.msgButton).performClick();
		MsgCenter center = open(main, MsgCenter.class);
		LJListView list = (LJListView) center.findViewById(R.id.msgList);
		// The first page holds 30 rows, newest first, so Alarm 38 is at the top.
		StandIn.waitFor(() -> rows(list) == 30);
		assertEquals("Car 1", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) row(list, 0).findViewById(R.id.content)).getText().toString().endsWith("Alarm 38"));

		ListAdapter wrapped = list.getAdapter();
		((ViewGroup) wrapped.getView(wrapped.getCount() - 1, null, list)).getChildAt(0).performClick();
		StandIn.waitFor(() -> rows(list) == 34);
		// The oldest row comes last and is a vibration alarm.
		assertTrue(((TextView) row(list, 33).findViewById(R.id.content)).getText().toString().endsWith("(Vibration alarm)"));

		addAlarms(39, 39);
		// After one more alarm, the pull-down refresh adds it at the top (35 rows). The header
		// shows "+1" and the stored refresh time.
		pullDown(list);
		StandIn.waitFor(() -> rows(list) == 35);
		assertTrue(((TextView) row(list, 0).findViewById(R.id.content)).getText().toString().endsWith("Alarm 39"));
		List<String> header = texts(wrapped.getView(0, null, list));
		assertTrue(header.contains("+1"));
		String refreshed = FormatUtil.formatRefreshTime(PrefsHelper.getInstance().getString("MsgRefreshTime"), "");
		assertFalse(refreshed.isEmpty());
		assertTrue(header.contains(refreshed));

		center.findViewById(R.id.tv_edit).performClick();
		// Drains starts already recorded so the next check sees only starts from the edit-mode
		// tap.
		while (app.getNextStartedActivity() != null) {
			// earlier screens' starts, such as MainDevice's permission request
		}
		// In edit mode a row tap opens no screen.
		list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
		assertNull(shadowOf(center).getNextStartedActivity());
		row(list, 0).findViewById(R.id.deleteSelect).performClick();
		row(list, 1).findViewById(R.id.deleteSelect).performClick();
		// Deleting the two top rows (39 and 38) leaves 33, and the checkboxes come back unticked.
		center.findViewById(R.id.deleteConfirm).performClick();
		StandIn.waitFor(() -> rows(list) == 33);
		assertFalse(((CheckBox) row(list, 0).findViewById(R.id.deleteSelect)).isChecked());

		main.findViewById(R.id.msgButton).performClick();
		LJListView fresh = (LJListView) open(main, MsgCenter.class).findViewById(R.id.msgList);
		// A fresh MsgCenter shows its first page of 30 rows, now topped by Alarm 37.
		StandIn.waitFor(() -> rows(fresh) == 30);
		assertTrue(((TextView) row(fresh, 0).findViewById(R.id.content)).getText().toString().endsWith("Alarm 37"));
	}

	@Test
	public void msgCenterMapShowsTheTappedAlarmWithItsAddressAndPin() throws Exception {
		MainDevice main = Robolectric.buildActivity(MainDevice.class, StandIn.logIn(1, "358899051000101", "123456")).setup().get();
		main.findViewById(R.id.msgButton).performClick();
		MsgCenter center = open(main, MsgCenter.class);
		LJListView list = (LJListView) center.findViewById(R.id.msgList);
		// Device 101 has four messages in the sample data.
		StandIn.waitFor(() -> rows(list) == 4);
		list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
		MsgCenterMap map = open(center, MsgCenterMap.class);
		// The info view is created asynchronously, so the wait checks that it exists before
		// reading its address text.
		StandIn.waitFor(() -> map.findViewById(R.id.view_msgcentreinfo_address_tv) != null
				&& ((TextView) map.findViewById(R.id.view_msgcentreinfo_address_tv)).getText().toString().contains("Central Office (about"));
		String info = ((TextView) map.findViewById(R.id.view_msgcentreinfo_address_tv)).getText().toString();
		assertTrue(info, info.startsWith("Car 1\n") && info.contains("Door opened"));

		YWMap fragment = (YWMap) map.getSupportFragmentManager().findFragmentById(R.id.map_fl);
		View canvas = ((ViewGroup) fragment.getView()).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A press held for one second of looper time before release makes a long press at (40,
		// 40).
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 40, 40, 0));
		// The map view is drawn onto a bitmap canvas, and ShadowLegacyCanvas's text history shows
		// which strings were drawn.
		Canvas drawn = new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888));
		canvas.draw(drawn);
		ShadowLegacyCanvas history = Shadow.extract(drawn);
		List<String> drawnTexts = new ArrayList<>();
		for (int i = 0; i < history.getTextHistoryCount(); i++) {
			drawnTexts.add(history.getDrawnTextEvent(i).text);
		}
		assertTrue(drawnTexts.toString(), drawnTexts.contains(string(R.string.delete_msg)));
	}

	@Test
	public void serviceNotifiesEachNewAlarmAndTheBadgesCountThem() throws Exception {
		MainDevice main = Robolectric.buildActivity(MainDevice.class, StandIn.logIn(1, "358899051000101", "123456")).setup().get();
		startService();
		ShadowNotificationManager notes = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is posted with id 101, the device's id.
		StandIn.waitFor(() -> notes.getNotification(101) != null);
		Notification first = notes.getNotification(101);
		assertEquals("YunTrack-hasSound-noVibration", first.getChannelId());
		assertEquals("Car 1", shadowOf(first).getContentTitle().toString());
		assertEquals(string(R.string.vibrationhpi_warning), shadowOf(first).getContentText().toString());
		// The highest message id seen so far, 3, is stored for device 101, and the badge shows 1.
		assertEquals(3, PrefsHelper.getInstance().getIntForLoginMode("MaxMsgID", 101));
		TextView badge = (TextView) main.findViewById(R.id.unreadBadge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		// The next poll raises the stored id to 4, replaces the notification text with the
		// electronic fence message, and brings the badge to 2.
		waitForPoll(() -> PrefsHelper.getInstance().getIntForLoginMode("MaxMsgID", 101) == 4);
		assertEquals(string(R.string.enterElectronicfence), shadowOf(notes.getNotification(101)).getContentText().toString());
		assertEquals("2", badge.getText().toString());
		main.findViewById(R.id.moreButton).performClick();
		More more = open(main, More.class);
		more.findViewById(R.id.btn_commom_directive).performClick();
		// The Command screen reached through More shows the same unread count.
		TextView commandBadge = (TextView) open(more, Command.class).findViewById(R.id.tvUnReadMsg);
		assertEquals(View.VISIBLE, commandBadge.getVisibility());
		assertEquals("2", commandBadge.getText().toString());
	}

	@Test
	public void accountBadgeCountsAlarmsAndARefusedLoginLogsOut() throws Exception {
		MainUser main = Robolectric.buildActivity(MainUser.class, StandIn.logIn(2, "fleet", "fleet2024")).setup().get();
		MService running = startService();
		TextView badge = (TextView) main.findViewById(R.id.tv_msgs);
		StandIn.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		// For the account, id 10, the first poll stores MaxMsgID 1 and the badge shows 1.
		assertEquals(1, PrefsHelper.getInstance().getIntForLoginMode("MaxMsgID", 10));

		// Another client changes the password, so the next poll is refused with Code 4.
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverPath + "/ChangePassword").openConnection();
		// Posts a form body straight to the server's ChangePassword; Code 1 in the reply shows the
		// change was accepted.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("loginName=fleet&password=fleet2024&loginType=2&oldPassword=fleet2024&newPassword=other1"
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(1, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("Code"));
		// Waits for the poll that clears auto-login.
		waitForPoll(() -> !PrefsHelper.getInstance().getBoolean("LoginAuto"));
		assertEquals(string(R.string.login_accounthaschangedabnormal), StandIn.toastText());
		assertTrue(main.isFinishing());
		assertEquals(MService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		// The Loading screen is started by the service, not the activity, so it carries
		// FLAG_ACTIVITY_NEW_TASK.
		Intent loading = shadowOf(running).getNextStartedActivity();
		assertEquals(Loading.class.getName(), loading.getComponent().getClassName());
		assertTrue((loading.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
