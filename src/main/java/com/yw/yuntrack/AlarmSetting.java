/*
 * Shows eleven alarm and notification switches for the signed-in account, loads them from a
 * locally stored device or user record, and sends changed values to the server. Login mode 2 uses
 * the user record chosen by "SelectUserID"; any other mode uses the device record chosen by
 * "SelectDeviceID". onCreate binds the check boxes and calls loadAlarmSettings, which keeps the
 * loaded record in deviceModel or userModel. saveAlarmSettings compares the boxes against that
 * record and sends a request only when something differs. onResponse then writes the new values to
 * the local database, starts or stops MService when the open switch changed, stores three
 * notification preferences and closes the screen.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import app.db.DeviceDao;
import app.db.UserDao;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.UserProfile;
import com.yw.model.VehicleInfo;
import com.yw.yuntrack.service.MService;
import com.yw.views.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSetting extends BaseActivity implements View.OnClickListener,
		WebRequest.ResponseListener {

	private CheckBox sosCheck;
	private CheckBox vibrateCheck;
	private CheckBox offlineCheck;
	private CheckBox lowBatteryCheck;
	private CheckBox powerOffCheck;
	private CheckBox enterCheck;
	private CheckBox exitCheck;
	private CheckBox expiredCheck;
	private CheckBox openCheck;
	private CheckBox soundCheck;
	private CheckBox shakeCheck;

	/**
	 * Request code passed to WebRequest; onResponse checks it to recognise the reply to the save
	 * request.
	 */
	private final int requestSave = 0;

	private UserDao userRepo;
	/**
	 * Filled by loadAlarmSettings in login mode 2 and never reloaded, so it keeps the values from
	 * load time; onResponse relies on that to tell whether the open switch changed.
	 */
	private UserProfile userModel;
	private DeviceDao deviceRepo;
	/**
	 * Filled by loadAlarmSettings in every other login mode; like userModel it keeps the load-time
	 * values while the screen is open.
	 */
	private VehicleInfo deviceModel;

	private Activity activity;

	private void saveAlarmSettings() {
		// 登录模式 2 按用户保存，其他模式按设备保存
		if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
			// Each box maps to "1" or "0", the string form the stored record uses; valueNotChanged
			// stays true only if all eleven boxes match their stored values.
			String openString = openCheck.isChecked() ? "1" : "0";
			boolean valueNotChanged = openString.equals(deviceModel.getIsOpen());
			String soundString = soundCheck.isChecked() ? "1" : "0";
			valueNotChanged &= soundString.equals(deviceModel.getIsSound());
			String shakeString = shakeCheck.isChecked() ? "1" : "0";
			valueNotChanged &= shakeString.equals(deviceModel.getIsShake());
			valueNotChanged &= (sosCheck.isChecked() ? "1" : "0").equals(deviceModel.getIsSOS());
			valueNotChanged &= (vibrateCheck.isChecked() ? "1" : "0").equals(deviceModel.getIsVibrate());
			valueNotChanged &= (offlineCheck.isChecked() ? "1" : "0").equals(deviceModel.getIsOffLine());
			valueNotChanged &= (lowBatteryCheck.isChecked() ? "1" : "0").equals(deviceModel.getIsLowbat());
			valueNotChanged &= (powerOffCheck.isChecked() ? "1" : "0").equals(deviceModel.getIsPowerOff());
			valueNotChanged &= (enterCheck.isChecked() ? "1" : "0").equals(deviceModel.getIsEnter());
			valueNotChanged &= (exitCheck.isChecked() ? "1" : "0").equals(deviceModel.getIsExit());
			valueNotChanged &= (expiredCheck.isChecked() ? "1" : "0").equals(deviceModel.getIsExpired());

			// With nothing changed no request is sent, so the back key or back button just closes
			// the screen.
			if (valueNotChanged) {
				return;
			}
		} else {
			String openString = openCheck.isChecked() ? "1" : "0";
			boolean valueNotChanged = openString
					.equals(userModel.getIsOpen());
			String soundString = soundCheck.isChecked() ? "1" : "0";
			valueNotChanged &= soundString.equals(userModel.getIsSound());
			String shakeString = shakeCheck.isChecked() ? "1" : "0";
			valueNotChanged &= shakeString.equals(userModel.getIsShake());
			valueNotChanged &= (sosCheck.isChecked() ? "1" : "0").equals(userModel.getIsSOS());
			valueNotChanged &= (vibrateCheck.isChecked() ? "1" : "0").equals(userModel.getIsVibrate());
			valueNotChanged &= (offlineCheck.isChecked() ? "1" : "0").equals(userModel.getIsOffLine());
			valueNotChanged &= (lowBatteryCheck.isChecked() ? "1" : "0").equals(userModel.getIsLowbat());
			valueNotChanged &= (powerOffCheck.isChecked() ? "1" : "0").equals(userModel.getIsPowerOff());
			valueNotChanged &= (enterCheck.isChecked() ? "1" : "0").equals(userModel.getIsEnter());
			valueNotChanged &= (exitCheck.isChecked() ? "1" : "0").equals(userModel.getIsExit());
			valueNotChanged &= (expiredCheck.isChecked() ? "1" : "0").equals(userModel.getIsExpired());

			if (valueNotChanged) {
				return;
			}
		}

		// Both branches fall through to here only when at least one box differs from the stored
		// record.
		WebRequest request = new WebRequest(activity, requestSave, true,
				"UpdateDeviceAlarmSet");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		// Mode 2 sends the selected device id with TypeId 0; other modes send deviceId 0 with
		// TypeId 1.
		if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
			params.put("deviceId",
					PrefsHelper.getInstance().getInt("SelectDeviceID"));
		} else {
			params.put("deviceId", 0);
		}
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		params.put("TypeId", PrefsHelper.getInstance().getInt("LoginMode") == 2 ? 0 : 1);
		// The alarmSet value joins the flags with "-" in this order: open, sound, shake, SOS,
		// offline, low battery, enter, exit, power off, expired, vibrate, then two fixed "1"
		// fields. For example, with only open and SOS checked it becomes
		// "1-0-0-1-0-0-0-0-0-0-0-1-1". This order differs from the check_1 to check_11 layout
		// order, so it has to be kept as is.
		String alarmSetString = openCheck.isChecked() ? "1" : "0";
		alarmSetString += "-" + (soundCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (shakeCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (sosCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (offlineCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (lowBatteryCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (enterCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (exitCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (powerOffCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (expiredCheck.isChecked() ? "1" : "0");
		alarmSetString += "-" + (vibrateCheck.isChecked() ? "1" : "0");
		alarmSetString += "-1-1";
		
		params.put("alarmSet", alarmSetString);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Applies the current style colours, then loads the stored record. A box is ticked only when
	 * its stored value equals "1"; any other value shows it unticked.
	 */
	private void loadAlarmSettings() {
		findViewById(R.id.title_bar).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.divide_2).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelDrawableRes());

		if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
			deviceRepo = new DeviceDao();

			deviceModel = deviceRepo.getDevice(PrefsHelper.getInstance()
					.getInt("SelectDeviceID"));
			sosCheck.setChecked(deviceModel.getIsSOS().equals("1"));
			vibrateCheck.setChecked(deviceModel.getIsVibrate().equals("1"));
			offlineCheck.setChecked(deviceModel.getIsOffLine().equals("1"));
			lowBatteryCheck.setChecked(deviceModel.getIsLowbat().equals("1"));
			powerOffCheck.setChecked(deviceModel.getIsPowerOff().equals("1"));
			enterCheck.setChecked(deviceModel.getIsEnter().equals("1"));
			exitCheck.setChecked(deviceModel.getIsExit().equals("1"));
			expiredCheck.setChecked(deviceModel.getIsExpired().equals("1"));
			openCheck.setChecked(deviceModel.getIsOpen().equals("1"));
			soundCheck.setChecked(deviceModel.getIsSound().equals("1"));
			shakeCheck.setChecked(deviceModel.getIsShake().equals("1"));
		} else {
			userRepo = new UserDao();
			userModel = userRepo.getUser(PrefsHelper.getInstance().getInt(
					"SelectUserID"));
			sosCheck.setChecked(userModel.getIsSOS().equals("1"));
			vibrateCheck.setChecked(userModel.getIsVibrate().equals("1"));
			offlineCheck.setChecked(userModel.getIsOffLine().equals("1"));
			lowBatteryCheck.setChecked(userModel.getIsLowbat().equals("1"));
			powerOffCheck.setChecked(userModel.getIsPowerOff().equals("1"));
			enterCheck.setChecked(userModel.getIsEnter().equals("1"));
			exitCheck.setChecked(userModel.getIsExit().equals("1"));
			expiredCheck.setChecked(userModel.getIsExpired().equals("1"));
			openCheck.setChecked(userModel.getIsOpen().equals("1"));
			soundCheck.setChecked(userModel.getIsSound().equals("1"));
			shakeCheck.setChecked(userModel.getIsShake().equals("1"));
		}

	}

	/**
	 * Handles replies to the save request. The values written come from the check boxes as they
	 * are when the reply arrives.
	 */
	@Override
	public void onResponse(String method, int requestCode, String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (requestCode == requestSave) {
				// Code 1 means the save succeeded; any other code shows a server error toast and
				// leaves the screen open.
				int state = jsonObject.getInt("Code");
				if (state == 1) { // OK
					// The keys are the stored record's field names. The same values go to the
					// device table or the user table, depending on login mode.
					ContentValues cv = new ContentValues();
					cv.put("IsSOS", sosCheck.isChecked() ? "1" : "0");
					cv.put("IsVibrate", vibrateCheck.isChecked() ? "1" : "0");
					cv.put("IsOffLine", offlineCheck.isChecked() ? "1" : "0");
					cv.put("IsLowbat", lowBatteryCheck.isChecked() ? "1" : "0");
					cv.put("IsPowerOff", powerOffCheck.isChecked() ? "1" : "0");
					cv.put("IsEnter", enterCheck.isChecked() ? "1" : "0");
					cv.put("IsExit", exitCheck.isChecked() ? "1" : "0");
					cv.put("IsExpired", expiredCheck.isChecked() ? "1" : "0");
					cv.put("IsOpen", openCheck.isChecked() ? "1" : "0");
					cv.put("IsSound", soundCheck.isChecked() ? "1" : "0");
					cv.put("IsShake", shakeCheck.isChecked() ? "1" : "0");
					if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
						deviceRepo.updateDevice(PrefsHelper.getInstance()
								.getInt("SelectDeviceID"), cv);
						// MService is managed here only while isXgEnabled is false. The load-time
						// model gives the previous state: turning the switch on starts the
						// service, turning it off stops it, and an unchanged switch leaves it
						// alone.
						if (!PrefsHelper.getInstance().isXgEnabled()) {
							if (openCheck.isChecked()
									&& deviceModel.getIsOpen().equals("0")) {
								startService(new Intent(this, MService.class));
							} else if (!openCheck.isChecked()
									&& deviceModel.getIsOpen().equals("1")) {
								stopService(new Intent(activity,
										MService.class));
							}
						}
					} else {
						userRepo.updateUserValues(PrefsHelper.getInstance()
								.getInt("SelectUserID"), cv);
						// Same start or stop rule as the device branch, compared against the user
						// record loaded at start.
						if (!PrefsHelper.getInstance().isXgEnabled()) {
							if (openCheck.isChecked()
									&& userModel.getIsOpen().equals("0")) {
								startService(new Intent(this, MService.class));
							} else if (!openCheck.isChecked()
									&& userModel.getIsOpen().equals("1")) {
								stopService(new Intent(activity,
										MService.class));
							}
						}
					}
					// These preferences are written in both login modes, from the open, sound and
					// shake boxes.
					PrefsHelper.getInstance().putBoolean("IsNoti",
							openCheck.isChecked());
					PrefsHelper.getInstance().putBoolean("IsNotiSound",
							soundCheck.isChecked());
					PrefsHelper.getInstance().putBoolean("IsNotiVibrate",
							shakeCheck.isChecked());
					// The screen closes here only after a successful save; a parse failure is just
					// printed and the screen stays open.
					finishWithAnimation(R.anim.push_right_in,
							R.anim.push_right_out);
				} else {
					ToastUtil.showResText(R.string.server_error).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The back button saves and then closes at once without waiting for the reply. The save button
	 * stays on the screen until onResponse closes it.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			saveAlarmSettings();
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
		} else if (id == R.id.save) {
			saveAlarmSettings();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_setting);
		App.getInstance().addActivity(this);
		activity = this;
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);

		// check_1 to check_11 map in order to SOS, vibrate, offline, low battery, power off,
		// enter, exit, expired, open, sound and shake.
		sosCheck = (CheckBox) findViewById(R.id.check_1);
		vibrateCheck = (CheckBox) findViewById(R.id.check_2);
		offlineCheck = (CheckBox) findViewById(R.id.check_3);
		lowBatteryCheck = (CheckBox) findViewById(R.id.check_4);
		powerOffCheck = (CheckBox) findViewById(R.id.check_5);
		enterCheck = (CheckBox) findViewById(R.id.check_6);
		exitCheck = (CheckBox) findViewById(R.id.check_7);
		expiredCheck = (CheckBox) findViewById(R.id.check_8);
		openCheck = (CheckBox) findViewById(R.id.check_9);
		soundCheck = (CheckBox) findViewById(R.id.check_10);
		shakeCheck = (CheckBox) findViewById(R.id.check_11);

		// Must run after the boxes are bound, because it sets their checked state.
		loadAlarmSettings();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			saveAlarmSettings();
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
