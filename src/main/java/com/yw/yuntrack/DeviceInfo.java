/*
 * Shows one device's details and lets the user edit five of them. The screen starts from the copy
 * stored by DeviceDao. The refresh button queries the GetDeviceInfo service, and onResponse copies
 * the reply into the shared device model, saves it and redraws. Each edit button opens an
 * InputDialog whose text goes to updateDeviceInfo, which posts UpdateDeviveInfo with its own
 * listener. On success that listener changes the model, the matching view and the stored row
 * together. The model must be loaded before any click, since every handler reads it.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.db.DeviceDao;
import app.utils.Ellipsizer;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.VehicleInfo;
import com.yw.views.InputDialog;
import com.yw.views.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener{
	private Activity activity;
	private int deviceId;
	/**
	 * Shared model: read by each edit dialog and request, filled from storage in onCreate and
	 * overwritten by a successful refresh.
	 */
	private VehicleInfo device;
	DeviceDao deviceRecord = new DeviceDao();

	//region handle
	/**
	 * 数据处理
	 */
	private final int modeGet = 0;    //获取数据
	/**
	 * Only modeGet replies reach this class's onResponse; update replies go to the listener built
	 * in updateDeviceInfo.
	 */
	private final int modeUpdate = 1; //修改数据
	//endregion

	//region state
	private TextView deviceNameView;
	private TextView serialNumberView;
	private TextView hireExpireView;
	private TextView carNumView;
	private TextView modelNameView;
	private TextView phoneNumView;
	private TextView carUserNameView;
	private TextView cellPhoneView;
	//endregion

	/**
	 * 根据主题改变布局风格
	 */
	private void applyTheme() {
		findViewById(R.id.toolbar).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.divider1).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}

	/**
	 * 根据修改的编辑框数值更新车辆信息
	 */
	private void updateDeviceInfo(final int viewId, final String newValue, final String currentValue) {
		// Unchanged text sends nothing; newValue must not be null, and the callers drop empty
		// input before calling.
		if (newValue.equals(currentValue)) {
			return;
		}
		WebRequest wr = new WebRequest(activity, modeUpdate, true, "UpdateDeviveInfo");
		HashMap<String, Object> values = new HashMap<>();
		values.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		values.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		values.put("deviceId", deviceId);
		values.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		// viewId is the string resource of the edited field. All five fields are sent, the edited
		// one with its new value and the rest from the model, so one edit keeps the other values.
		// For example, editing the car number sends the new carNum with the current name and phone
		// numbers.
		if (viewId == R.string.device_name) {
			values.put("deviceName", newValue);
		} else {
			values.put("deviceName", device.getDeviceName());
		}
		if (viewId == R.string.car_number) {
			values.put("carNum", newValue);
		} else {
			values.put("carNum", device.getCarNum());
		}
		if (viewId == R.string.phone_number) {
			values.put("phoneNum", newValue);
		} else {
			values.put("phoneNum", device.getPhoneNum());
		}

		if (viewId == R.string.car_user_name) {
			values.put("carUserName", newValue);
		} else {
			values.put("carUserName", device.getCarUserName());
		}

		if (viewId == R.string.cell_phone) {
			values.put("cellPhone", newValue);
		} else {
			values.put("cellPhone", device.getCellPhone());
		}

		wr.setResponseListener(new WebRequest.ResponseListener() {
			@Override
			public void onResponse(String url, int what, String data) {
				try {
					JSONObject jo = new JSONObject(data);
					if (what == modeUpdate) {
						int code = jo.getInt("Code");
						// On success, only the edited field changes in the model, on screen and in
						// the stored row; ContentValues uses the stored column names.
						if (code == 1) {
							ContentValues values = new ContentValues();
							if (viewId == R.string.device_name) {
								values.put("DeviceName", newValue);
								device.setDeviceName(newValue);
								// Ellipsizer gets 8 here but 12 in showDeviceInfo, so an edited
								// name can be cut differently until the screen is redrawn.
								deviceNameView.setText(Ellipsizer.ellipsize(8, device.getDeviceName()));
							}
							if (viewId == R.string.car_number) {
								values.put("CarNum", newValue);
								device.setCarNum(newValue);
								carNumView.setText(device.getCarNum());
							}
							if (viewId == R.string.phone_number) {
								values.put("PhoneNum", newValue);
								device.setPhoneNum(newValue);
								phoneNumView.setText(device.getPhoneNum());
							}
							if (viewId == R.string.car_user_name) {
								values.put("CarUserName", newValue);
								device.setCarUserName(newValue);
								carUserNameView.setText(device.getCarUserName());
							}
							if (viewId == R.string.cell_phone) {
								values.put("CellPhone", newValue);
								device.setCellPhone(newValue);
								cellPhoneView.setText(device.getCellPhone());
							}
							DeviceDao deviceDao = new DeviceDao();
							// The stored row is found by the model's id, which a refresh may have
							// replaced with the server's DeviceId.
							deviceDao.updateDevice(device.getDeviceId(), values);
						} else if (code == 12){
							ToastUtil.showResText(R.string.remove_device).show();
						} else {
							ToastUtil.showResText(R.string.set_fail).show();
						}
					}
				} catch (JSONException e) {
					// A malformed reply changes nothing locally.
					e.printStackTrace();
				}
			}
		});
		wr.execute(values);
	}

	/**
	 * 显示车辆信息，存盘或查询结果
	 * @param fromDb  true 表示存盘信息，反之为查询结果
	 */
	private void showDeviceInfo(boolean fromDb) {
		// true reloads the model from storage by deviceId; false shows the model as onResponse
		// left it.
		if (fromDb) {
			device = deviceRecord.getDevice(deviceId);
		}
		deviceNameView.setText(Ellipsizer.ellipsize(12, device.getDeviceName()));
		serialNumberView.setText(device.getSerialNumber());
		hireExpireView.setText(device.getHireExpireDate());
		carNumView.setText(device.getCarNum());
		modelNameView.setText(device.getModelName());
		cellPhoneView.setText(device.getCellPhone());
		carUserNameView.setText(device.getCarUserName());
		phoneNumView.setText(device.getPhoneNum());
	}

	/**
	 * 服务端响应结果
	 */
	@Override
	public void onResponse(String url, int what, String data) {
		try {
			JSONObject jo = new JSONObject(data);
			if (what == modeGet) {
				// Every key except ShowDW is required: a missing one throws partway through,
				// leaving the model partly overwritten but neither saved nor redrawn.
				if (jo.getInt("Code") == 1) {
					device.setDeviceId(jo.getInt("DeviceId"));
					device.setCellPhone(jo.getString("CellPhone"));
					device.setDeviceName(jo.getString("DeviceName"));
					device.setSerialNumber(jo.getString("SerialNumber"));
					device.setCarNum(jo.getString("CarNum"));
					device.setHireExpireDate(jo.getString("HireExpireDate"));
					device.setModelName(jo.getString("ModelName"));
					device.setModel(jo.getInt("Model"));
					if (jo.has("ShowDW")) {
						device.setShowDw(jo.getInt("ShowDW"));
					}
					device.setPhoneNum(jo.getString("PhoneNum"));
					device.setCarUserName(jo.getString("CarUserName"));
					device.setIsSOS(jo.getString("IsSOS"));
					device.setIsVibrate(jo.getString("IsVibrate"));
					device.setIsOffLine(jo.getString("IsOffLine"));
					device.setIsLowbat(jo.getString("IsLowbat"));
					device.setIsPowerOff(jo.getString("IsPowerOff"));
					device.setIsEnter(jo.getString("IsEnter"));
					device.setIsExit(jo.getString("IsExit"));
					device.setIsExpired(jo.getString("IsExpired"));
					device.setIsOpen(jo.getString("IsOpen"));
					device.setIsSound(jo.getString("IsSound"));
					device.setIsShake(jo.getString("IsShake"));
					// Except in login mode 2, the reply's switches also become the local
					// notification settings, each on only when its value is the string "1".
					if (PrefsHelper.getInstance().getInt("LoginMode") != 2) {
						PrefsHelper.getInstance().putBoolean("IsNoti", device.getIsOpen().equals("1"));
						PrefsHelper.getInstance().putBoolean("IsNotiSound", device.getIsSound().equals("1"));
						PrefsHelper.getInstance().putBoolean("IsNotiVibrate", device.getIsShake().equals("1"));
					}
					// Saved before redrawing with false, so the screen shows the in-memory model
					// and the stored copy matches it.
					deviceRecord.saveDevice(device);
					showDeviceInfo(false);
				} else {
					ToastUtil.showResText(R.string.get_info_failed).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 事件点击处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_refresh: {
				// Sends only the login fields and the device id, no device values.
				WebRequest wr = new WebRequest(activity, modeGet, true, "GetDeviceInfo");
				HashMap<String, Object> values = new HashMap<>();
				values.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
				values.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
				values.put("deviceId", deviceId);
				values.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
				wr.setResponseListener(this);
				wr.execute(values);
			}
				break;
			case R.id.edit_device_name_btn: {
				// Each edit dialog is titled with the field's string resource, which is also
				// passed on as viewId, and starts from the model's current value; empty input is
				// ignored.
				InputDialog inputDialog = new InputDialog(activity, R.string.device_name, InputType.TYPE_CLASS_TEXT);
				inputDialog.setDefaultText(device.getDeviceName());
				inputDialog.setOnETClickListener(new InputDialog.InputListener() {
					@Override
					public void onInput(String text) {
						if (!TextUtils.isEmpty(text)) {
							updateDeviceInfo(R.string.device_name, text, device.getDeviceName());
						}
					}
				});
				inputDialog.show();
			}
				break;
			case R.id.edit_car_number_btn: {
				InputDialog inputDialog = new InputDialog(activity, R.string.car_number, InputType.TYPE_CLASS_TEXT);
				inputDialog.setDefaultText(device.getCarNum());
				inputDialog.setOnETClickListener(new InputDialog.InputListener() {
					@Override
					public void onInput(String text) {
						if (!TextUtils.isEmpty(text)) {
							updateDeviceInfo(R.string.car_number, text, device.getCarNum());
						}
					}
				});
				inputDialog.show();
			}
				break;
			case R.id.edit_phone_number_btn: {
				// Phone fields open with the phone keypad.
				InputDialog inputDialog = new InputDialog(activity, R.string.phone_number, InputType.TYPE_CLASS_PHONE);
				inputDialog.setDefaultText(device.getPhoneNum());
				inputDialog.setOnETClickListener(new InputDialog.InputListener() {
					@Override
					public void onInput(String text) {
						if (!TextUtils.isEmpty(text)) {
							updateDeviceInfo(R.string.phone_number, text, device.getPhoneNum());
						}
					}
				});
				inputDialog.show();
			}
				break;
			case R.id.edit_car_user_number_btn: {
				InputDialog inputDialog = new InputDialog(activity, R.string.car_user_name, InputType.TYPE_CLASS_TEXT);
				inputDialog.setDefaultText(device.getCarUserName());
				inputDialog.setOnETClickListener(new InputDialog.InputListener() {
					@Override
					public void onInput(String text) {
						if (!TextUtils.isEmpty(text)) {
							updateDeviceInfo(R.string.car_user_name, text, device.getCarUserName());
						}
					}
				});
				inputDialog.show();
			}
				break;
			case R.id.edit_cell_number_btn: {
				InputDialog inputDialog = new InputDialog(activity, R.string.cell_phone, InputType.TYPE_CLASS_PHONE);
				inputDialog.setDefaultText(device.getCellPhone());
				inputDialog.setOnETClickListener(new InputDialog.InputListener() {
					@Override
					public void onInput(String text) {
						if (!TextUtils.isEmpty(text)) {
							updateDeviceInfo(R.string.cell_phone, text, device.getCellPhone());
						}
					}
				});
				inputDialog.show();
			}
				break;
		}
	}

	/**
	 * 创建方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info_layout);
		App.getInstance().addActivity(this);
		activity = this;
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		findViewById(R.id.edit_device_name_btn).setOnClickListener(this);
		findViewById(R.id.edit_serial_num_btn).setOnClickListener(this);
		findViewById(R.id.edit_hire_expire_date_btn).setOnClickListener(this);
		findViewById(R.id.edit_car_number_btn).setOnClickListener(this);
		findViewById(R.id.edit_model_name_btn).setOnClickListener(this);
		findViewById(R.id.edit_phone_number_btn).setOnClickListener(this);
		findViewById(R.id.edit_car_user_number_btn).setOnClickListener(this);
		findViewById(R.id.edit_cell_number_btn).setOnClickListener(this);

		deviceNameView = (TextView) findViewById(R.id.txt_device_name);
		serialNumberView = (TextView) findViewById(R.id.txt_serial_number);
		hireExpireView = (TextView) findViewById(R.id.txt_hire_expire_date);
		carNumView = (TextView) findViewById(R.id.txt_car_num);
		modelNameView = (TextView) findViewById(R.id.txt_model_name);
		phoneNumView = (TextView) findViewById(R.id.txt_phone_number);
		carUserNameView = (TextView) findViewById(R.id.txt_car_user_name);
		cellPhoneView = (TextView) findViewById(R.id.txt_cell_number);

		// This fallback must run before showDeviceInfo(true), which looks the device up by this
		// id.
		if (deviceId == -1) {
			deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
		}
		// Shows only the stored copy; only the refresh button sends a modeGet request, so onResponse fills
		// the model only when a get reply arrives.
		showDeviceInfo(true);
		//根据主题改变布局风格
		applyTheme();
	}

	/**
	 * 按返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
