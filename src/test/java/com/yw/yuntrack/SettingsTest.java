package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.utils.AppConfig;
import app.utils.PrefsHelper;

import com.yw.views.BottomMessageDialog;
import com.yw.views.ConfirmDialog;
import com.yw.views.InputDialog;
import com.yw.yuntrack.service.MService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandIn {
	/**
	 * Shadow of the application, kept to read which services were started or stopped and to clear
	 * that record between steps.
	 */
	private final ShadowContextWrapper app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Holds the Setting screen's controller so a test can pause and resume it and see it take up a
	 * changed style.
	 */
	private ActivityController<Setting> settingController;



	/** Builds the screen from the intent the previous screen started. */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Takes the next intent that from has started and not yet been read, fails unless it
		// targets type, then builds and fully sets up that screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in as device 101 and opens Setting from MainDevice's settings button. */
	private Setting setting() throws Exception {
		Intent main = StandIn.logIn(1, "358899051000101", "123456");
		MainDevice device = Robolectric.buildActivity(MainDevice.class, main).setup().get();
		device.findViewById(R.id.settingButton).performClick();
		Intent intent = shadowOf(device).getNextStartedActivity();
		assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
		settingController = Robolectric.buildActivity(Setting.class, intent).setup();
		return settingController.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}


	private static String string(int id) {
		return App.getInstance().getString(id);
	}

	private static int backgroundRes(Activity a, int id) {
		// Gives the resource id the view's background drawable was made from, so styles are
		// compared as drawable ids rather than pixels.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Asks the stand-in directly, as a second client would, what it now holds. */
	private static JSONObject ask(String method, String... pairs) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverPath + "/" + method).openConnection();
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		// pairs alternate name and value and only values are URL-encoded, so ("a", "1", "b", "x
		// y") gives a=1&b=x+y; an odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The whole reply is read as UTF-8 and must be a single JSON object.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void userInfoShowsTheAccountAndSavesEachEdit() throws Exception {
		MainUser main = Robolectric.buildActivity(MainUser.class, StandIn.logIn(2, "fleet", "fleet2024")).setup().get();
		main.findViewById(R.id.userAvatar).performClick();
		UserInfo info = open(main, UserInfo.class);
		ImageView avatar = (ImageView) info.findViewById(R.id.userImage);
		// The avatar becomes a BitmapDrawable only once the head image has loaded.
		StandIn.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		assertEquals("Fleet Co", text(info, R.id.userNameValue));
		assertEquals("ann@fleet.example", text(info, R.id.emailValue));

		// rows holds the views clicked to open each edit dialog and values the text views that
		// must then show the typed text; the three arrays line up by index.
		int[] rows = { R.id.userNameValue, 2131165381, 2131165392, 2131165383, 2131165374 };
		int[] values = { R.id.userNameValue, R.id.firstNameValue, R.id.cellPhoneValue, R.id.emailValue, R.id.addressValue };
		String[] typed = { "Fleet Ltd", "Bo Li", "13800000099", "bo@fleet.example", "2 Harbour Road" };
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			// Each click opens an InputDialog, taken here as the latest dialog shown.
			InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
			dialog.inputView.setText(typed[i]);
			dialog.okButton.performClick();
			int field = values[i];
			String want = typed[i];
			StandIn.waitFor(() -> text(info, field).equals(want));
		}
		JSONObject stored = ask("GetUserInfo", "loginName", "fleet", "password", "fleet2024", "loginType", "2");
		assertEquals("Fleet Ltd", stored.getString("UserName"));
		assertEquals("Bo Li", stored.getString("FirstName"));
		assertEquals("13800000099", stored.getString("CellPhone"));
		assertEquals("bo@fleet.example", stored.getString("PrimaryEmail"));
		assertEquals("2 Harbour Road", stored.getString("Address1"));
	}

	@Test
	public void alarmSettingSendsTheSwitchesAndStopsOrStartsTheService() throws Exception {
		Setting setting = setting();
		setting.findViewById(R.id.SA_Button_Alarm).performClick();
		AlarmSetting alarms = open(setting, AlarmSetting.class);
		CheckBox notify = (CheckBox) alarms.findViewById(R.id.check_9);
		CheckBox expired = (CheckBox) alarms.findViewById(R.id.check_8);
		// Starting state is check_9 on and check_8 off; both are then flipped before saving.
		assertTrue(notify.isChecked());
		assertFalse(expired.isChecked());
		notify.performClick();
		expired.performClick();
		alarms.findViewById(R.id.save).performClick();
		StandIn.waitFor(alarms::isFinishing);
		assertEquals(MService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertFalse(PrefsHelper.getInstance().getBoolean("IsNoti"));
		JSONObject device = ask("GetDeviceInfo", "loginName", "358899051000101", "password", "123456", "loginType", "1", "deviceId", "0");
		assertEquals("0", device.getString("IsOpen"));
		assertEquals("1", device.getString("IsExpired"));

		// Back saves too; switching notifications on again starts the service.
		app.clearStartedServices();
		setting.findViewById(R.id.SA_Button_Alarm).performClick();
		AlarmSetting again = open(setting, AlarmSetting.class);
		CheckBox notifyAgain = (CheckBox) again.findViewById(R.id.check_9);
		// The earlier save persisted, so check_9 now opens unchecked.
		assertFalse(notifyAgain.isChecked());
		notifyAgain.performClick();
		again.findViewById(R.id.back).performClick();
		// Back saves as well; IsNoti turning true marks the save as done, after which MService
		// must have been started.
		StandIn.waitFor(() -> PrefsHelper.getInstance().getBoolean("IsNoti"));
		assertEquals(MService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		// A change to another switch alone is sent as well.
		setting.findViewById(R.id.SA_Button_Alarm).performClick();
		AlarmSetting third = open(setting, AlarmSetting.class);
		third.findViewById(R.id.check_1).performClick();
		third.findViewById(R.id.save).performClick();
		// Only check_1 changed; the screen must still finish after saving, or waitFor times out
		// after ten seconds.
		StandIn.waitFor(third::isFinishing);
	}

	@Test
	public void changePwdChecksTheFieldsAndStoresTheNewPassword() throws Exception {
		Setting setting = setting();
		setting.findViewById(R.id.SA_Button_Theme).performClick();
		ChangePwd change = open(setting, ChangePwd.class);
		// Each row fills the old, new and confirm fields in turn and row i must raise toast i; for
		// example row 1 holds only the old password and yields newPasswordEmpty, and row 3
		// confirms abc124 against abc123 and yields confirmPasswordFailure.
		String[][] typed = { { "", "", "" }, { "123456", "", "" }, { "123456", "abc123", "" }, { "123456", "abc123", "abc124" } };
		int[] toasts = { R.string.oldPasswordEmpty, R.string.newPasswordEmpty, R.string.confirmPasswordEmpty,
				R.string.confirmPasswordFailure };
		for (int i = 0; i < toasts.length; i++) {
			((EditText) change.findViewById(R.id.oldPasswordInput)).setText(typed[i][0]);
			((EditText) change.findViewById(R.id.newPasswordInput)).setText(typed[i][1]);
			((EditText) change.findViewById(R.id.confirmPasswordInput)).setText(typed[i][2]);
			// btnDelete is the button that submits this form.
			change.findViewById(R.id.btnDelete).performClick();
			assertEquals(string(toasts[i]), StandIn.toastText());
		}
		// The fields still hold the last row's values; services are cleared first so the check
		// below sees the one this save starts.
		app.clearStartedServices();
		((EditText) change.findViewById(R.id.confirmPasswordInput)).setText("abc123");
		change.findViewById(R.id.btnDelete).performClick();
		StandIn.waitFor(change::isFinishing);
		assertEquals(string(R.string.modifyPwdSuc), StandIn.toastText());
		assertEquals("abc123", PrefsHelper.getInstance().getString("LoginPwd"));
		assertEquals(MService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(MainDevice.class.getName(),
				StandIn.logIn(1, "358899051000101", "abc123").getComponent().getClassName());
	}

	@Test
	public void styleSwitchPicksOneStyleAndTheScreensTakeIt() throws Exception {
		Setting setting = setting();
		// Setting starts with the default style's top background.
		assertEquals(R.drawable.bg_top, backgroundRes(setting, R.id.AA_LinearLayout_Top));
		setting.findViewById(R.id.SA_Button_Style).performClick();
		StyleSwitch styles = open(setting, StyleSwitch.class);
		CheckBox first = (CheckBox) styles.findViewById(R.id.manual);
		CheckBox third = (CheckBox) styles.findViewById(R.id.auto);
		assertTrue(first.isChecked());
		// Choosing auto unchecks manual, so just one style box stays checked, and stores StyleType
		// 2; StyleSwitch's own header changes at once.
		third.performClick();
		assertTrue(third.isChecked());
		assertFalse(first.isChecked());
		assertEquals(2, PrefsHelper.getInstance().getInt("StyleType"));
		assertEquals(R.drawable.bg_top_b, backgroundRes(styles, R.id.allText));

		// Setting was built before the change, so it is paused and resumed to apply the stored
		// style.
		settingController.pause().resume();
		assertEquals(R.drawable.bg_top_b, backgroundRes(setting, R.id.AA_LinearLayout_Top));
		// In this style the bottom bar is plain white.
		assertEquals(setting.getResources().getColor(R.color.white),
				((ColorDrawable) setting.findViewById(R.id.AA_LinearLayout_Bottom).getBackground()).getColor());
		setting.findViewById(R.id.SA_Button_Theme).performClick();
		// A screen opened after the change starts in the new style as well.
		assertEquals(R.drawable.bg_top_b, backgroundRes(open(setting, ChangePwd.class), R.id.titleLayout));
	}

	@Test
	public void settingOffersTheUpdateShowsHelpAndLogsOut() throws Exception {
		Setting setting = setting();
		StandIn.waitFor(() -> setting.findViewById(R.id.SA_View_NewVersion).getVisibility() == View.VISIBLE);
		setting.findViewById(R.id.SA_Button_Version).performClick();
		((ConfirmDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
		// Confirming the update dialog starts an ACTION_VIEW intent for the download page.
		Intent update = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://www.help-site.example/download.html", update.getDataString());

		setting.findViewById(R.id.SA_Button_About).performClick();
		// About opens AppInstructions, whose WebView must have loaded the help page.
		AppInstructions help = open(setting, AppInstructions.class);
		assertEquals("http://www.help-site.example/acsh2.html",
				shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

		// Confirming exit clears LoginAuto, stops MService, starts Loading in a new task and
		// finishes Setting.
		setting.findViewById(R.id.SA_Button_Exit).performClick();
		((BottomMessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
		assertFalse(PrefsHelper.getInstance().getBoolean("LoginAuto"));
		assertEquals(MService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		Intent loading = shadowOf(setting).getNextStartedActivity();
		assertEquals(Loading.class.getName(), loading.getComponent().getClassName());
		assertTrue((loading.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void headPhotoIsPickedCroppedAndUploaded() throws Exception {
		MainUser main = Robolectric.buildActivity(MainUser.class, StandIn.logIn(2, "fleet", "fleet2024")).setup().get();
		main.findViewById(R.id.userAvatar).performClick();
		UserInfo info = open(main, UserInfo.class);
		info.findViewById(R.id.upload_header).performClick();
		// Choosing a head photo starts ACTION_PICK for a result; the answer given back carries a
		// content Uri that UserInfo must pass on to the crop step.
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("content://media/external/images/media/7", crop.getDataString());
		// The crop step answers with a 128 by 128 bitmap under the data extra, which UserInfo
		// uploads.
		Bitmap photo = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		JSONObject stored = ask("GetUserInfo", "loginName", "fleet", "password", "fleet2024", "loginType", "2");
		assertEquals("http://api.tracker.example/head/10-1.png", stored.getString("HeadImg"));
	}
}
