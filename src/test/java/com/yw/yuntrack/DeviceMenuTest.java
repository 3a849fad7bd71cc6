package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.db.DeviceDao;
import app.utils.PrefsHelper;

import com.yw.model.VehicleInfo;
import com.yw.views.ConfirmDialog;
import com.yw.views.InputDialog;
import com.yw.views.LJListView;
import com.yw.views.LoadingDialog;
import com.yw.views.TimePickerDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest extends StandIn {



	/** Logs in and waits until the device-set format of the model is cached. */
	static void logIn(int mode, String name, String password, String model) throws Exception {
		StandIn.logIn(mode, name, password);
		// Example key suffix: "ModelGT-5016Languageen_US" when the default locale is en_US.
		StandIn.waitFor(() -> PrefsHelper.getInstance().getStringWithSuffix("DeviceSet",
				"Model" + model + "Language" + Locale.getDefault()).length() > 0);
	}

	/** The More screen as MainDevice (or MainUser's long-press) opens it, once it has refreshed the device. */
	static More openMore(int deviceId, String model) throws Exception {
		More more = Robolectric.buildActivity(More.class, new Intent().putExtra("DeviceID", deviceId)).setup().get();
		// More refreshes the device from the service; once the model is written to DeviceDao, that
		// refresh is done.
		StandIn.waitFor(() -> model.equals(new DeviceDao().getDevice(deviceId).getModelName()));
		return more;
	}

	/** Checks that the activity started the given screen and builds it from that intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The activity is built from the captured intent, so its extras reach the new screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for a toast from ToastUtil with this text, then forgets the toasts shown so far. */
	static void awaitToast(int text) throws InterruptedException {
		String want = App.getInstance().getString(text);
		StandIn.waitFor(() -> want.equals(StandIn.toastText()));
		// Resetting keeps a later wait for the same text from matching this toast.
		ShadowToast.reset();
	}


	/** Waits until no request with a loading dialog is running. */
	static void awaitRequests() throws InterruptedException {
		// Requests count as finished once the latest dialog is not a LoadingDialog or has been
		// dismissed.
		StandIn.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
	}

	@SuppressWarnings("unchecked")
	static <T extends Dialog> T latestDialog(Class<T> type) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// On failure, the message names the dialog actually found.
		assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
		return (T) dialog;
	}

	/** The views of a type under root, in layout order. */
	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// A matching view is not searched inside, so a match nested in another match is not
		// returned.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Drags a list down by dy pixels in small steps (scrolling it to the top first) and lets go. */
	static void pullDown(ListView list, float dy) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Moves go in 50 px steps: dy 600 gives 12 moves ending at y 610. When dy is not a
		// multiple of 50, only the final up event reaches the full dy.
		for (int y = 50; y <= dy; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void clickRow(ListView list, int position) {
		// The row view comes from the adapter, and the position is passed as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void moreRefreshesTheDeviceAndOpensItsEntries() throws Exception {
		logIn(1, "358899051000101", "123456", "GT-5016");
		// The name is changed only in the local store, so replacing it with the service's "Car 1"
		// shows that More refreshed the device.
		ContentValues stale = new ContentValues();
		stale.put("DeviceName", "old name");
		new DeviceDao().updateDevice(101, stale);
		More more = openMore(101, "GT-5016");
		StandIn.waitFor(() -> "Car 1".equals(new DeviceDao().getDevice(101).getDeviceName()));
		assertEquals(View.VISIBLE, more.findViewById(R.id.btn_commom_directive).getVisibility());
		// The message entry is hidden for this device.
		assertEquals(View.GONE, more.findViewById(R.id.btn_message).getVisibility());

		int[] buttons = {R.id.btn_more_info, R.id.btn_commom_directive, R.id.btn_instruction, R.id.btn_report};
		Class<?>[] screens = {DeviceInfo.class, Command.class, DeviceInstructions.class, Report.class};
		// Each entry opens its own screen and passes on DeviceID 101.
		for (int i = 0; i < buttons.length; i++) {
			more.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(more).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(101, started.getIntExtra("DeviceID", -1));
		}
	}

	@Test
	public void deviceInfoShowsAndEditsTheDevice() throws Exception {
		logIn(1, "358899051000101", "123456", "GT-5016");
		More more = openMore(101, "GT-5016");
		more.findViewById(R.id.btn_more_info).performClick();
		DeviceInfo info = next(more, DeviceInfo.class);
		assertEquals("358899051000101", text(info, R.id.txt_serial_number));
		assertEquals("GT-5016", text(info, R.id.txt_model_name));
		assertEquals("Li Wei", text(info, R.id.txt_car_user_name));

		// Each pair is an edit button and the text view it updates, matched to values by index.
		int[][] fields = {{R.id.edit_device_name_btn, R.id.txt_device_name}, {R.id.edit_car_number_btn, R.id.txt_car_num},
				{R.id.edit_phone_number_btn, R.id.txt_phone_number}, {R.id.edit_car_user_number_btn, R.id.txt_car_user_name},
				{R.id.edit_cell_number_btn, R.id.txt_cell_number}};
		String[] values = {"Car One", "B-54321", "13800000999", "Wang Fang", "13900000999"};
		for (int i = 0; i < fields.length; i++) {
			info.findViewById(fields[i][0]).performClick();
			InputDialog input = latestDialog(InputDialog.class);
			input.inputView.setText(values[i]);
			input.okButton.performClick();
			int view = fields[i][1];
			String value = values[i];
			// The values are copied into locals so the lambda can capture them.
			StandIn.waitFor(() -> value.equals(text(info, view)));
		}

		// The service kept every field, and so did the stored device.
		JSONObject kept = StandIn.data().getJSONArray("devices").getJSONObject(0);
		String[] keys = {"DeviceName", "CarNum", "PhoneNum", "CarUserName", "CellPhone"};
		VehicleInfo stored = new DeviceDao().getDevice(101);
		String[] local = {stored.getDeviceName(), stored.getCarNum(), stored.getPhoneNum(), stored.getCarUserName(), stored.getCellPhone()};
		for (int i = 0; i < keys.length; i++) {
			// Both the service and the local DeviceDao copy must hold each edited value.
			assertEquals(values[i], kept.getString(keys[i]));
			assertEquals(values[i], local[i]);
		}

		// The refresh button fetches what the service holds now.
		synchronized (StandIn.server) {
			// The change is made on the service only, so just the refresh button can bring it in.
			kept.put("CarNum", "B-00001");
		}
		info.findViewById(R.id.btn_refresh).performClick();
		StandIn.waitFor(() -> "B-00001".equals(text(info, R.id.txt_car_num)));
	}

	@Test
	public void editingADeviceRemovedFromTheAccountShowsItsToast() throws Exception {
		// Mode 2 logs in with an account.
		logIn(2, "fleet", "fleet2024", "GT-300");
		More more = openMore(102, "GT-300");
		awaitRequests();
		synchronized (StandIn.server) {
			JSONArray devices = StandIn.data().getJSONArray("devices");
			for (int i = 0; i < devices.length(); i++) {
				if (devices.getJSONObject(i).getInt("DeviceId") == 102) {
					// With ParentId 0 the device no longer belongs to the account, so the edit is
					// refused with remove_device and the name stays "Van 2".
					devices.getJSONObject(i).put("ParentId", 0);
				}
			}
		}
		more.findViewById(R.id.btn_more_info).performClick();
		DeviceInfo info = next(more, DeviceInfo.class);
		info.findViewById(R.id.edit_device_name_btn).performClick();
		InputDialog input = latestDialog(InputDialog.class);
		input.inputView.setText("Van Two");
		input.okButton.performClick();
		awaitToast(R.string.remove_device);
		assertEquals("Van 2", text(info, R.id.txt_device_name));
	}

	@Test
	public void commandListsTheModelsCommandsAndSendsThem() throws Exception {
		logIn(1, "358899051000101", "123456", "GT-5016");
		More more = openMore(101, "GT-5016");
		more.findViewById(R.id.btn_commom_directive).performClick();
		Command command = next(more, Command.class);
		ListView list = command.findViewById(R.id.lvControl);
		// Model GT-5016 has eight rows; the voice entry is the last, at index 7.
		assertEquals(8, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Locate now", ((TextView) first.findViewById(R.id.tvCommand)).getText().toString());
		assertEquals(R.drawable.dyd_icon, shadowOf(((android.widget.ImageView) first.findViewById(R.id.ivCommand))
				.getDrawable()).getCreatedFromResId());
		View last = list.getAdapter().getView(7, null, list);
		assertEquals(App.getInstance().getString(R.string.audio), ((TextView) last.findViewById(R.id.tvCommand)).getText().toString());
		awaitRequests();

		// A confirm command is sent after confirming.
		clickRow(list, 0);
		latestDialog(ConfirmDialog.class).okButton.performClick();
		awaitToast(R.string.command_send_success);
		awaitRequests();

		// A form: text and spinner rows, prefilled with the last values sent ("30|2").
		clickRow(list, 1);
		Dialog form = ShadowDialog.getLatestDialog();
		EditText seconds = find(form.findViewById(R.id.layout_models), EditText.class).get(0);
		Spinner positioning = find(form.findViewById(R.id.layout_models), Spinner.class).get(0);
		assertEquals("30", seconds.getText().toString());
		// The spinner position is one less than the value sent: the stored 2 shows as position 1,
		// and position 0 goes out as 1.
		assertEquals(1, positioning.getSelectedItemPosition());
		seconds.setText("120");
		positioning.setSelection(0);
		form.findViewById(R.id.ibDialogOk).performClick();
		awaitToast(R.string.command_send_success);
		awaitRequests();

		// A radio row, and after sending, the form opens on the value sent.
		clickRow(list, 4);
		form = ShadowDialog.getLatestDialog();
		RadioGroup mode = find(form.findViewById(R.id.layout_models), RadioGroup.class).get(0);
		// Radio id 2 goes out as MODE:3, and the form reopens with id 2 checked.
		mode.check(2);
		form.findViewById(R.id.ibDialogOk).performClick();
		awaitToast(R.string.command_send_success);
		awaitRequests();
		clickRow(list, 4);
		form = ShadowDialog.getLatestDialog();
		assertEquals(2, find(form.findViewById(R.id.layout_models), RadioGroup.class).get(0).getCheckedRadioButtonId());
		// Cancel sends nothing, so only four new commands are expected.
		form.findViewById(R.id.ibDialogCancel).performClick();

		// Time picker rows.
		clickRow(list, 5);
		form = ShadowDialog.getLatestDialog();
		List<EditText> times = find(form.findViewById(R.id.layout_models), EditText.class);
		int[][] picked = {{8, 30}, {22, 5}};
		for (int i = 0; i < 2; i++) {
			times.get(i).performClick();
			TimePickerDialog picker = latestDialog(TimePickerDialog.class);
			// The wheel item is the hour or minute itself, shown zero-padded: 8 and 30 become
			// "08:30".
			picker.hourWheel.setCurrentItem(picked[i][0]);
			picker.minuteWheel.setCurrentItem(picked[i][1]);
			picker.okButton.performClick();
		}
		assertEquals("08:30", times.get(0).getText().toString());
		assertEquals("22:05", times.get(1).getText().toString());
		form.findViewById(R.id.ibDialogOk).performClick();
		awaitToast(R.string.command_send_success);
		awaitRequests();

		JSONArray sent = StandIn.data().getJSONArray("commands");
		String[] expected = {"CR:", "TIMER:120|1", "MODE:3", "GPSOFF:08:30|22:05"};
		for (int i = 0; i < expected.length; i++) {
			// The four commands sent here are the last four stored, in the order they were sent.
			JSONObject c = sent.getJSONObject(sent.length() - expected.length + i);
			assertEquals(expected[i], c.getString("CommandType") + ":" + c.getString("CommandParam"));
			assertEquals(101, c.getInt("DeviceID"));
		}

		// CommandWeb opens a web command's page.
		clickRow(list, 6);
		CommandWeb web = next(command, CommandWeb.class);
		assertEquals("http://www.help-site.example/acsh2.html",
				shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl());
	}

	@Test
	public void aRefusedCommandShowsItsOwnToast() throws Exception {
		logIn(1, "358899051000101", "123456", "GT-5016");
		More more = openMore(101, "GT-5016");
		more.findViewById(R.id.btn_commom_directive).performClick();
		Command command = next(more, Command.class);
		awaitRequests();
		// The service no longer takes CR for this device's model.
		synchronized (StandIn.server) {
			// Removing the first entry from the model's set (CR) makes the service refuse CR for
			// this device.
			StandIn.data().getJSONArray("deviceSets").getJSONObject(0).getJSONArray("set").remove(0);
		}
		clickRow(command.findViewById(R.id.lvControl), 0);
		latestDialog(ConfirmDialog.class).okButton.performClick();
		awaitToast(R.string.command_send_limit);
	}

	/** Opens device 102's CommandRecord from Command after the service has stored this many more TIMER commands. */
	private CommandRecord openRecords(int timers) throws Exception {
		logIn(2, "fleet", "fleet2024", "GT-300");
		More more = openMore(102, "GT-300");
		synchronized (StandIn.server) {
			JSONArray commands = StandIn.data().getJSONArray("commands");
			// Ids from 100 up add this many TIMER commands for device 102 to the commands already
			// stored.
			for (int id = 100; id < 100 + timers; id++) {
				commands.put(new JSONObject().put("CommandID", id).put("DeviceID", 102).put("CommandType", "TIMER")
						.put("CommandParam", "60|1").put("SendTime", "2024/05/14 10:00:00").put("SendResult", "Sent")
						.put("ResultState", "Answered").put("ResponseTime", "2024/05/14 10:00:09"));
			}
		}
		more.findViewById(R.id.btn_commom_directive).performClick();
		Command command = next(more, Command.class);
		command.findViewById(R.id.btnRecord).performClick();
		return next(command, CommandRecord.class);
	}

	@Test
	public void commandRecordListsTheDevicesSentCommandsWithRefreshAndLoadMore() throws Exception {
		CommandRecord record = openRecords(30);
		LJListView list = record.findViewById(R.id.list);
		// The header and footer rows sit around the 30 newest commands of device 102.
		StandIn.waitFor(() -> list.getAdapter().getCount() == 32);
		// Position 0 is the header, so the newest command is at 1.
		View top = list.getAdapter().getView(1, null, list);
		assertEquals("Upload interval", ((TextView) top.findViewById(R.id.txt_name)).getText().toString());

		// Load more: the footer brings the older page, ending with the oldest command (RESET).
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(31, null, list);
		footer.getChildAt(0).performClick();
		// The older page adds one command, the oldest stored, making 33.
		StandIn.waitFor(() -> list.getAdapter().getCount() == 33);
		View oldest = list.getAdapter().getView(31, null, list);
		assertEquals("Restart device", ((TextView) oldest.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("Waiting", ((TextView) oldest.findViewById(R.id.txt_result)).getText().toString());

		// Pulling down fetches what was sent since.
		synchronized (StandIn.server) {
			StandIn.data().getJSONArray("commands").put(new JSONObject().put("CommandID", 200).put("DeviceID", 102)
					.put("CommandType", "RESET").put("CommandParam", "").put("SendTime", "2024/05/15 10:00:00")
					.put("SendResult", "Sent").put("ResultState", "Waiting").put("ResponseTime", ""));
		}
		awaitRequests();
		pullDown(list, 600);
		// The new RESET goes in at the top, so the count is 34 and position 1 is "Restart device".
		StandIn.waitFor(() -> list.getAdapter().getCount() == 34);
		top = list.getAdapter().getView(1, null, list);
		assertEquals("Restart device", ((TextView) top.findViewById(R.id.txt_name)).getText().toString());

		// The refresh button reloads from the first page.
		record.findViewById(R.id.btn_refresh).performClick();
		// Refresh clears the list at once, leaving only the header and footer.
		assertEquals(2, list.getCount());
		StandIn.waitFor(() -> list.getAdapter().getCount() == 32);
	}

	@Test
	public void deviceInstructionsLoadsTheManualForTheModel() throws Exception {
		logIn(1, "358899051000101", "123456", "GT-5016");
		More more = openMore(101, "GT-5016");
		more.findViewById(R.id.btn_instruction).performClick();
		DeviceInstructions manual = next(more, DeviceInstructions.class);
		WebView web = manual.findViewById(R.id.webView1);
		StandIn.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The manual URL carries the model and the default locale.
		assertEquals("http://www.help-site.example/instructions.html?modelType=GT-5016&language=" + Locale.getDefault(),
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aPasswordFieldOfACommandFormIsMasked() throws Exception {
		synchronized (StandIn.server) {
			// The added set entry is listed at index 7, ahead of the voice entry, which stays
			// last.
			StandIn.data().getJSONArray("deviceSets").getJSONObject(0).getJSONArray("set").put(new JSONObject()
					.put("name", "Device password").put("pic", "sf_icon").put("type", 2).put("command", "PWD")
					.put("request", 0).put("config", "p1-0-New password-90-0-3-6-6"));
		}
		logIn(1, "358899051000101", "123456", "GT-5016");
		More more = openMore(101, "GT-5016");
		more.findViewById(R.id.btn_commom_directive).performClick();
		Command command = next(more, Command.class);
		clickRow(command.findViewById(R.id.lvControl), 7);
		EditText password = find(ShadowDialog.getLatestDialog().findViewById(R.id.layout_models), EditText.class).get(0);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void commandRecordLoadsOlderPagesAfterAPullDownWithoutRepeats() throws Exception {
		// With 31 TIMERs, the first page shows the 30 newest and leaves one TIMER plus the oldest
		// command for later.
		LJListView list = openRecords(31).findViewById(R.id.list);
		StandIn.waitFor(() -> list.getAdapter().getCount() == 32);
		awaitRequests();

		// Two commands sent since come in at the top; the older page then brings only the rest.
		synchronized (StandIn.server) {
			for (int id = 200; id < 202; id++) {
				StandIn.data().getJSONArray("commands").put(new JSONObject().put("CommandID", id).put("DeviceID", 102)
						.put("CommandType", "RESET").put("CommandParam", "").put("SendTime", "2024/05/15 10:00:00")
						.put("SendResult", "Sent").put("ResultState", "Waiting").put("ResponseTime", ""));
			}
		}
		// Pulling down adds the two newer commands at the top: 32 + 2 = 34.
		pullDown(list, 600);
		StandIn.waitFor(() -> list.getAdapter().getCount() == 34);
		awaitRequests();
		((ViewGroup) list.getAdapter().getView(33, null, list)).getChildAt(0).performClick();
		StandIn.waitFor(() -> list.getAdapter().getCount() > 34);
		// The older page adds only the two rows not shown yet (one TIMER and the oldest), so 36,
		// not rows pushed back by the new ones.
		assertEquals(36, list.getAdapter().getCount());
		View oldest = list.getAdapter().getView(34, null, list);
		assertEquals("Restart device", ((TextView) oldest.findViewById(R.id.txt_name)).getText().toString());
	}
}
