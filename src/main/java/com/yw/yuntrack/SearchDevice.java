/*
 * Searches the user's devices on the server and lets the user pick which ones are selected. The
 * Search button sends one query whose reply replaces the in-memory device list, writes each device
 * into the local DeviceDao table and redraws the rows. Each row shows a status-coloured name, the
 * serial number and a checkbox. The checkbox edits a comma-separated id list stored in prefs for
 * the current SelectUserID. The stored selection and selected device are snapshotted in onCreate.
 * Left and back write the snapshot back, while Right keeps the edits and reports ChangeID when
 * anything differs. Tapping a name opens a dialog leading to the track history or the map for that
 * device.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DeviceDao;
import app.db.UserDao;
import app.utils.Ellipsizer;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.VehicleInfo;
import com.yw.views.TipDialog;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevice extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {

	private Activity activity;

	private EditText searchBox;
	private ListView listView;
	private DeviceAdapter adapter;
	/**
	 * Backing list read by the adapter on every call. onResponse assigns a new list instead of
	 * clearing this one, so the adapter sees the new data after notifyDataSetChanged.
	 */
	private List<VehicleInfo> devices;

	private DeviceDao deviceDao;
	private UserDao userDao;

	/**
	 * Id for the device query; onResponse only parses replies carrying it.
	 */
	private final int deviceListRequest;
	/**
	 * The maxDeviceId sent with every search, so each query starts from the first page.
	 */
	private final int firstMaxDeviceId;

	/**
	 * Snapshot of the stored selection and the selected device taken in onCreate. Cancelling
	 * restores the selection from it, and the Right button compares against both values.
	 */
	private String savedSelection;
	private int savedDeviceId;
	TipDialog dialog;
	public SearchDevice() {
		devices = new ArrayList<VehicleInfo>();
		deviceListRequest = 0;
		firstMaxDeviceId = 0;
	}

	class DeviceViewHolder {
		// 列表项
		TextView nameView;
		TextView numberView;
		CheckBox checkBox;
	}

	private class DeviceAdapter extends BaseAdapter {

		private Context context;

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused, so the holder
			// only groups this row's view lookups.
			DeviceViewHolder holder = new DeviceViewHolder();
			View view = LayoutInflater.from(context).inflate(R.layout.search_device_item, parent, false);
			holder.nameView = (TextView) view.findViewById(R.id.SDI_TextView_1);
			holder.numberView = (TextView) view.findViewById(R.id.SDI_TextView_2);
			holder.checkBox = (CheckBox) view.findViewById(R.id.SDI_CheckBox);
			// 填充项数据,并根据状态码改变文字颜色
			String status = "";
			// Offline, LoggedOff and Arrears are grey, Move is orange and Stop is green; any other
			// code leaves the status empty and keeps the layout's text colour.
			if (devices.get(position).getCarNowStatus().equals("Offline")) {
				status = getResources().getText(R.string.departing).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.MainGray));
				holder.numberView.setTextColor(getResources().getColor(R.color.MainGray));
			} else if (devices.get(position).getCarNowStatus().equals("Move")) {
				status = getResources().getText(R.string.driving).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.MainOrange));
				holder.numberView.setTextColor(getResources().getColor(R.color.MainOrange));
			} else if (devices.get(position).getCarNowStatus().equals("Stop")) {
				status = getResources().getText(R.string.standby).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.MainGreen));
				holder.numberView.setTextColor(getResources().getColor(R.color.MainGreen));
			} else if (devices.get(position).getCarNowStatus().equals("LoggedOff")) {
				status = getResources().getText(R.string.un_active).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.MainGray));
				holder.numberView.setTextColor(getResources().getColor(R.color.MainGray));

			} else if (devices.get(position).getCarNowStatus().equals("Arrears")) {
				status = getResources().getText(R.string.arrears).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.MainGray));
				holder.numberView.setTextColor(getResources().getColor(R.color.MainGray));

			}
			// The name goes through Ellipsizer with a limit of 9, followed by the status text in
			// parentheses.
			holder.nameView.setText(Ellipsizer.ellipsize(9, devices.get(position).getDeviceName()) + "(" + status + ")");
			holder.nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDeviceDialog(position);
				}
			});
			holder.numberView.setText(devices.get(position).getSerialNumber());
			// The checkbox is ticked only when IsSelected is exactly "1"; any other value shows it
			// unchecked.
			holder.checkBox.setChecked(devices.get(position).getIsSelected().equals("1"));
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Persists the change first, then mirrors it into the model so a later redraw
					// keeps the checkbox state. Checking also makes this device the
					// SelectDeviceID, while unchecking leaves that preference as it was.
					updateSelection(devices.get(position).getDeviceId(), ((CheckBox) v).isChecked());
					devices.get(position).setIsSelected(((CheckBox) v).isChecked() ? "1" : "0");
					if (((CheckBox) v).isChecked()){
						PrefsHelper.getInstance().putInt("SelectDeviceID",devices.get(position).getDeviceId());
					}

				}
			});
			return view;
		}
	}

	/**
	 * Sends GetAllDeviceByUserID for the logged-in user: one page of 50, filtered by searchKey,
	 * and carrying the current comma-separated selection. The reply arrives in onResponse under
	 * deviceListRequest.
	 */
	private void requestDevices(int maxDeviceId, String searchKey) {
		String webMethod = "GetAllDeviceByUserID";
		WebRequest webRequest = new WebRequest(activity, deviceListRequest, true, webMethod);
		HashMap<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		parameterMap.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		parameterMap.put("maxDeviceId", maxDeviceId);
		parameterMap.put("pageSize", "50");
		parameterMap.put("searchKey", searchKey);
		parameterMap.put("deviceIds", PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID")));
		webRequest.setResponseListener(this);
		webRequest.execute(parameterMap);
	}

	private void applyTheme() {
		findViewById(R.id.AA_LinearLayout_Top).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.AA_LinearLayout_Bottom).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}

	/**
	 * Adds or removes deviceId in the comma-separated SelectDevices list stored for the current
	 * SelectUserID. With "3,7,9", deselecting 7 finds ",7," in "3,7,9," and the lookahead regex
	 * gives "3,9". Deselecting 9 matches ",9" before the end, giving "3,7". Deselecting 3 has no
	 * leading comma, so "^3," is stripped, giving "7,9". Selecting appends ",id", and an empty
	 * list becomes just the id.
	 */
	private void updateSelection(int deviceId, boolean selected) {
		String selection = PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"));
		String newSelection = "";
		if (TextUtils.isEmpty(selection)) {
			newSelection = String.valueOf(deviceId);
		} else {
			if (selected) {
				newSelection = selection + "," + String.valueOf(deviceId);
			} else {
				// When the list holds no comma, deselecting leaves newSelection empty, so an empty
				// string is stored.
				if (selection.contains(",")) {
					if ((selection + ",").contains("," + String.valueOf(deviceId) + ",")) {
						newSelection = selection.replaceAll("," + String.valueOf(deviceId) + "(?=,|$)", "");
					} else {
						newSelection = selection.replaceAll("^" + String.valueOf(deviceId) + ",", "");
					}
				}
			}
		}
		PrefsHelper.getInstance().putStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"), newSelection);
	}

	@Override
	public void onResponse(String requestName, int requestId, String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// Code 1 rebuilds the list from DeviceList, code 2 is silent, and any other code shows
			// the no-device toast; malformed JSON is only logged.
			if (requestId == deviceListRequest) {
				// 获取结果
				int result = json.getInt("Code");
				if (result == 1) {
					JSONArray array = json.getJSONArray("DeviceList");
					devices = new ArrayList<VehicleInfo>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						VehicleInfo vehicle = new VehicleInfo();
						vehicle.setDeviceId(object.getInt("DeviceId"));
						vehicle.setCellPhone(object.getString("CellPhone"));
						vehicle.setDeviceName(object.getString("DeviceName"));
						vehicle.setSerialNumber(object.getString("SerialNumber"));
						vehicle.setCarNowStatus(object.getString("CarNowStatus"));
						vehicle.setParentId(object.getString("ParentId"));
						vehicle.setIsSelected(object.getString("IsSelected"));
						// Level is one more than the parent user's level from UserDao; ParentId
						// arrives as a string and is parsed to an int for the lookup.
						vehicle.setLevel(userDao.getUser(Integer.valueOf(object.getString("ParentId"))).getLevel()+1);
						ContentValues values = new ContentValues();
						values.put("CellPhone", vehicle.getCellPhone());
						values.put("DeviceName", vehicle.getDeviceName());
						values.put("SerialNumber", vehicle.getSerialNumber());
						values.put("CarNowStatus", vehicle.getCarNowStatus());
						values.put("ParentId", vehicle.getParentId());
						values.put("IsSelected", vehicle.getIsSelected());
						// Upserts into the local table: a known id gets the listed columns
						// updated, while a new device is saved whole.
						if(deviceDao.existsDevice(vehicle.getDeviceId()))  {
							deviceDao.updateDevice(vehicle.getDeviceId(), values);
						}else{
							deviceDao.saveDevice(vehicle);
						}
						devices.add(vehicle);
					}
					// Only a successful reply redraws the list, which now reads from the newly
					// assigned devices list.
					adapter.notifyDataSetChanged();
				} else if (result != 2) {
					ToastUtil.showResText(R.string.t_no_device).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.AA_Button_Left:
			// Left discards the checkbox edits by writing the snapshot back before closing.
			PrefsHelper.getInstance().putStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"), savedSelection);
			finish();
			break;
		case R.id.AA_Button_Search:
			String searchKey = searchBox.getText().toString().trim();
			// An empty key sends no request.
			if (!TextUtils.isEmpty(searchKey)) {
				requestDevices(firstMaxDeviceId, searchKey);
			}
			break;
		case R.id.AA_Button_Right:
			// RESULT_OK with ChangeID 1 is returned only when the stored selection string or the
			// selected device id differs from the onCreate snapshot. Otherwise the screen closes
			// without setting a result.
			if (!savedSelection.equals(PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"))) || savedDeviceId != PrefsHelper.getInstance().getInt("SelectDeviceID")) {
				Intent intent = new Intent();
				intent.putExtra("ChangeID", 1);
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchdevice);
		App.getInstance().addActivity(this);
		activity = this;

		deviceDao = new DeviceDao();
		userDao = new UserDao();

		findViewById(R.id.AA_Button_Left).setOnClickListener(this);
		findViewById(R.id.AA_Button_Right).setOnClickListener(this);
		findViewById(R.id.AA_Button_Search).setOnClickListener(this);

		searchBox = (EditText) findViewById(R.id.AA_EditText_Box);
		listView = (ListView) findViewById(R.id.AA_ListView);
		adapter = new DeviceAdapter(activity);
		listView.setAdapter(adapter);
		// Captured before any checkbox can be toggled, so it holds the state on entry.
		savedSelection = PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"));
		savedDeviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
		applyTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.onKeyDown(keyCode, event);
		}
		// The back key behaves like the Left button and restores the snapshot.
		PrefsHelper.getInstance().putStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"), savedSelection);
		finish();
		return true;
	}
	private void showDeviceDialog(final int index) {
		// Only one info dialog is kept; an earlier one is cancelled before the new one is built.
		if( dialog != null  ) { dialog.cancel(); }
		// Same status mapping as the list rows, without the colours; unknown codes give an empty
		// status.
		String status = devices.get(index).getCarNowStatus().equals("Offline")? getResources().getText(R.string.departing).toString():devices.get(index).getCarNowStatus().equals("Move")? getResources().getText(R.string.driving).toString():devices.get(index).getCarNowStatus().equals("Stop")? getResources().getText(R.string.standby).toString():devices.get(index).getCarNowStatus().equals("LoggedOff")? getResources().getText(R.string.un_active).toString():devices.get(index).getCarNowStatus().equals("Arrears")? getResources().getText(R.string.arrears).toString():"";
		// The lines are labelled with the driver, model, status and plate strings. They are filled
		// with the device name, serial number, status text and cell phone.
		String msg = getResources().getString(R.string.driver)
				+ getResources().getString(R.string.colon) + devices.get(index).getDeviceName()+" \n"
				+ getResources().getString(R.string.model)
				+ getResources().getString(R.string.colon) + devices.get(index).getSerialNumber()+" \n"
				+ getResources().getString(R.string.status)
				+ getResources().getString(R.string.colon) + status+ " \n"
				+ getResources().getString(R.string.plate)
				+ getResources().getString(R.string.colon) + devices.get(index).getCellPhone();
		dialog = new TipDialog(activity, msg, true);
		dialog.show();
		// The confirm button opens HistoryTrack and the cancel button opens MainDevice; each
		// passes this device's id as DeviceID and dismisses the dialog.
		dialog.confirmButton.setText(R.string.track);
		dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, HistoryTrack.class);
				intent.putExtra("DeviceID", devices.get(index).getDeviceId());
				startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.cancelButton.setText(R.string.view_map);
		dialog.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MainDevice.class);
				intent.putExtra("DeviceID", devices.get(index).getDeviceId());
				startActivity(intent);
				dialog.dismiss();
			}
		});

	}
}
