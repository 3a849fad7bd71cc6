/*
 * Robolectric tests that drive the history-track screen, the calendar picker and the daily report
 * for device 101, using the data StandIn serves. Each test logs in through StandIn.logIn and
 * builds each next screen from the intent the previous one recorded. Calendar results are handed
 * back by hand with receiveResult. Helpers tap calendar cells and map points at computed pixel
 * positions, and read private map state such as markers, segments and trackVisible by reflection.
 * Loads and playback run asynchronously and are awaited with StandIn.waitFor, and tearDown
 * destroys the one HistoryTrack controller kept in a field.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yw.calendar.KCalendar;
import com.yw.maputils.YWMap;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * TIMES has 17 entries, one for each point once the LBS fix is shown, so with the filter on, seek
 * bar position i shows TIMES[i]; the pause and seek checks below pick their expected times this
 * way.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTrackTest extends StandIn {
	/** GPS times of device 101's GPS and LBS points on 2024/05/14. */
	private static final String[] TIMES = { "07:30:00", "08:00:00", "08:10:00", "08:20:00", "08:30:00",
			"08:40:00", "12:10:00", "12:20:00", "13:30:00", "13:40:00", "13:50:00", "17:30:00", "17:40:00",
			"17:50:00", "18:00:00", "18:10:00", "23:50:00" };
	/**
	 * Only openHistory sets this, and JUnit makes a new instance per test, so it is still null in
	 * reportShowsTheDaysMileageAndStops; that is why tearDown checks it before destroying.
	 */
	private ActivityController<HistoryTrack> historyController;

	@Before
	public void setUp() throws Exception {
		// The stand-in's day is a UTC day; the screens turn local days into UTC times.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() throws Exception {
		if (historyController != null) {
			// Stops the playback thread.
			historyController.destroy();
		}
	}

	/** Logs in as device 101 and opens HistoryTrack from MainDevice's info panel. */
	private HistoryTrack openHistory() throws Exception {
		MainDevice main = Robolectric.buildActivity(MainDevice.class,
				StandIn.logIn(1, "358899051000101", "123456")).setup().get();
		// findViewById is polled because the history button may not be in the view tree right
		// after setup().
		StandIn.waitFor(() -> main.findViewById(R.id.historyButton) != null);
		main.findViewById(R.id.historyButton).performClick();
		// Robolectric records started activities instead of launching them, so the intent is taken
		// from the shadow and HistoryTrack is built from it by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HistoryTrack.class.getName(), intent.getComponent().getClassName());
		historyController = Robolectric.buildActivity(HistoryTrack.class, intent).setup();
		HistoryTrack history = historyController.get();
		// Today has no points.
		StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
		// This toast for today is the first one shown, so tests that count toasts after
		// openHistory start from 1.
		assertEquals(App.getInstance().getString(R.string.no_points), StandIn.toastText());
		return history;
	}

	/** Opens CalendarView from the caller's date view, pages back to the day's month and taps the day. */
	private static Intent pickDay(Activity caller, int dateViewId, int year, int month, int day) {
		CalendarView calendarView = openCalendar(caller, dateViewId);
		KCalendar calendar = (KCalendar) calendarView.findViewById(R.id.calendar);
		// Months are compared as year*12+month: a shown 2025/3 gives 24303 against 24293 for
		// 2024/5, so left is pressed ten times. It only pages backward, so the target month must
		// not lie after the shown one, or the label check below fails.
		while (calendar.getCalendarYear() * 12 + calendar.getCalendarMonth() > year * 12 + month) {
			calendarView.findViewById(R.id.leftButton).performClick();
		}
		// The label is year/month with a 1-based month and no zero padding, e.g. 2024/5.
		assertEquals(year + "/" + month, ((TextView) calendarView.findViewById(R.id.dateTextView)).getText().toString());
		tapDay(calendar, year, month, day);
		assertTrue(calendarView.isFinishing());
		Intent result = shadowOf(calendarView).getResultIntent();
		// The two activities were built separately and nothing routes the result between them, so
		// it is delivered to the caller's onActivityResult by hand.
		shadowOf(caller).receiveResult(calendarView.getIntent(), Activity.RESULT_OK, result);
		return result;
	}

	private static CalendarView openCalendar(Activity caller, int dateViewId) {
		// Clicking the date view must start CalendarView; the recorded intent is then used to
		// build it.
		caller.findViewById(dateViewId).performClick();
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(CalendarView.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CalendarView.class, intent).setup().get();
	}

	/** Taps the cell of the day on the shown month page (weekday row, then six weeks from Sunday). */
	private static void tapDay(KCalendar calendar, int year, int month, int day) {
		// Idles the main looper first, so queued layout and page changes have run before any sizes
		// or positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		// Cell index on a 7-column grid counted from Sunday. For 2024/5/14, May 1 is a Wednesday
		// (DAY_OF_WEEK 4), so cell = 4 - 1 + 14 - 1 = 16, which is column 2 (Tuesday) in week row
		// 2. A day past the month's end lands in the trailing cells.
		int cell = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		View page = null;
		for (int i = 0; i < calendar.getChildCount(); i++) {
			View child = calendar.getChildAt(i);
			// Picks the child whose left edge sits at currentItem × width, the page at the current
			// item's position; page stays null if no child matches.
			if (child.getLeft() == calendar.getCurrentItem() * calendar.getWidth()) {
				page = child;
			}
		}
		// Each column is a seventh of the width. Each row is a seventh of the height, with row 0
		// holding the weekday names, hence the +1.5 for a cell's center; cell 16 lands at x =
		// w/7·2.5, y = h/7·3.5.
		float x = page.getWidth() / 7f * (cell % 7 + 0.5f);
		float y = page.getHeight() / 7f * (cell / 7 + 1.5f);
		long now = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point and time make a tap on the page.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the map's view where the point is drawn. */
	private static void tapMap(YWMap map, double lat, double lng) throws Exception {
		// canvas is YWMap's private view that takes the touch events. The private screenX and
		// screenY turn longitude and latitude into pixel coordinates on it.
		View canvas = field(map, "canvas");
		Method screenX = YWMap.class.getDeclaredMethod("screenX", double.class);
		Method screenY = YWMap.class.getDeclaredMethod("screenY", double.class);
		screenX.setAccessible(true);
		screenY.setAccessible(true);
		float x = (Float) screenX.invoke(map, lng);
		float y = (Float) screenY.invoke(map, lat);
		long now = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The UP comes 50 ms after the DOWN at the same pixel, so the map sees a short tap.
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String info(HistoryTrack history) {
		return ((TextView) history.findViewById(R.id.info)).getText().toString();
	}


	/**
	 * Reads a field declared on the owner's own class, not on a superclass, and casts it to the
	 * type the caller assigns it to; a wrong type fails with ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/**
	 * Counts the markers whose private name starts with the prefix; every marker's name field must
	 * hold a String.
	 */
	private static int count(List<?> markers, String prefix) throws Exception {
		int n = 0;
		for (Object marker : markers) {
			if (((String) field(marker, "name")).startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void dayLoadsWithFilterDrawsAndPlaysBack() throws Exception {
		HistoryTrack history = openHistory();
		pickDay(history, R.id.btnDate, 2024, 5, 14);
		SeekBar progress = (SeekBar) history.findViewById(R.id.seekbarProgress);
		// A max of 15 means 16 points indexed 0..15 before the LBS fix is added.
		StandIn.waitFor(() -> progress.getMax() == 15);
		YWMap map = history.map;
		List<?> markers = field(map, "markers");
		// Before playback only two markers are on the map.
		assertEquals(2, markers.size());
		assertTrue(info(history).contains("07:30:00"));

		// The filter adds the LBS fix.
		history.findViewById(R.id.btnMore).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lbs).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// Ticking lbs in the filter dialog adds the 17th point, so max becomes 16 and index i now
		// matches TIMES[i].
		StandIn.waitFor(() -> progress.getMax() == 16);

		((SeekBar) history.findViewById(R.id.seekbarSpeed)).setProgress(100);
		CheckBox play = (CheckBox) history.findViewById(R.id.chkPlay);
		// Clicking chkPlay starts playback; the second click pauses it and the third resumes it.
		play.performClick();
		StandIn.waitFor(() -> progress.getProgress() >= 3);
		play.performClick();
		int paused = progress.getProgress();
		// Sleeping half a second on the test thread and then idling shows that the paused playback
		// no longer moves the bar.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(paused, progress.getProgress());
		String text = info(history);
		assertTrue(text, text.contains(TIMES[paused]));
		play.performClick();
		// Playback unticks chkPlay by itself once it reaches the last point, index 16.
		StandIn.waitFor(() -> !play.isChecked());
		assertEquals(16, progress.getProgress());
		// After the full day there is one segment per step between the 17 points, and four markers
		// whose names start with Midd.
		assertEquals(16, ((List<?>) field(map, "segments")).size());
		assertEquals(4, count(markers, "Midd"));

		// Seeking back redraws the track up to the point.
		progress.setProgress(6);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called by hand,
		// as if the user had let go.
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		// At point 6 the track is cut back to six segments and two Midd markers, and the info
		// shows TIMES[6] = 12:10:00.
		assertEquals(6, ((List<?>) field(map, "segments")).size());
		assertEquals(2, count(markers, "Midd"));
		assertTrue(info(history), info(history).contains("12:10:00") && info(history).contains("45km/h")
				&& info(history).contains("2.88km"));
		// A stop marker tells the stop's start, end and length.
		tapMap(map, 22.5431, 114.0579);
		// 08:40:00 to 12:10:00 is 3 hours 30 minutes.
		assertTrue(info(history), info(history).contains("Stop start:08:40:00\nStop end:12:10:00\nStop time:3 hour 30 min"));
		// The line box starts ticked, as the line shows; unticking hides it.
		history.findViewById(R.id.chkShowLine).performClick();
		assertFalse((Boolean) field(map, "trackVisible"));
	}

	@Test
	public void dayNavigationAndCalendarPickDaysAndEmptyDaysSaySo() throws Exception {
		HistoryTrack history = openHistory();
		Calendar today = Calendar.getInstance();
		// The label format is year/month, with a 1-based month and no padding.
		String thisMonth = today.get(Calendar.YEAR) + "/" + (today.get(Calendar.MONTH) + 1);
		CalendarView calendarView = openCalendar(history, R.id.btnDate);
		KCalendar calendar = (KCalendar) calendarView.findViewById(R.id.calendar);
		TextView label = (TextView) calendarView.findViewById(R.id.dateTextView);
		calendarView.findViewById(R.id.rightButton).performClick();
		// getCalendarMonth is 1-based, so next month is MONTH + 2, except in December (MONTH 11),
		// where it wraps to 1.
		assertEquals(today.get(Calendar.MONTH) == 11 ? 1 : today.get(Calendar.MONTH) + 2, calendar.getCalendarMonth());
		calendarView.findViewById(R.id.goTodayTextView).performClick();
		assertEquals(thisMonth, label.getText().toString());
		// A day of the next month shown on this page turns the page instead of picking it.
		Calendar next = (Calendar) today.clone();
		next.add(Calendar.MONTH, 1);
		int lastDay = today.getActualMaximum(Calendar.DAY_OF_MONTH);
		// lastDay + 1 runs past the month's end into the trailing cells. Even a 31-day month
		// starting on a Saturday gives cell 6 + 32 - 1 = 37, which is inside the 42 cells.
		tapDay(calendar, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, lastDay + 1);
		assertFalse(calendarView.isFinishing());
		assertEquals(next.get(Calendar.MONTH) + 1, calendar.getCalendarMonth());

		// pickDay opens a new calendar and pages back from the month it shows to May 2024. The
		// Date extra is zero-padded, unlike the calendar label.
		assertEquals("2024/05/15", pickDay(history, R.id.btnDate, 2024, 5, 15).getStringExtra("Date"));
		// This is the second toast; the first came from openHistory for today.
		StandIn.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(App.getInstance().getString(R.string.no_points), StandIn.toastText());
		Button date = (Button) history.findViewById(R.id.btnDate);
		assertEquals("2024/05/15", date.getText().toString());

		// btnPrev moves one day back and loads it directly, without the calendar.
		history.findViewById(R.id.btnPrev).performClick();
		assertEquals("2024/05/14", date.getText().toString());
		SeekBar progress = (SeekBar) history.findViewById(R.id.seekbarProgress);
		StandIn.waitFor(() -> progress.getMax() == 15);
		// The progress bar's container is visible once the day has points.
		assertEquals(View.VISIBLE, ((View) progress.getParent()).getVisibility());

		history.findViewById(R.id.btnNext).performClick();
		assertEquals("2024/05/15", date.getText().toString());
		StandIn.waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(App.getInstance().getString(R.string.no_points), StandIn.toastText());
		// Letting go of the bar on a day without points leaves the map as it is.
		progress.setProgress(5);
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		// No markers were drawn for 2024/05/15, and letting go of the bar adds none.
		assertEquals(0, ((List<?>) field(history.map, "markers")).size());
	}

	@Test
	public void shareSendsTheDaysLinkAndClearStopsIt() throws Exception {
		Locale.setDefault(Locale.CHINA);
		HistoryTrack history = openHistory();
		history.findViewById(R.id.btnShare).performClick();
		// Sharing on a day with no points only adds the no_points toast; the count of 2 includes
		// the one from openHistory.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(App.getInstance().getString(R.string.no_points), StandIn.toastText());
		pickDay(history, R.id.btnDate, 2024, 5, 14);
		StandIn.waitFor(() -> ((SeekBar) history.findViewById(R.id.seekbarProgress)).getMax() == 15);
		history.findViewById(R.id.btnShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.one_hour).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		Intent[] chooser = new Intent[1];
		// The one-element array lets the lambda hand out the intent it polled for.
		StandIn.waitFor(() -> (chooser[0] = shadowOf(history).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The link is everything from the first http onward; the text before it is checked on its
		// own.
		String url = text.substring(text.indexOf("http"));
		assertEquals("Track of Car 1 on 2024/05/14: ", text.substring(0, text.indexOf("http")));
		// The shared page is fetched and must describe the whole day.
		assertTrue(page(url), page(url).contains("Track from 2024/05/14 00:00:00 to 2024/05/14 23:59:59: 18 points"));

		history.findViewById(R.id.btnShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.link_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// The clear_ok toast marks the clear as done, after which the page answers not found.
		StandIn.waitFor(() -> App.getInstance().getString(R.string.clear_ok).equals(StandIn.toastText()));
		assertEquals("not found", page(url));
	}

	/** The page at the address, fetched through the stand-in the app's http goes to. */
	private static String page(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A 200 is read from the input stream and any other status from the error stream, so a 404
		// body such as not found is returned rather than thrown.
		InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void reportShowsTheDaysMileageAndStops() throws Exception {
		MainDevice main = Robolectric.buildActivity(MainDevice.class,
				StandIn.logIn(1, "358899051000101", "123456")).setup().get();
		StandIn.waitFor(() -> main.findViewById(R.id.moreButton) != null);
		// Report is reached from MainDevice through More, using the same device 101 login.
		main.findViewById(R.id.moreButton).performClick();
		More more = Robolectric.buildActivity(More.class, shadowOf(main).getNextStartedActivity()).setup().get();
		more.findViewById(R.id.btn_report).performClick();
		Intent intent = shadowOf(more).getNextStartedActivity();
		assertEquals(101, intent.getIntExtra("DeviceID", 0));
		Report report = Robolectric.buildActivity(Report.class, intent).setup().get();
		TextView mileage = (TextView) report.findViewById(R.id.tv_mileage);
		StandIn.waitFor(() -> mileage.getText().length() > 0);
		// Before a day is picked, the report shows today, which has no points.
		assertEquals(App.getInstance().getString(R.string.no_points), mileage.getText().toString());

		pickDay(report, R.id.tv_date, 2024, 5, 14);
		assertEquals("2024/05/14", ((TextView) report.findViewById(R.id.tv_date)).getText().toString());
		// Waits for the text to change from no_points to the mileage line.
		StandIn.waitFor(() -> mileage.getText().toString().startsWith("Mileage"));
		assertEquals("Mileage: 8.2 km", mileage.getText().toString());
		ListView stops = (ListView) report.findViewById(R.id.lv_stops);
		// Five stops on the day; item 1 is the stop that starts at 08:40:00.
		assertEquals(5, stops.getAdapter().getCount());
		assertEquals("2024-05-14 08:40:00  3h 20min", stops.getAdapter().getItem(1));
	}
}
