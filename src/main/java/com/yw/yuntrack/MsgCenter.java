/*
 * Shows device alert messages from a web service, for one device when the launching intent carries
 * a DeviceID, otherwise for the whole account, and lets the user tick messages and delete them on
 * the server. getExceptionMessages and deleteMessages send requests tagged with a request code,
 * and WebRequest hands each result to onResponse, which branches on that code. onResponse parses
 * MessageList into DeviceAlert objects in the shared messages list, moves the maxMsgId and
 * minMsgId paging cursors, and calls refreshListState to settle the list view. Two MessageAdapter
 * instances read that same list, a plain one and an edit one whose checkboxes fill selectedIds;
 * edit mode is entered and left by swapping which adapter the list view holds.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.utils.Ellipsizer;
import app.utils.FormatUtil;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.model.DeviceAlert;
import com.yw.views.LJListView;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgCenter extends BaseActivity implements View.OnClickListener,
		WebRequest.ResponseListener {

	/**
	 * Set to this in onCreate and used as the Context for requests, adapters and the map intent.
	 */
	private Activity activity;
	private LJListView listView;
	private MessageAdapter adapter;
	/**
	 * ExceptionID of the entry at index 0 of messages; sent as messageId on pull-to-refresh and
	 * set by the initial and refresh responses.
	 */
	private int maxMsgId;
	/**
	 * ExceptionID of the last entry in messages; sent as messageId on load more and set by the
	 * initial and load-more responses.
	 */
	private int minMsgId;
	private MessageAdapter selectAdapter;
	/**
	 * Keys are ExceptionIDs and values the same ids as strings, which onClick joins for the delete
	 * request; a new map is made each time edit mode is entered.
	 */
	private Map<Integer, String> selectedIds;

	private List<DeviceAlert> messages = new ArrayList<DeviceAlert>();
	private int deviceId;

	int newMessageCount = 0;

	/**
	 * Each mode is passed to WebRequest as the request code that comes back in onResponse;
	 * getExceptionMessages also sends it as isNew, so the server sees 0, 1 or 2 for a fetch.
	 */
	private final int refreshMode = 0;
	private final int loadMoreMode = 1;
	private final int initialMode = 2;
	private final int deleteMode = 3;

	/**
	 * Sends the comma-joined ids with the stored credentials; the reply comes back to onResponse
	 * under deleteMode, where the local list is trimmed.
	 */
	private void deleteMessages(String ids) {
		WebRequest request = new WebRequest(activity, deleteMode, true,
				"DeleteExceptionMessage");
		HashMap<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("loginName", PrefsHelper.getInstance().getString(
				"LoginName"));
		requestData.put("password", PrefsHelper.getInstance().getString(
				"LoginPwd"));
		requestData.put("loginType", PrefsHelper.getInstance().getInt(
				"LoginMode"));
		
		requestData.put("exceptionIds", ids);
		request.setResponseListener(this);
		request.execute(requestData);
	}

	/**
	 * messageId is the cursor: 0 for the first load, maxMsgId for refresh, minMsgId for load more.
	 */
	private void getExceptionMessages(int messageId, int mode) {
		WebRequest request = new WebRequest(activity, mode, false,
				"GetExceptionMessage");
		HashMap<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("loginName", PrefsHelper.getInstance().getString(
				"LoginName"));
		requestData.put("password", PrefsHelper.getInstance().getString(
				"LoginPwd"));
		requestData.put("loginType", PrefsHelper.getInstance().getInt(
				"LoginMode"));
	
		// Without a DeviceID extra the field stays -1, and the string "0" is sent in its place.
		if (deviceId != -1) {
			requestData.put("deviceId", deviceId);
		} else {
			requestData.put("deviceId", "0");
		}

		requestData.put("messageId", messageId);
		// The 30 here must match the 30 in onResponse that decides whether load more stays
		// enabled.
		requestData.put("pageSize", 30);
		requestData.put("isNew", mode);
		requestData.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		request.setResponseListener(this);
		request.execute(requestData);
	}

	/**
	 * Colours the header and the delete bar from the app's style config; called at the end of
	 * onCreate once the layout is set.
	 */
	private void applyThemeBackgrounds() {
		findViewById(R.id.header).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.delete_container).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelDrawableRes());

	}

	/**
	 * Runs after every fetch response and after a JSON parse failure, so the refresh and load-more
	 * spinners always stop; the delete branch does not call it.
	 */
	private void refreshListState() {
		listView.setCount(String.valueOf(newMessageCount));
		listView.stopRefresh();
		listView.stopLoadMore();

		// On first use no refresh time is stored yet, so the current time is saved before
		// formatRefreshTime reads it.
		if (TextUtils.isEmpty(PrefsHelper.getInstance().getString(
				"MsgRefreshTime"))) {
			PrefsHelper.getInstance().putString("MsgRefreshTime",
					FormatUtil.now());
		}

		listView.setRefreshTime(FormatUtil.formatRefreshTime(PrefsHelper
				.getInstance().getString("MsgRefreshTime"), ""));
	}

	/**
	 * Code 1 carries data, code 2 is treated as a reply with nothing to show and raises no toast,
	 * and any other code shows server_err; a JSONException from any key lookup drops to the catch
	 * below.
	 */
	@Override
	public void onResponse(String apiName, int requestCode, String result) {
		try {
			JSONObject response = new JSONObject(result);

			if (requestCode == refreshMode) {
				int code = response.getInt("Code");

				if (code == 1) {
					PrefsHelper.getInstance().putString(
							"MsgRefreshTime", FormatUtil.now());
					JSONArray messageArray = response
							.getJSONArray("MessageList");
					// newer messages go on top, so insert them in reverse order
					for (int i = messageArray.length() - 1; i >= 0; i--) {
						JSONObject msgObj = messageArray.getJSONObject(i);
						DeviceAlert alert = new DeviceAlert();
						alert.setExceptionID(msgObj.getInt("ExceptionID"));
						alert.setDeviceID(msgObj.getInt("DeviceID"));
						alert.setDeviceName(msgObj.getString("DeviceName"));
						alert.setDeviceUTCTime(msgObj
								.getString("DeviceUTCTime"));
						alert.setNotificationType(msgObj
								.getInt("NotificationType"));
						alert.setMessage(msgObj.getString("Message"));
						alert.setLat(msgObj.getDouble("Lat"));
						alert.setLng(msgObj.getDouble("Lng"));
						messages.add(0, alert);
					}

					// newMessageCount holds the number of messages this refresh brought in, and
					// refreshListState passes it to the list view as a string.
					newMessageCount = messageArray.length();

					// A page shorter than 30 disables load more; for example 12 new messages turn
					// it off and exactly 30 turn it on.
					if (messageArray.length() < 30) {
						listView.setPullLoadEnable(false, "");
					} else {
						listView.setPullLoadEnable(true, "");
					}

					// Read after the reverse-order inserts, so it is the ExceptionID of array
					// element 0.
					maxMsgId = messages.get(0).getExceptionID();

					// Only for the all-devices view, the newest id is stored as MaxMsgID keyed by
					// SelectUserID when LoginMode is 2 and by SelectDeviceID otherwise; array
					// element 0 is the same message as messages.get(0), so this value equals
					// maxMsgId.
					if (deviceId == -1) {
						if (PrefsHelper.getInstance().getInt(
								"LoginMode") == 2) {
							PrefsHelper.getInstance().putIntForLoginMode(
									"MaxMsgID",
									PrefsHelper.getInstance().getInt(
											"SelectUserID"),
									messageArray.getJSONObject(0).getInt(
											"ExceptionID"));
						} else {
							PrefsHelper.getInstance().putIntForLoginMode(
									"MaxMsgID",
									PrefsHelper.getInstance().getInt(
											"SelectDeviceID"),
									messageArray.getJSONObject(0).getInt(
											"ExceptionID"));
						}
					}

					adapter.notifyDataSetChanged();
				} else if (code == 2) {
					PrefsHelper.getInstance().putString(
							"MsgRefreshTime", FormatUtil.now());
				} else {
					ToastUtil.showResText(R.string.server_err).show();
				}
				refreshListState();
				// newMessageCount is reset only after refreshListState has shown it, so the count of new
				// messages is shown once per refresh and later load-more or initial calls show 0.
				newMessageCount = 0;
			} else if (requestCode == loadMoreMode) {
				// Older pages are appended at the bottom in server order; only minMsgId moves,
				// maxMsgId stays put.
				int code = response.getInt("Code");

				if (code == 1) {
					JSONArray messageArray = response
							.getJSONArray("MessageList");
					for (int i = 0; i < messageArray.length(); i++) {
						JSONObject msgObj = messageArray.getJSONObject(i);
						DeviceAlert alert = new DeviceAlert();
						alert.setExceptionID(msgObj.getInt("ExceptionID"));
						alert.setDeviceID(msgObj.getInt("DeviceID"));
						alert.setDeviceName(msgObj.getString("DeviceName"));
						alert.setDeviceUTCTime(msgObj
								.getString("DeviceUTCTime"));
						alert.setNotificationType(msgObj
								.getInt("NotificationType"));
						alert.setMessage(msgObj.getString("Message"));
						alert.setLat(msgObj.getDouble("Lat"));
						alert.setLng(msgObj.getDouble("Lng"));
						messages.add(alert);
					}

					if (messageArray.length() < 30) {
						listView.setPullLoadEnable(false, "");
					} else {
						listView.setPullLoadEnable(true, "");
					}

					minMsgId = messages.get(messages.size() - 1)
							.getExceptionID();

					adapter.notifyDataSetChanged();
				} else if (code != 2) {
					ToastUtil.showResText(R.string.server_err).show();
				}

				refreshListState();
			} else if (requestCode == initialMode) {
				// The first page is appended in server order and sets both cursors; if 30 items
				// arrive whose first has ExceptionID 90 and last 61, maxMsgId becomes 90, minMsgId
				// 61 and load more is enabled.
				int code = response.getInt("Code");
				if (code == 1) {
					JSONArray messageArray = response
							.getJSONArray("MessageList");
					for (int i = 0; i < messageArray.length(); i++) {
						JSONObject msgObj = messageArray.getJSONObject(i);
						DeviceAlert alert = new DeviceAlert();
						alert.setExceptionID(msgObj.getInt("ExceptionID"));
						alert.setDeviceID(msgObj.getInt("DeviceID"));
						alert.setDeviceName(msgObj.getString("DeviceName"));
						alert.setDeviceUTCTime(msgObj
								.getString("DeviceUTCTime"));
						alert.setNotificationType(msgObj
								.getInt("NotificationType"));
						alert.setMessage(msgObj.getString("Message"));
						alert.setLat(msgObj.getDouble("Lat"));
						alert.setLng(msgObj.getDouble("Lng"));
						messages.add(alert);
					}

					if (messageArray.length() < 30) {
						listView.setPullLoadEnable(false, "");
					} else {
						listView.setPullLoadEnable(true, "");
					}

					minMsgId = messages.get(messages.size() - 1)
							.getExceptionID();

					maxMsgId = messages.get(0).getExceptionID();

					// Same MaxMsgID bookkeeping as the refresh branch, keyed by user or device
					// depending on LoginMode.
					if (deviceId == -1) {
						if (PrefsHelper.getInstance().getInt(
								"LoginMode") == 2) {
							PrefsHelper.getInstance().putIntForLoginMode(
									"MaxMsgID",
									PrefsHelper.getInstance().getInt(
											"SelectUserID"),
									messageArray.getJSONObject(0).getInt(
											"ExceptionID"));
						} else {
							PrefsHelper.getInstance().putIntForLoginMode(
									"MaxMsgID",
									PrefsHelper.getInstance().getInt(
											"SelectDeviceID"),
									messageArray.getJSONObject(0).getInt(
											"ExceptionID"));
						}
					}

					adapter.notifyDataSetChanged();
				} else if (code != 2) {
					ToastUtil.showResText(R.string.server_err).show();
				}

				refreshListState();

			} else if (requestCode == deleteMode) {
				// Any code other than 1 shows delete_msg_failed and keeps both the list and the
				// selection as they were.
				int code = response.getInt("Code");
				if (code == 1) {
					// For each selected id a linear scan removes the first message with that
					// ExceptionID; breaking right after remove stops the scan before the shifted
					// indexes are visited.
					for (Map.Entry<Integer, String> entry : selectedIds
							.entrySet()) {
						for (int i = 0; i < messages.size(); i++) {
							// The Integer key is unboxed here, so the comparison is by value.
							if (messages.get(i).getExceptionID() == entry
									.getKey()) {
								messages.remove(i);
								break;
							}
						}
					}

					// The selection is emptied and both adapters redrawn, leaving the screen in
					// edit mode with no boxes ticked.
					selectedIds.clear();

					adapter.notifyDataSetChanged();
					selectAdapter.notifyDataSetChanged();
				} else {
					ToastUtil.showResText(R.string.delete_msg_failed).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			refreshListState();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.deleteConfirm:
			// With ids 12 and 15 selected the string becomes "12,15" or "15,12", following HashMap
			// iteration order; with no selection the loop body never runs and no request is sent.
			Set<Map.Entry<Integer, String>> entrySet = selectedIds.entrySet();
			String ids = "";
			// join the selected ids with commas and send them once the last one is added
			for (Iterator<Map.Entry<Integer, String>> it = entrySet.iterator(); it
					.hasNext();) {
				ids += it.next().getValue();
				if (it.hasNext())
					ids += ",";
				else
					deleteMessages(ids);
			}
			break;
		// Edit mode is detected by deleteCancel being visible; in edit mode the back button
		// restores the plain adapter and buttons instead of closing the screen.
		case R.id.back_btn:
			if (findViewById(R.id.deleteCancel).getVisibility() == View.VISIBLE) {
				listView.setAdapter(adapter);
				findViewById(R.id.deleteCancel).setVisibility(View.GONE);
				findViewById(R.id.tv_edit).setVisibility(View.VISIBLE);
				findViewById(R.id.deleteConfirm).setVisibility(View.GONE);
			} else {
				finishWithAnimation(R.anim.tran_bottom_in,
						R.anim.tran_scale_up2);
			}
			break;
		// Edit mode is refused on an empty list, and the fresh map drops any ticks from an earlier
		// edit session.
		case R.id.tv_edit:
			if (messages.size() <= 0) {
				return;
			}
			selectedIds = new HashMap<Integer, String>();

			listView.setAdapter(selectAdapter);
			findViewById(R.id.tv_edit).setVisibility(View.GONE);
			findViewById(R.id.deleteCancel).setVisibility(View.VISIBLE);
			findViewById(R.id.deleteConfirm).setVisibility(View.VISIBLE);
			break;
		// Leaves edit mode the same way the back button does; selectedIds is kept until the next
		// edit session replaces it.
		case R.id.deleteCancel:
			listView.setAdapter(adapter);
			findViewById(R.id.deleteCancel).setVisibility(View.GONE);
			findViewById(R.id.tv_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.deleteConfirm).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * The initial request is issued before listView and the adapters are assigned; onResponse uses
	 * both, so its reply must not be delivered before the assignments below run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_center);
		App.getInstance().addActivity(this);

		activity = this;

		// -1 means the intent carried no DeviceID, which selects the all-devices view and keeps
		// the default title.
		deviceId = getIntent().getIntExtra("DeviceID", -1);

		if (deviceId != -1) {
			((TextView) findViewById(R.id.title))
					.setText(R.string.device_msg_title);
		}

		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.tv_edit).setOnClickListener(this);
		findViewById(R.id.deleteCancel).setOnClickListener(this);
		findViewById(R.id.deleteConfirm).setOnClickListener(this);

		getExceptionMessages(0, initialMode);

		listView = (LJListView) findViewById(R.id.msgList);

		// Load more starts disabled and is turned on only when a response brings a full page of
		// 30.
		listView.setPullLoadEnable(false, "");
		listView.setPullRefreshEnable(true);
		listView.setIsAnimation(true);

		// Refresh asks for messages relative to the top id and load more relative to the bottom
		// id, so both must be set by a successful initial load first.
		listView.setXListViewListener(new LJListView.OnListViewListener() {

			@Override
			public void onRefresh() {
				getExceptionMessages(maxMsgId, refreshMode);
			}

			@Override
			public void onLoadMore() {
				getExceptionMessages(minMsgId, loadMoreMode);
			}
		});

		adapter = new MessageAdapter(activity);
		selectAdapter = new MessageAdapter(activity, true);

		listView.setAdapter(adapter);

		// In edit mode a tap does nothing; otherwise getItemAtPosition returns the Integer
		// position from MessageAdapter.getItem, which indexes messages, and that DeviceAlert is
		// passed to MsgCenterMap as MsgModel.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (findViewById(R.id.deleteCancel).getVisibility() == View.VISIBLE) {

				}
				else startActivity(new Intent(activity, MsgCenterMap.class).putExtra("MsgModel", messages.get((Integer) parent.getItemAtPosition(position))));
			}
		});

		applyThemeBackgrounds();
	}

	/**
	 * The hardware back key follows the same two cases as back_btn and returns true so the system
	 * does not also close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (findViewById(R.id.deleteCancel).getVisibility() == View.VISIBLE) {
				listView.setAdapter(adapter);
				findViewById(R.id.deleteCancel).setVisibility(View.GONE);
				findViewById(R.id.tv_edit).setVisibility(View.VISIBLE);
				findViewById(R.id.deleteConfirm).setVisibility(View.GONE);
			} else {
				finishWithAnimation(R.anim.tran_bottom_in,
						R.anim.tran_scale_up2);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both instances read the activity's messages list directly, so one notifyDataSetChanged per
	 * adapter is enough after the list changes; editMode selects the row layout with a checkbox
	 * and enables selection.
	 */
	private class MessageAdapter extends BaseAdapter {

		private Context context;
		private boolean editMode;

		public MessageAdapter(Context context) {
			this.context = context;
		}

		public MessageAdapter(Context context, boolean editMode) {
			this.context = context;
			this.editMode = editMode;
		}

		@Override
		public int getCount() {
			return messages.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			// Each adapter inflates only its own layout and caches the looked-up views in a
			// ViewHolder tag; the checkBox field stays null for plain rows and is touched only
			// when editMode is set.
			if (convertView == null) {
				holder = new ViewHolder();
				if (editMode) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.msg_list_item_ex, parent, false);
					holder.titleView = (TextView) convertView
							.findViewById(R.id.title);
					holder.contentView = (TextView) convertView
							.findViewById(R.id.content);
					holder.timeView = (TextView) convertView
							.findViewById(R.id.time);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.deleteSelect);
				} else {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.msg_list_item, parent, false);
					holder.titleView = (TextView) convertView
							.findViewById(R.id.title);
					holder.contentView = (TextView) convertView
							.findViewById(R.id.content);
					holder.timeView = (TextView) convertView
							.findViewById(R.id.time);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The device name and a limit of 10 go through Ellipsizer before display.
			holder.titleView.setText(Ellipsizer.ellipsize(10, messages.get(
					position).getDeviceName()));
			int type = messages.get(position).getNotificationType();

			// Content is msg_title, a space and a label chosen by NotificationType; types 1 and 2
			// also append the server Message in parentheses, and an unlisted type such as 99 shows
			// msg_title followed by the raw Message.
			switch (type) {
			case 1:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(
								R.string.vibrationhpi_warning)
						+ "("
						+ messages.get(position).getMessage() + ")");
				break;
			case 2:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources()
								.getString(R.string.temperature_warning)
						+ "("
						+ messages.get(position).getMessage() + ")");
				break;
			case 3:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources()
								.getString(R.string.forcealarm_warning));
				break;
			case 4:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.batteryalarm));
				break;
			case 5:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.lowpowerwarning));
				break;
			case 6:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.externalsosopened));
				break;
			case 7:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(2131427398));
				break;
			case 8:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.externalsosclosed));
				break;
			case 9:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.lowvoltagealarm));
				break;
			case 10:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.internalpwr));
				break;
			case 11:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.socalarm));
				break;
			case 12:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.loolcbuttonpushed));
				break;
			case 13:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.dtc_osbdcon_alarm));
				break;
			case 14:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.gps_modoul_fault));
				break;
			case 15:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.abnormal_shutdown));
				break;
			case 28:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(2131427606));
				break;
			case 29:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(2131427336));
				break;
			case 31:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.assert_title));
				break;
			case 32:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.report_fall_title));
				break;
			case 33:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(
								R.string.locationFrequencySet));
				break;
			case 34:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources()
								.getString(R.string.temperatureAlarm));
				break;
			case 35:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.limit_speed));
				break;
			case 51:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.start_by_accelerometer));
				break;
			case 52:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.start_by_obd));
				break;
			case 220:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources()
								.getString(R.string.externalpwralarm));
				break;
			case 221:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(
								R.string.internalpwr_removed));
				break;
			case 222:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(
								R.string.powerremovedwithoutengoff));
				break;
			case 223:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(
								R.string.threeaxisaccelerationsensor));
				break;
			case 224:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.oilelectcontrol));
				break;
			case 225:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(
								R.string.externalvoltagetoolow));
				break;
			case 280:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.acc_status_off));
				break;
			case 281:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.acc_status_on));
				break;
			case 282:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources()
								.getString(R.string.enterElectronicfence));
				break;
			case 283:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ getResources().getString(R.string.leaveElectronicfence));
				break;
			default:
				holder.contentView.setText(getResources().getString(
						R.string.msg_title)
						+ " "
						+ messages.get(position).getMessage());
				break;
			}

			// DeviceUTCTime is passed through FormatUtil.formatTime before display.
			holder.timeView.setText(FormatUtil.formatTime(messages.get(
					position).getDeviceUTCTime()));

			// Recycled rows keep their previous check state, so each bind resets the box from
			// selectedIds for the message now at this position.
			if (editMode) {
				holder.checkBox.setChecked(false);
				if (selectedIds.containsKey(messages.get(position)
						.getExceptionID())) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}

				// The listener is replaced on every bind so it captures the current position;
				// ticking a row whose message has ExceptionID 57 stores 57 mapped to "57", and
				// unticking removes that key.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) {
							selectedIds
									.put(messages.get(position).getExceptionID(),
											String.valueOf(messages
													.get(position)
													.getExceptionID()));
						} else {
							selectedIds.remove(messages.get(position)
									.getExceptionID());
						}
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Cached row views stored as the convertView tag; checkBox is filled only for the edit-mode
	 * layout.
	 */
	class ViewHolder {
		TextView titleView;
		TextView contentView;
		TextView timeView;
		CheckBox checkBox;
	}

}
