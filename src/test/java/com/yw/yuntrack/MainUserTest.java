/*
 * Robolectric tests that log in to the account with StandIn.logIn(2, "fleet", "fleet2024") and
 * drive the MainUser screen. They cover the drawer tree of users and devices, ticking devices into
 * the "SelectDevices" preference, the map's markers, labels and buttons, the SearchDevice round
 * trip through startActivityForResult, and logout after a refused login. The helpers read rows
 * from the drawer adapter and labels from the map fragment's view tree. tick() clicks a row, then
 * polls with StandIn.waitFor until that device's label shows on the map. State shared across steps
 * lives in the PrefsHelper singleton, App's user list and the JSON returned by StandIn.data(),
 * which tests edit only while holding the StandIn.server lock.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DeviceDao;
import app.db.UserDao;
import app.utils.PrefsHelper;

import com.yw.model.StatusHolder;
import com.yw.model.UserProfile;
import com.yw.model.VehicleInfo;
import com.yw.views.TipDialog;
import com.yw.yuntrack.service.MService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainUserTest extends StandIn {
	/**
	 * Application context, used to reach the LocationManager and to send the unread-message
	 * broadcast.
	 */
	private final Context app = RuntimeEnvironment.getApplication();



	/** Logs in with the account (location allowed) and opens the MainUser that Loading starts. */
	private MainUser open() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// logIn returns the intent for the next screen; the assertion makes sure account mode 2
		// leads to MainUser before it is built.
		Intent intent = StandIn.logIn(2, "fleet", "fleet2024");
		assertEquals(MainUser.class.getName(), intent.getComponent().getClassName());
		MainUser main = Robolectric.buildActivity(MainUser.class, intent).setup().get();
		// Runs main-thread work that setup() left queued, so the drawer and map are filled before
		// the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static ListView drawer(Activity main) {
		return main.findViewById(R.id.listView1);
	}

	/** The drawer's rows as the adapter shows them. */
	private static List<String> rows(Activity main) {
		ListView list = drawer(main);
		List<String> names = new ArrayList<>();
		// getView is called with a null convertView, so each row is built fresh from the adapter's
		// current data rather than from a recycled view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		return names;
	}

	/** Whether the drawer row shows its tick. */
	private static boolean ticked(Activity main, String name) {
		ListView list = drawer(main);
		ImageView check = list.getAdapter().getView(rows(main).indexOf(name), null, list).findViewById(R.id.image);
		int res = shadowOf(check.getDrawable()).getCreatedFromResId();
		// Either check drawable counts as a tick; any other drawable means unticked.
		return res == R.drawable.dr_check || res == R.drawable.car_check;
	}

	private static void clickRow(Activity main, String name) {
		// The view argument is null and the id is 0, so this depends on the click listener using
		// only the position.
		drawer(main).performItemClick(null, rows(main).indexOf(name), 0);
	}

	/** The map's own view (support-v4's Fragment.getView() wraps it). */
	private static ViewGroup mapRoot(MainUser main) {
		return (ViewGroup) ((ViewGroup) main.mapView.getView()).getChildAt(0);
	}

	/** The name labels under the markers on the map. */
	private static List<TextView> labels(MainUser main) {
		List<TextView> found = new ArrayList<>();
		ViewGroup root = mapRoot(main);
		for (int i = 0; i < root.getChildCount(); i++) {
			// Children without the marker-text id give null and are skipped, so only marker labels
			// are collected.
			TextView label = root.getChildAt(i).findViewById(R.id.tv_custom_marker_text);
			if (label != null) {
				found.add(label);
			}
		}
		return found;
	}

	private static List<String> labelTexts(MainUser main) {
		List<String> texts = new ArrayList<>();
		for (TextView label : labels(main)) {
			texts.add(label.getText().toString());
		}
		return texts;
	}

	/** Taps the map where the marker with this label is (the label hangs 10dp under its marker). */
	private static void tapMarker(MainUser main, String name) {
		View label = null;
		for (TextView text : labels(main)) {
			if (text.getText().toString().equals(name)) {
				// The label's parent is the marker view, which is placed on the map by its
				// translation. If two labels share a name, the last one wins.
				label = (View) text.getParent();
			}
		}
		// x is the horizontal centre of the marker view. y is 10dp above its top: at density 2
		// that is translationY minus 20 px, which lands on the marker drawn above the label.
		float x = label.getTranslationX() + label.getMeasuredWidth() / 2f;
		float y = label.getTranslationY() - 10 * main.getResources().getDisplayMetrics().density;
		// Child 0 of the map root receives the touches; the label views sit after it.
		View canvas = mapRoot(main).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A DOWN and an UP 50 ms apart at the same point make a tap rather than a drag or long
		// press.
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}


	private static String started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static String selection() {
		// The selection is a comma-separated string of device ids, such as "101,104", stored under
		// key id 10.
		return PrefsHelper.getInstance().getStringById("SelectDevices", 10);
	}

	/** Ticks the devices in the drawer and waits for their positions on the map. */
	private static void tick(MainUser main, String... names) throws InterruptedException {
		for (String name : names) {
			clickRow(main, name);
			// The label appears only once the position reply for that device has been drawn, so
			// each tick is complete before the next click.
			StandIn.waitFor(() -> labelTexts(main).contains(name));
		}
	}

	@Test
	public void drawerListsTheTreeExpandsAUserAndTicksDevices() throws Exception {
		MainUser main = open();
		assertEquals(View.VISIBLE, main.findViewById(R.id.leftDrawerPanel).getVisibility());
		// Long names are cut with an ellipsis. The account row and its sub-user come first, then
		// the account's own devices in name order.
		assertEquals(List.of("Fleet Co\u2026", "Branch Off\u2026", "Car 1", "Truck 3", "Van 2"), rows(main));

		// Clicking a user row expands it; its devices load asynchronously, hence the wait.
		clickRow(main, "Branch Off\u2026");
		StandIn.waitFor(() -> rows(main).contains("Bike 4"));
		// Bike 4 is inserted straight under the expanded Branch row, before the account's own
		// devices.
		assertEquals(List.of("Fleet Co\u2026", "Branch Off\u2026", "Bike 4", "Car 1", "Truck 3", "Van 2"), rows(main));
		ListView list = drawer(main);
		// A padding of 100 on the icon indents the child device under its user.
		assertEquals(100, list.getAdapter().getView(2, null, list).findViewById(R.id.imageView1).getPaddingLeft());
		// Expanding the user saves its devices to DeviceDao, with the cell phone and without a car
		// user name.
		assertEquals("13900000104", new DeviceDao().getDevice(104).getCellPhone());
		assertNull(new DeviceDao().getDevice(104).getCarUserName());
		// User rows carry no tick while none of their devices is ticked.
		assertFalse(ticked(main, "Fleet Co\u2026") || ticked(main, "Branch Off\u2026"));

		tick(main, "Car 1", "Bike 4");
		// Ids are stored in the order they were ticked: Car 1 (101), then Bike 4 (104).
		assertEquals("101,104", selection());
		// Ticking a device also ticks every user above it, here both the account row and the
		// Branch row.
		for (String name : List.of("Fleet Co\u2026", "Branch Off\u2026", "Bike 4", "Car 1")) {
			assertTrue(name, ticked(main, name));
		}
		assertFalse(ticked(main, "Van 2"));
		// The most recently ticked device becomes SelectDeviceID.
		assertEquals(104, PrefsHelper.getInstance().getInt("SelectDeviceID"));
		// With a selection present, the remove-devices text turns blue.
		assertEquals(main.getResources().getColor(R.color.blue),
				((TextView) main.findViewById(R.id.tv_remove_devices)).getCurrentTextColor());

		// With 50 ids already stored, ticking Van 2 is refused with a toast, and its entry in the
		// user list stays unselected.
		PrefsHelper.getInstance().putStringById("SelectDevices", 10, "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,"
				+ "21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50");
		clickRow(main, "Van 2");
		assertEquals(main.getString(R.string.device_list_limited), StandIn.toastText());
		// App.getUserList is indexed the same way as the drawer rows.
		assertFalse(App.getUserList().get(rows(main).indexOf("Van 2")).selected);
	}

	@Test
	public void tickedDevicesRefreshEvery15SecondsAndATapShowsTheInfoWindow() throws Exception {
		MainUser main = open();
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		tick(main, "Car 1", "Van 2");

		// Clearing the overlays empties the labels, so any label seen afterwards must come from
		// the 15-second refresh.
		main.mapView.clearOverlays();
		assertTrue(labels(main).isEmpty());
		// idleFor advances the main looper's clock by 15 s, which lets the periodic refresh run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		StandIn.waitFor(() -> labelTexts(main).containsAll(List.of("Car 1", "Van 2")));

		// Tapping Car 1's marker makes 101 the selected device and fills the info window, whose
		// address arrives asynchronously.
		tapMarker(main, "Car 1");
		assertEquals(101, PrefsHelper.getInstance().getInt("SelectDeviceID"));
		TextView info = main.findViewById(R.id.textView3);
		StandIn.waitFor(() -> info.getText().toString().contains("Home Street"));
		assertTrue(info.getText().toString().startsWith("Car 1\n"));
		assertTrue(info.getText().toString().contains(main.getString(R.string.stopping) + "(5h 40min)"));
		assertTrue(info.isShown());

		// The three bottom buttons open HistoryTrack, MainDevice and More in turn.
		main.findViewById(R.id.button2).performClick();
		assertEquals(HistoryTrack.class.getName(), started(main));
		main.findViewById(R.id.button1).performClick();
		assertEquals(MainDevice.class.getName(), started(main));
		main.findViewById(R.id.button3).performClick();
		assertEquals(More.class.getName(), started(main));
	}

	@Test
	public void mapButtonsFollowZoomNavigateLocateAndOpenTheOtherScreens() throws Exception {
		MainUser main = open();
		tick(main, "Van 2", "Car 1");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.55);
		here.setLongitude(114.05);
		// simulateLocation delivers a GPS fix of 22.55, 114.05 to the shadow LocationManager. The
		// distance label then shows the distance text.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) main.findViewById(R.id.distance)).getText().toString().startsWith(main.getString(R.string.distance)));

		// A long click on follow centres the map on the user's own fix, latitude 22.55.
		main.findViewById(R.id.followUser).performLongClick();
		assertEquals(22.55, main.mapView.getCenterLat(), 1e-9);
		main.findViewById(R.id.followUser).performClick();
		main.findViewById(R.id.viewAll).performClick();
		// View-all frames both ticked devices, so the centre longitude falls between them, inside
		// 113.95 to 114.05.
		assertTrue(main.mapView.getCenterLng() > 113.95 && main.mapView.getCenterLng() < 114.05);
		float zoom = main.mapView.getZoomLevel();
		main.findViewById(R.id.zoomInMap).performClick();
		// Zooming in raises the zoom level by exactly 1.
		assertEquals(zoom + 1, main.mapView.getZoomLevel(), 1e-6);
		main.findViewById(R.id.cb_trafficLayer).performClick();
		// The traffic flag is private, so it is read through reflection after the checkbox click.
		Field traffic = main.mapView.getClass().getDeclaredField("trafficVisible");
		traffic.setAccessible(true);
		assertTrue(traffic.getBoolean(main.mapView));

		main.findViewById(R.id.navigation).performClick();
		// Navigation starts a geo: intent at the selected device's position. The selected device
		// is Car 1, since it was ticked last.
		assertEquals("geo:22.536,114.044", shadowOf(main).getNextStartedActivity().getData().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.reposition_btn).getVisibility());
		// The reposition command is sent over the network, so the test waits for the success
		// toast.
		main.findViewById(R.id.reposition_btn).performClick();
		StandIn.waitFor(() -> main.getString(R.string.command_sending_succeed).equals(StandIn.toastText()));

		// The long-click listener is called directly. Van 2's row opens More with its device id,
		// 102.
		drawer(main).getOnItemLongClickListener().onItemLongClick(drawer(main), null, rows(main).indexOf("Van 2"), 0);
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals(More.class.getName(), more.getComponent().getClassName());
		assertEquals(102, more.getIntExtra("DeviceID", -1));

		// Removing devices empties the stored selection and takes every marker label off the map.
		main.findViewById(R.id.tv_remove_devices).performClick();
		assertEquals("", selection());
		assertTrue(labels(main).isEmpty());

		main.findViewById(R.id.userAvatar).performClick();
		assertEquals(UserInfo.class.getName(), started(main));
		// Stores 3 unread messages for id 10; the broadcast makes MainUser show that count on
		// tv_msgs.
		PrefsHelper.getInstance().putIntForLoginMode("UnReadMsg", 10, 3);
		app.sendBroadcast(new Intent("YunTrack.BrodcastForUnreadMsg"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", ((TextView) main.findViewById(R.id.tv_msgs)).getText().toString());
		// Opening MsgCenter through the indicator resets the stored unread count to 0.
		main.findViewById(R.id.indicator).performClick();
		assertEquals(MsgCenter.class.getName(), started(main));
		assertEquals(0, PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg", 10));
		main.findViewById(R.id.settingButton).performClick();
		assertEquals(Setting.class.getName(), started(main));
	}

	@Test
	public void searchDeviceTicksAFoundDeviceAndHandsTheChangeBack() throws Exception {
		MainUser main = open();
		main.findViewById(R.id.selectButton).performClick();
		// The request is kept so its result can be handed back to MainUser later with
		// receiveResult.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SearchDevice.class.getName(), request.intent.getComponent().getClassName());
		// Robolectric records the start but does not launch it, so SearchDevice is built from the
		// request intent.
		SearchDevice search = Robolectric.buildActivity(SearchDevice.class, request.intent).setup().get();

		((EditText) search.findViewById(R.id.AA_EditText_Box)).setText("bike");
		search.findViewById(R.id.AA_Button_Search).performClick();
		ListView list = search.findViewById(R.id.AA_ListView);
		StandIn.waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.SDI_TextView_1)).getText().toString().startsWith("Bike 4("));
		// The search also stored device 104, at level 2.
		assertEquals(2, new DeviceDao().getDevice(104).getLevel());

		// Tapping the name opens a TipDialog. Confirm opens HistoryTrack and cancel opens
		// MainDevice, each for device 104.
		row.findViewById(R.id.SDI_TextView_1).performClick();
		TipDialog dialog = (TipDialog) ShadowDialog.getLatestDialog();
		dialog.confirmButton.performClick();
		Intent track = shadowOf(search).getNextStartedActivity();
		assertEquals(HistoryTrack.class.getName(), track.getComponent().getClassName());
		assertEquals(104, track.getIntExtra("DeviceID", -1));
		row.findViewById(R.id.SDI_TextView_1).performClick();
		((TipDialog) ShadowDialog.getLatestDialog()).cancelButton.performClick();
		Intent map = shadowOf(search).getNextStartedActivity();
		assertEquals(MainDevice.class.getName(), map.getComponent().getClassName());
		assertEquals(104, map.getIntExtra("DeviceID", -1));

		((CheckBox) row.findViewById(R.id.SDI_CheckBox)).performClick();
		// Ticking the checkbox writes 104 into the stored selection at once.
		assertEquals("104", selection());
		// The right button finishes with RESULT_OK and ChangeID 1.
		search.findViewById(R.id.AA_Button_Right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals(1, shadowOf(search).getResultIntent().getIntExtra("ChangeID", 0));

		// Handing the result back makes MainUser reload, and Bike 4's label then appears on the
		// map.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		StandIn.waitFor(() -> labelTexts(main).contains("Bike 4"));

		// Unticking and ticking the selected device again hands back no change.
		SearchDevice again = search(main, "bike", 1);
		ListView found = again.findViewById(R.id.AA_ListView);
		CheckBox box = found.getAdapter().getView(0, null, found).findViewById(R.id.SDI_CheckBox);
		box.performClick();
		box.performClick();
		again.findViewById(R.id.AA_Button_Right).performClick();
		// After an untick and a re-tick the selection is back where it was, so no result intent is
		// set.
		assertNull(shadowOf(again).getResultIntent());
	}

	@Test
	public void searchDeviceBackRestoresTheSelection() throws Exception {
		// Van 2 is the only match for "van".
		SearchDevice search = search(open(), "van", 1);
		ListView list = search.findViewById(R.id.AA_ListView);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.SDI_CheckBox)).performClick();
		assertEquals("102", selection());
		// The left button puts the selection back as it was before the search ("" here), finishes,
		// and sets no result.
		search.findViewById(R.id.AA_Button_Left).performClick();
		assertEquals("", selection());
		assertTrue(search.isFinishing());
		assertNull(shadowOf(search).getResultIntent());
	}

	@Test
	public void searchDeviceUntickingKeepsTheOtherIdsWhole() throws Exception {
		MainUser main = open();
		// A copy of the first device with id 10 is appended under the server lock, so a search on
		// the serial prefix finds five devices.
		synchronized (StandIn.server) {
			JSONArray devices = StandIn.data().getJSONArray("devices");
			devices.put(new JSONObject(devices.getJSONObject(0).toString()).put("DeviceId", 10)
					.put("DeviceName", "Cart 10").put("SerialNumber", "358899051000010"));
		}
		ListView list = search(main, "35889905100", 5).findViewById(R.id.AA_ListView);
		List<CheckBox> boxes = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			boxes.add(list.getAdapter().getView(i, null, list).findViewById(R.id.SDI_CheckBox));
			boxes.get(i).performClick();
		}
		// Ticking the first three rows gives "10,101,102".
		assertEquals("10,101,102", selection());
		// Unticking 10 removes only the id 10, not the "10" inside "101" or "102", leaving
		// "101,102".
		boxes.get(0).performClick();
		assertEquals("101,102", selection());
	}

	/** Opens SearchDevice from the select button and waits for the devices the key finds. */
	private static SearchDevice search(MainUser main, String key, int found) throws InterruptedException {
		// The started intent is taken from the main screen's record and built into a SearchDevice.
		main.findViewById(R.id.selectButton).performClick();
		SearchDevice search = Robolectric.buildActivity(SearchDevice.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		((EditText) search.findViewById(R.id.AA_EditText_Box)).setText(key);
		search.findViewById(R.id.AA_Button_Search).performClick();
		ListView list = search.findViewById(R.id.AA_ListView);
		// found is the exact match count to wait for; a different count keeps the wait going.
		StandIn.waitFor(() -> list.getAdapter().getCount() == found);
		return search;
	}

	@Test
	public void refusedAppLoginLogsOut() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = StandIn.logIn(2, "fleet", "fleet2024");
		// A stored selection of 101 is set before the screen starts, so the test can check it is
		// emptied on logout.
		PrefsHelper.getInstance().putStringById("SelectDevices", 10, "101");
		PrefsHelper.getInstance().putString("ServerPath", "");
		MainUser main = Robolectric.buildActivity(MainUser.class, intent).setup().get();
		// peekNextStartedActivity does not consume the intent, so the wait can repeat until
		// Loading has been started.
		StandIn.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
				&& Loading.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));

		// Loading is started as a new task, and MainUser finishes.
		assertTrue((shadowOf(main).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Logout clears auto-login, the remembered password and the selection, and stops MService.
		assertFalse(PrefsHelper.getInstance().getBoolean("LoginAuto"));
		assertFalse(PrefsHelper.getInstance().getBoolean("UserRemPwd"));
		assertEquals("", selection());
		assertTrue(main.isFinishing());
		assertEquals(MService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void selectionChangesMeetRepliesStillOnTheirWay() throws Exception {
		MainUser main = open();
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		// View point before either ticked device has reached the map does nothing.
		clickRow(main, "Car 1");
		clickRow(main, "Van 2");
		// Pressing view point here must not fail, since no ticked device has reached the map yet.
		main.findViewById(R.id.viewPoint).performClick();
		StandIn.waitFor(() -> labelTexts(main).containsAll(List.of("Car 1", "Van 2")));

		// Clearing the selection before an address arrives drops that address.
		main.findViewById(R.id.tv_remove_devices).performClick();
		// Waits 500 ms of real time so a late address reply can arrive; the selection must stay
		// empty.
		long until = System.currentTimeMillis() + 500;
		StandIn.waitFor(() -> System.currentTimeMillis() > until);
		assertEquals("", selection());

		// Device 1 has left the account; the reply that names it leaves 101 and 102 whole.
		PrefsHelper.getInstance().putStringById("SelectDevices", 10, "1,101,102");
		// Expanding the Branch row brings a reply that leaves out device 1. Only 1 is dropped,
		// keeping "101,102" whole.
		clickRow(main, "Branch Off\u2026");
		StandIn.waitFor(() -> rows(main).contains("Bike 4"));
		assertEquals("101,102", selection());
	}

	@Test
	public void rowsStoredWithoutIsSelectedListUnticked() throws Exception {
		// Only the login's stored data is needed here; no screen is built.
		StandIn.logIn(2, "fleet", "fleet2024");
		// The account's own row as GetUserInfo stores it, and a device saved without its tick.
		UserProfile fleet = new UserDao().getUser(10);
		// A null isSelected is stored on the account row, the way GetUserInfo saves it.
		fleet.setIsSelected(null);
		new UserDao().insertUser(fleet);
		VehicleInfo truck = new VehicleInfo();
		truck.setDeviceId(109);
		truck.setDeviceName("Truck 9");
		truck.setParentId("10");
		new DeviceDao().saveDevice(truck);
		// Clearing forces getUserList to rebuild the tree from the database.
		App.clearUserList();
		List<StatusHolder> tree = App.getUserList();
		// Row 0 is the account row; a null isSelected is read as unticked.
		assertFalse(tree.get(0).selected);
		assertFalse(tree.stream().filter(h -> h.vehicle != null && h.vehicle.getDeviceId() == 109).findFirst().get().selected);
	}
}
