/*
 * Shows the tracked devices on a map, with a side drawer that lists user accounts and their
 * devices as a tree. The selection is stored in preferences. "SelectDevices" holds a
 * comma-separated id string for the current "SelectUserID", and "SelectDeviceID" holds the device
 * in focus. A 15-second countdown polls the locations of the selected devices. Every WebRequest
 * reports back to onResponse, which dispatches on the request code: 0 single location, 1 device
 * list, 2 location list, 3 address, 4 command, 5 login check. deviceMap keeps the newest Product
 * per device id and feeds the markers, the distance line and the info window. App.getUserList() is
 * a flat list whose depth and parentId fields encode the drawer tree.
 */
package com.yw.yuntrack;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.DeviceDao;
import app.db.LocationDao;
import app.db.UserDao;
import app.utils.Ellipsizer;
import app.utils.FormatUtil;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.maputils.YWMap;
import com.yw.model.Product;
import com.yw.model.StatusHolder;
import com.yw.model.UserProfile;
import com.yw.model.VehicleInfo;
import com.yw.model.YWLatLng;
import com.yw.views.BottomMenuDialog;
import com.yw.views.ToastUtil;
import com.yw.yuntrack.service.MService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, long-click and response listener for everything it starts, so each handler
 * switches on a view id or a request code.
 */
public class MainUser extends BaseFragmentActivity implements View.OnClickListener,
		WebRequest.ResponseListener, View.OnLongClickListener {
	private DrawerLayout drawerLayout;
	private RelativeLayout leftDrawerPanel;
	private RelativeLayout bottomPanel;
	/**
	 * Panel that Back closes when canExit is false. In this class it is only ever assigned
	 * leftDrawerPanel.
	 */
	private View openedPanel;
	/**
	 * Tracks the drawer state for the menu button toggle. DrawerStateListener keeps it in step
	 * with swipes as well as taps.
	 */
	private boolean drawerOpen = false;
	private ImageView avatarView;

	YWMap mapView;

	private TextView userNameView;
	private TextView countdownView;
	private TextView unreadBadge;
	private TextView selectionHint;
	private TextView distanceView;

	private ListView deviceListView;
	private DeviceListAdapter deviceAdapter;
	private RefreshTimer refreshTimer;

	private CheckBox layerCheckBox;

	/**
	 * Set by a long press on viewPoint and cleared by a short press. While it is true, map
	 * scrolling is off and each location poll recentres on the selected device.
	 */
	boolean followingDevice;
	/**
	 * Set by a long press on followUser. While it is true, every user location update moves the
	 * camera, and viewAll and viewPoint cycling are ignored.
	 */
	boolean followingSelf;

	/**
	 * True until the first location list has been drawn, so that draw centres the map on the
	 * selected device. It becomes true again when the search screen reports a changed selection.
	 */
	private boolean needsCenter = true;
	private boolean hasUserLocation = false;
	/**
	 * Controls whether redraws reopen the selected marker's info window. Tapping the
	 * already-selected marker flips it, so the user can dismiss the window without later polls
	 * reopening it.
	 */
	private boolean autoCenter = true;

	private double userLat;
	private double userLng;

	/**
	 * Position in the selection id list that the viewPoint button cycles through. It wraps to 0
	 * after the last id.
	 */
	private int rotateIndex;
	/**
	 * Counts ids tried without a loaded location during one call of nextRotatedDevice. It bounds
	 * the recursion to one pass over the list.
	 */
	private int rotateMisses;
	/**
	 * Time of the last Back press that showed the exit hint. A second press within 2000 ms exits.
	 */
	private long lastBackPressTime;

	public Activity activity;

	/**
	 * Only devices whose location has arrived are present, keyed by device id. Removing an entry
	 * drops the device from the next marker redraw.
	 */
	private Map<Integer, Product> deviceMap;

	private DeviceDao deviceDao;
	private UserDao userDao;

	/**
	 * Gates refreshLocations so that timer-driven polling does nothing between onPause and
	 * onResume.
	 */
	private boolean resumed;

	/**
	 * False while any drawer is open, so Back closes the drawer instead of counting toward exit.
	 */
	private boolean canExit = true;

	private View popupView;

	/**
	 * Text body built by the last updateInfoWindow call, reused to prefill the next freshly
	 * inflated popup.
	 */
	String infoText;

	private TextView infoView;
	private Button historyButton;
	private Button deviceButton;
	private Button moreButton;

	private int permissionRequestCode = 1;



	private LocationDao locationCache;

	/**
	 * Renders App.getUserList() as an indented tree. nodeType 0 rows are user nodes that carry a
	 * user; other rows carry a vehicle. The adapter reads the shared list on every call, so any
	 * code that changes the list must call notifyDataSetChanged afterwards.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private Context context;

		public DeviceListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return App.getUserList().size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; callers look rows up in App.getUserList() directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycles rows through a ViewHolder stored in the view tag, so each branch below must
			// reset every image and colour it uses.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_vehicle_list, parent, false);
				holder.nameView = (TextView) convertView.findViewById(R.id.title);
				holder.checkView = (ImageView) convertView.findViewById(R.id.image);
				holder.typeView = (ImageView) convertView.findViewById(R.id.imageView);
				holder.iconView = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.actionButton = (ImageButton) convertView.findViewById(R.id.imageButton);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resets the action icon because a recycled row may have shown a device, which uses
			// icon_fx.
			holder.actionButton.setImageResource(R.drawable.car_setting);
			// 机构ID为0代表该项显示的是机构信息，反之则为设备信息
			if (App.getUserList().get(position).nodeType == 0) {
				holder.nameView.setText(Ellipsizer.ellipsize(10,
						App.getUserList().get(position).user.getUserName()));
				holder.nameView.setTextColor(getResources().getColor(R.color.black));
				holder.typeView.setImageResource(R.drawable.menu_business);

				// Indents by 50 pixels per tree level. For example, depth 2 gives a left padding
				// of 100, while the other paddings stay as inflated.
				holder.iconView.setPadding(App.getUserList().get(position).depth * 50,
						holder.iconView.getPaddingTop(),
						holder.iconView.getPaddingRight(),
						holder.iconView.getPaddingBottom());
				// 根据下一项是否为该节点的子节点显示展开或收起图标
				if (position == App.getUserList().size() - 1) {
					// The last row has no following row to compare with, so it gets the down icon.
					holder.iconView.setImageResource(R.drawable.little_down);
				} else {
					// The next row is deeper only when this node's children are currently inserted
					// below it. For example, depths 1 then 2 give the right icon, and depths 1
					// then 1 give the down icon.
					if (App.getUserList().get(position).depth < App.getUserList().get(position + 1).depth) {
						holder.iconView.setImageResource(R.drawable.little_right);
					} else {
						holder.iconView.setImageResource(R.drawable.little_down);
					}
				}

				// 根据选中状态显示选框图标
				if (!App.getUserList().get(position).selected) {
					holder.checkView.setImageResource(R.drawable.dr_uncheck);
				} else {
					holder.checkView.setImageResource(R.drawable.dr_check);
				}

				// All three branches re-request this node's devices with the current selection
				// string. The expanded case first removes the inserted children, so the code 1
				// response can reinsert a fresh subtree.
				holder.actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (App.getUserList().get(position).nodeType == 0) {
							if (position == App.getUserList().size() - 1) {
								fetchDeviceList(
										App.getUserList().get(position).user.getUserId(),
										PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper
												.getInstance().getInt("SelectUserID")));
							} else {
								if (App.getUserList().get(position).depth < App.getUserList().get(position + 1).depth) {
									// 该节点已展开，先删除其所有子节点再重新请求
									removeChildItems(position);
									fetchDeviceList(
											App.getUserList().get(position).user.getUserId(),
											PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper
													.getInstance().getInt("SelectUserID")));
								} else {
									fetchDeviceList(
											App.getUserList().get(position).user.getUserId(),
											PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper
													.getInstance().getInt("SelectUserID")));
								}
							}
						}
					}
				});
			} else {
				holder.nameView.setText(Ellipsizer.ellipsize(12, App.getUserList().get(position).vehicle.getDeviceName()));

				// The status text picks the icon and name colour: "Move" is green, "Stop" is
				// yellow, and any other value, such as "Offline", is gray.
				if (App.getUserList().get(position).vehicle.getCarNowStatus().equals("Move")) {
					holder.typeView.setImageResource(R.drawable.menu_carsmall2);
					holder.nameView.setTextColor(getResources().getColor(
							R.color.status_green));
				} else if (App.getUserList().get(position).vehicle.getCarNowStatus()
						.equals("Stop")) {
					holder.typeView.setImageResource(R.drawable.menu_carsmall4);
					holder.nameView.setTextColor(getResources().getColor(
							R.color.status_yellow));
				} else {
					holder.typeView.setImageResource(R.drawable.menu_carsmall12);
					holder.nameView.setTextColor(getResources().getColor(R.color.device_gray));
				}

				holder.iconView.setImageResource(R.drawable.little_none);
				holder.iconView.setPadding(App.getUserList().get(position).depth * 50,
						holder.iconView.getPaddingTop(),
						holder.iconView.getPaddingRight(),
						holder.iconView.getPaddingBottom());

				// 判断该设备是否为选中状态，若是则显示打钩图标，反之显示取消图标
				if (App.getUserList().get(position).selected) {
					holder.checkView.setImageResource(R.drawable.car_check);
				} else {
					holder.checkView.setImageResource(R.drawable.car_uncheck);
				}

				holder.actionButton.setImageResource(R.drawable.icon_fx);
			}

			return convertView;
		}
	}

	/**
	 * Cached child views of one list row, kept in the row's tag.
	 */
	static class ViewHolder {
		ImageView typeView, iconView, checkView;
		TextView nameView;
		ImageButton actionButton;
	}

	/**
	 * Uses request code 5. onResponse reads the reply as an integer, and 0 triggers a full logout.
	 */
	private void validateAppLogin() {
		final WebRequest appLoginReq = new WebRequest(activity, "http://api.tracker.example/AppService.asmx", 5, false, "ValidAppLogin");
		HashMap<String, Object> appLoginParams = new HashMap<>();
		appLoginParams.put("URL", PrefsHelper.getInstance().getString("ServerPath"));

		appLoginReq.setResponseListener(this);
		appLoginReq.execute(appLoginParams);
	}

	/**
	 * Polls the locations of every selected device in one request, code 2. It returns early while
	 * paused or when nothing is selected, so the timer can keep firing harmlessly.
	 */
	private void refreshLocations() {
		if (!resumed) {
			return;
		}

		if (TextUtils.isEmpty(PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"))))
			return;
		WebRequest deviceReq = new WebRequest(activity, 2, false, "GetLocationList");
		HashMap<String, Object> deviceParams = new HashMap<>();
		deviceParams.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		deviceParams.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		deviceParams.put("deviceIds", PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID")));
		deviceParams.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		deviceParams.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		deviceParams.put("language", Locale.getDefault().toString());

		deviceReq.setResponseListener(this);
		deviceReq.execute(deviceParams);
	}

	/**
	 * 获取设备的地址信息：非中文环境且尚未获取过时通过地图反查地址，否则向服务器请求地址
	 */
	private void fetchAddress(final Product deviceInfo) {
		// Outside Chinese locales, the first lookup for a Product uses the map's reverse geocoder.
		// Otherwise it asks the server, request code 3. The flag is set at the end in both paths,
		// so a second call on the same object goes to the server.
		if (!Locale.getDefault().toString().contains("zh") && !deviceInfo.isAddressLookedUp()) {
			mapView.reverseGeocode(deviceInfo.getLatitude(), deviceInfo.getLongitude(), Locale.getDefault().toString(), new YWMap.AddressCallback() {
				@Override
				public void onAddressResult(String address) {
					// The device may have been deselected before the geocoder answers, so the
					// address is stored only if the id is still mapped.
					if (deviceMap.containsKey(deviceInfo.getDeviceId()))
						deviceMap.get(deviceInfo.getDeviceId()).setAddress(address.trim());

					// Only an answer for the focused device rebuilds the info window. It passes
					// through addressHandler, whose handleMessage does the rebuild.
					if (deviceInfo.getDeviceId() == PrefsHelper.getInstance().getInt("SelectDeviceID")) {
						Message msg = new Message();
						msg.obj = address;
						addressHandler.sendMessage(msg);
					}
				}
			});
		} else {
			WebRequest addressReq = new WebRequest(activity, 3, false, "GetAddress");
			HashMap<String, Object> addressParams = new HashMap<>();
			addressParams.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
			addressParams.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
			addressParams.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
			addressParams.put("deviceId", deviceInfo.getDeviceId());
			addressParams.put("lat", String.valueOf(deviceInfo.getLatitude()));
			addressParams.put("lng", String.valueOf(deviceInfo.getLongitude()));
			addressParams.put("mapType", PrefsHelper.getInstance().getString("MapType"));
			addressParams.put("language", Locale.getDefault().toString());

			addressReq.setResponseListener(this);
			addressReq.execute(addressParams);
		}

		deviceInfo.setAddressLookedUp(true);
	}

	/**
	 * Request code 1. The reply stores the user's sub-users and devices in the DAOs and replaces
	 * the user's row in the drawer tree with a freshly loaded subtree.
	 */
	private void fetchDeviceList(int userId, String selectedDeviceIds) {
		final WebRequest listReq = new WebRequest(activity, 1, true, "GetDeviceList");
		HashMap<String, Object> listParams = new HashMap<>();
		listParams.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		listParams.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		listParams.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		listParams.put("userId", userId);
		listParams.put("devices", selectedDeviceIds);

		listReq.setResponseListener(this);
		listReq.execute(listParams);
	}

	/**
	 * Rebuilds every overlay from deviceMap. It clears the map, redraws the user marker when a fix
	 * exists, then adds a label view and a status/course icon for each device, keyed by the device
	 * id as text so marker callbacks can parse it back.
	 */
	private void refreshAllMarkers(boolean centerOnSelected) {
		mapView.clearOverlays();

		if (hasUserLocation) {
			mapView.addLocationMarker(userLat, userLng,
					R.drawable.blue_middle_point,
					getResources().getString(R.string.me), false);
		}

		Iterator<Map.Entry<Integer, Product>> iterator = deviceMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Product> entry = iterator.next();
			Product deviceInfo = entry.getValue();

			mapView.addMarkerView(deviceInfo.getLatitude(), deviceInfo.getLongitude(),
					createDeviceMarkerView(deviceInfo),
					String.valueOf(deviceInfo.getDeviceId()), false);
			mapView.addMarkerIcon(
					deviceInfo.getLatitude(),
					deviceInfo.getLongitude(),
					getMarkerIconRes(deviceInfo.getCarNowStatus(),
							deviceInfo.getCourse()), String.valueOf(deviceInfo.getDeviceId()), false);

			// For the focused device, this reopens its info window only when autoCenter is set,
			// redraws the distance line, and moves the camera only if the caller asked to.
			if (deviceInfo.getDeviceId() == PrefsHelper.getInstance().getInt("SelectDeviceID")) {
			    if (autoCenter) {
			        mapView.selectMarker(PrefsHelper.getInstance().getInt("SelectDeviceID"));
                }
				updateDistanceText();
				if (centerOnSelected) {
					mapView.moveCamera(deviceInfo.getLatitude(), deviceInfo.getLongitude(), needsCenter);
				}
			} else {
				mapView.addMarkerView(deviceInfo.getLatitude(),
						deviceInfo.getLongitude(),
						createDeviceMarkerView(deviceInfo),
						String.valueOf(deviceInfo.getDeviceId()), false);
				mapView.addMarkerIcon(
						deviceInfo.getLatitude(),
						deviceInfo.getLongitude(),
						getMarkerIconRes(deviceInfo.getCarNowStatus(),
								deviceInfo.getCourse()), String.valueOf(deviceInfo.getDeviceId()), false);
			}

			// While the focused device is mapped, its label and icon are added again at the end of
			// each iteration under the same id key.
			if (deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")) != null) {
				mapView.addMarkerView(
						deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLatitude(),
						deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLongitude(),
						createDeviceMarkerView(deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID"))),
						String.valueOf(PrefsHelper.getInstance().getInt("SelectDeviceID")), false);
				mapView.addMarkerIcon(
						deviceMap.get(PrefsHelper.getInstance()
                                .getInt("SelectDeviceID")).getLatitude(),
						deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLongitude(),
						getMarkerIconRes(deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getCarNowStatus(), deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getCourse()),
						String.valueOf(PrefsHelper.getInstance().getInt("SelectDeviceID")), false);
			}
		}
	}

	/**
	 * Counts down 15 s in 1 s ticks. onFinish polls and then calls start() again, which gives a
	 * repeating cycle. Clicks and onResume call onFinish directly to poll at once.
	 */
	class RefreshTimer extends CountDownTimer {
		public RefreshTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			refreshLocations();
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the whole seconds left as two digits. For example, 9400 ms gives 9 and
			// displays "09".
			DecimalFormat df = new DecimalFormat("00");
			countdownView
					.setText(df.format(millisUntilFinished / 1000L));
		}
	}

	/**
	 * Sends a command to the focused device as request code 4. The reply code picks the toast: 1
	 * succeeded, 13 refused, any other value failed.
	 */
	private void sendCommand(String commandType, String commandParam, int emptyCount) {
		WebRequest cmdReq = new WebRequest(activity, 4, true,
				"SendCommand");
		HashMap<String, Object> cmdParams = new HashMap<>();
		cmdParams.put("loginName",
				PrefsHelper.getInstance().getString("LoginName"));
		cmdParams.put("password",
				PrefsHelper.getInstance().getString("LoginPwd"));
		cmdParams.put("loginType",
				PrefsHelper.getInstance().getInt("LoginMode"));
		cmdParams.put("deviceId", PrefsHelper.getInstance().getInt("SelectDeviceID"));
		cmdParams.put("commandType", commandType);
		cmdParams.put("commandParam", commandParam);

		cmdReq.setResponseListener(this);
		cmdReq.execute(cmdParams);
	}

	/**
	 * Does nothing unless there is a user fix and the focused device is in deviceMap. Distances
	 * above 1000 m are shown as whole kilometres rounded half-up: 1500 m gives 1.5, shown as
	 * "2km". Smaller values are truncated to metres: 999.7 gives "999m", and exactly 1000 stays
	 * "1000m".
	 */
	void updateDistanceText() {
		if (hasUserLocation && deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")) != null) {
			double lat = deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLatitude();
			double lng = deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLongitude();
			mapView.drawLineBetween(new YWLatLng(userLat, userLng), new YWLatLng(lat, lng));
			double distance = mapView.calculateDistance(new YWLatLng(
					userLat, userLng), new YWLatLng(lat, lng));
			String result;
			if (distance > 1000) {
				double num = distance / 1000;
				BigDecimal bg = new BigDecimal(String.valueOf(num));
				result = bg.setScale(0, BigDecimal.ROUND_HALF_UP) + "km";
				distanceView.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.punctuation2) + result);
			} else {

				result = String.valueOf((int) distance) + "m";
				distanceView.setText(getResources().getString(R.string.distance) + getResources().getString(R.string.punctuation2)+ result);
			}
		}
	}

	/**
	 * Opens the bottom menu used when MapTypeInt is 3. deviceId must be in deviceMap, because the
	 * dialog title is that device's name. A dialog still showing from an earlier tap is cancelled
	 * first.
	 */
	private void showDeviceMenu(int deviceId) {
		if (infoDialog != null) {
			infoDialog.cancel();
		}
		infoDialog = new BottomMenuDialog(activity,
				deviceMap.get(deviceId).getDeviceName());
		infoDialog.show();
		infoDialog.firstButton.setText(R.string.history_track);
		infoDialog.secondButton
				.setText(R.string.device_detail);
		infoDialog.closeButton
				.setText(R.string.more_settings);

		infoDialog.firstButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				infoDialog.cancel();
				Intent intent = new Intent(activity, HistoryTrack.class);
				startActivity(intent);
			}
		});
		infoDialog.secondButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				infoDialog.cancel();
				startActivity(new Intent(activity, MainDevice.class));
			}
		});
		infoDialog.closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				infoDialog.cancel();
				startActivity(new Intent(activity, More.class));
			}
		});

	}

	/**
	 * Handles the return from SearchDevice, request 0. The tree is reset to one root row for the
	 * selected user and refetched. The map is emptied if the new selection is empty. A "ChangeID"
	 * extra of 1 forces recentring and an immediate poll.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			App.getUserList().clear();
			App.getUserList().add(
					userDao.getUserNode(PrefsHelper.getInstance().getInt("SelectUserID")));
			fetchDeviceList(
					PrefsHelper.getInstance().getInt("SelectUserID"),
					PrefsHelper.getInstance().getStringById("SelectDevices",
							PrefsHelper.getInstance().getInt("SelectUserID")));

			if (TextUtils.isEmpty(PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper
					.getInstance().getInt("SelectUserID")))) {
				deviceMap.clear();
				mapView.clearOverlays();
			}

			if (data.getIntExtra("ChangeID", 0) == 1) {
				needsCenter = true;
				refreshLocations();
			}
		}
	}

	/**
	 * Recolours the header and footer from the style config and colours the clear-selection hint
	 * blue only when something is selected. It also shows the selected user's name cut to 8
	 * characters.
	 */
	private void refreshHeader() {
		findViewById(R.id.header_main).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.footer_main).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelDrawableRes());

		if (!TextUtils.isEmpty(PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID")))) {
			selectionHint.setTextColor(getResources().getColor(R.color.blue));
		} else {
			selectionHint.setTextColor(getResources().getColor(
					R.color.divide_dark));
		}

		userNameView.setText(Ellipsizer.ellipsize(8, userDao.getUser(PrefsHelper.getInstance().getInt("SelectUserID")).getUserName()));
		// Only element 0 is compared. When the root row is the selected user, it takes the header
		// name and the list is redrawn once, and the loop then stops.
		for (int i = 0; i < App.getUserList().size(); i++) {
			if (PrefsHelper.getInstance().getInt("SelectUserID") == App
					.getUserList().get(0).user.getUserId()) {
				App.getUserList()
						.get(0)
						.user.setUserName(
								userNameView.getText().toString().trim());

				deviceAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Removes the rows that directly follow parentIndex and belong to that parent. User children
	 * are handled recursively first, because their own children sit right after them. For example,
	 * with [A, B(user of A), b1(of B), d1(of A)], removing from index 1 clears b1, then B, then
	 * d1.
	 */
	private void removeChildItems(int parentIndex) {
		int i = parentIndex + 1;
		// 删除后下一项移至当前下标，因此下标不变
		while (i < App.getUserList().size()
				&& App.getUserList().get(i).parentId == App.getUserList()
						.get(parentIndex).user.getUserId()) {
			if (App.getUserList().get(i).nodeType == 0) {
				removeChildItems(i);
			}
			App.getUserList().remove(i);
		}
	}

	/**
	 * Pushes the selection state up the tree. A parent counts as selected if the database shows
	 * any of its devices or direct child users selected. Its row above position and its database
	 * record are updated, then the same check runs for its parent. The climb stops when the parent
	 * id is not a stored user. Callers must write the changed row to the database first, because
	 * only stored state is read.
	 */
	private void syncParentSelection(int position) {
		if (!userDao.hasUser(App.getUserList().get(position).parentId)) {
			return;
		}

		List<StatusHolder> deviceNodes = deviceDao
				.getDevicesByParent(App.getUserList().get(position).parentId);

		// Uses the same "0"/"1" text as the IsSelected column, so the value can be written
		// unchanged.
		String selectedPref = "0";
		Iterator<StatusHolder> deviceIterator = deviceNodes.iterator();
		while (deviceIterator.hasNext()) {
			StatusHolder deviceItem = deviceIterator.next();
			if (deviceItem.selected) {
				selectedPref = "1";
				break;
			}
		}

		if (selectedPref.equals("0")) {
			List<StatusHolder> childUsers = userDao
					.getUsersByParentId(App.getUserList().get(position).parentId);

			Iterator<StatusHolder> userIterator = childUsers.iterator();
			while (userIterator.hasNext()) {
				if (userIterator.next().selected) {
					selectedPref = "1";
					break;
				}
			}
		}

		for (int i = 0; i < position; i++) {
			if (App.getUserList().get(i).nodeType == 0
					&& App.getUserList().get(i).user.getUserId() == App.getUserList()
							.get(position).parentId) {
				ContentValues cv = new ContentValues();
				cv.put("IsSelected", selectedPref);
				userDao.updateUserValues(
						App.getUserList().get(position).parentId, cv);
				App.getUserList().get(i).selected = selectedPref.equals("1");
				App.getUserList().get(i).user.setIsSelected(selectedPref);
				syncParentSelection(i);
				break;
			}
		}
	}

	/**
	 * 初始化地图信息窗口布局
	 */
	private void initPopupView() {
		// Inflates a new popup every time and rebinds the buttons, so the info window adapter
		// always returns the newest view through popupView.
		popupView = activity.getLayoutInflater().inflate(
				R.layout.custom_infowindow_yunbao, null);

		infoView = (TextView) popupView.findViewById(R.id.textView3);

		historyButton = (Button) popupView.findViewById(R.id.button2);
		deviceButton = (Button) popupView.findViewById(R.id.button1);
		moreButton = (Button) popupView.findViewById(R.id.button3);

		historyButton.setOnClickListener(this);
		deviceButton.setText(R.string.device_detail);
		deviceButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);

		// Map type 3 swaps which button group is visible in the popup.
		if (PrefsHelper.getInstance().getInt("MapTypeInt") == 3) {
			popupView.findViewById(R.id.button1_custom).setVisibility(View.INVISIBLE);
			popupView.findViewById(R.id.button3_custom).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 根据设备获取自定义图标样式显示提示信息
	 */
	private View createDeviceMarkerView(Product deviceInfo) {
		// Builds the text label drawn above a device icon. Offline, Move and Stop get a coloured
		// box; other statuses keep the layout's default look.
		View infoWindow = activity.getLayoutInflater().inflate(
				R.layout.marker_location_yunbao, null);
		TextView nameView = (TextView) infoWindow
				.findViewById(R.id.tv_custom_marker_text);

		if (deviceInfo.getCarNowStatus().equals("Offline")) {
			nameView.setBackgroundResource(R.drawable.gray_box);
			nameView.setTextColor(getResources().getColor(R.color.device_gray));
		} else if (deviceInfo.getCarNowStatus().equals("Move")) {
			nameView.setBackgroundResource(R.drawable.green_box);
			nameView.setTextColor(getResources().getColor(
					R.color.status_green));
		} else if (deviceInfo.getCarNowStatus().equals("Stop")) {
			nameView.setBackgroundResource(R.drawable.orange_box);
			nameView.setTextColor(getResources().getColor(
					R.color.status_yellow));
		}

		nameView.setText(deviceInfo.getDeviceName());

		return infoWindow;
	}

	/**
	 * Fills the popup for one device, which must not be null. The old infoText prefills the new
	 * view. The text is then rebuilt from the name, status, optional extra status, formatted time,
	 * speed while moving, and direction, and the address is appended last, with no_data when none
	 * is known.
	 */
	private void updateInfoWindow(Product deviceInfo) {
		initPopupView();
		if (!TextUtils.isEmpty(infoText)) {
			if (!TextUtils.isEmpty(deviceInfo.getAddress())) {
				infoView.setText(infoText
						+ getResources().getString(R.string.address)
						+ getResources().getString(R.string.punctuation2)
						+ deviceInfo.getAddress());
			} else {
				infoView.setText(infoText
						+ getResources().getString(R.string.address)
						+ getResources().getString(R.string.punctuation2)
						+ getResources().getString(R.string.no_data));
			}
		}

		// 获取设备方向信息
		String deviceDirection = "";
		// Maps the server's course words to localized direction names. Unrecognised text leaves
		// the direction blank.
		if (deviceInfo.getCourse().equals("due north")) {
			deviceDirection = getResources().getText(R.string.north)
					.toString();
		} else if (deviceInfo.getCourse().equals("northeast")) {
			deviceDirection = getResources().getText(R.string.northeast)
					.toString();
		} else if (deviceInfo.getCourse().equals("due east")) {
			deviceDirection = getResources().getText(R.string.east)
					.toString();
		} else if (deviceInfo.getCourse().equals("southeast")) {
			deviceDirection = getResources().getText(R.string.southeast)
					.toString();
		} else if (deviceInfo.getCourse().equals("due south")) {
			deviceDirection = getResources().getText(R.string.south)
					.toString();
		} else if (deviceInfo.getCourse().equals("southwest")) {
			deviceDirection = getResources().getText(R.string.southwest)
					.toString();
		} else if (deviceInfo.getCourse().equals("due west")) {
			deviceDirection = getResources().getText(R.string.west)
					.toString();
		} else if (deviceInfo.getCourse().equals("northwest")) {
			deviceDirection = getResources().getText(R.string.northwest)
					.toString();
		} else {
			deviceDirection = "";
		}

		String deviceStatus = "";
		// 获取设备当前状态
		if (deviceInfo.getCarNowStatus().equals("Offline")) {
			deviceStatus = getResources()
					.getText(R.string.offline).toString();
			// CarStopTime must be numeric text. Zero omits the bracketed duration, and any other
			// value is appended through FormatUtil.formatDuration.
			if (Double.valueOf(deviceInfo.getCarStopTime()) != 0) {
				deviceStatus = deviceStatus
						+ "("
						+ FormatUtil.formatDuration(Double.valueOf(deviceInfo
								.getCarStopTime())) + ")";
			}
		} else if (deviceInfo.getCarNowStatus().equals("Move")) {
			deviceStatus = getResources()
					.getText(R.string.moving).toString();
		} else if (deviceInfo.getCarNowStatus().equals("Stop")) {
			deviceStatus = getResources()
					.getText(R.string.stopping).toString();
			if (Double.valueOf(deviceInfo.getCarStopTime()) != 0) {
				deviceStatus = deviceStatus
						+ "("
						+ FormatUtil.formatDuration(Double.valueOf(deviceInfo
								.getCarStopTime())) + ")";
			}
		} else if (deviceInfo.getCarNowStatus().equals("LoggedOff")) {
			deviceStatus = getResources()
					.getText(R.string.logged_off).toString();
		} else if (deviceInfo.getCarNowStatus().equals("Arrears")) {
			deviceStatus = getResources()
					.getText(R.string.expired).toString();
		}

		infoText = deviceInfo.getDeviceName() + "\n"
				+ getResources().getString(R.string.status)
				+ getResources().getString(R.string.punctuation2)
				+ deviceStatus + "\n";
		if (!TextUtils.isEmpty(deviceInfo.getStatus())) {
			infoText += deviceInfo.getStatus() + "\n";
		}
		infoText += getResources().getString(R.string.time)
				+ getResources().getString(R.string.punctuation2)
				+ FormatUtil.formatTime(deviceInfo.getDeviceUtcDate()) + "\n";
		// The speed line appears only for a moving device whose speed text parses to a non-zero
		// float.
		if (deviceInfo.getCarNowStatus().equals("Move")
				&& Float.valueOf(deviceInfo.getSpeed()) != 0) {
			infoText += getResources().getString(R.string.speed)
					+ getResources().getString(R.string.punctuation2)
					+ deviceInfo.getSpeed() + "km/h\n";
		}
		infoText += getResources().getString(R.string.direction)
				+ getResources().getString(R.string.punctuation2)
				+ deviceDirection + "\n";

		if (TextUtils.isEmpty(deviceInfo.getAddress())) {
			infoView.setText(infoText
					+ getResources().getString(R.string.address)
					+ getResources().getString(R.string.punctuation2)
					+ getResources().getString(R.string.no_data));
		} else {
			infoView.setText(infoText
					+ getResources().getString(R.string.address)
					+ getResources().getString(R.string.punctuation2)
					+ deviceInfo.getAddress());
		}
	}

	/**
	 * Hands the device's OLat/OLng coordinates, not the display coordinates, to any installed map
	 * app through a geo: URI of the form "geo:lat,lng". If no app can handle the intent, a toast
	 * is shown.
	 */
	private void openNavigation(Product deviceInfo) {

		if (deviceInfo == null)
			return;

		try {

			Uri uri = Uri.parse("geo:" + deviceInfo.getOLatitude()
					+ "," + deviceInfo.getOLongitude());
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(mapIntent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showResText(
					R.string.msg_check_navigation_tool).show();
		}
	}

	// 侧拉菜单开关状态监听器
	private class DrawerStateListener extends
			DrawerLayout.SimpleDrawerListener {
		@Override
		public void onDrawerClosed(View drawerView) {
			canExit = true;
			if (drawerView == leftDrawerPanel) {
				drawerOpen = false;
			}
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			canExit = false;
			if (drawerView == leftDrawerPanel) {
				drawerOpen = true;
				deviceAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftMenuButton:
			// In this class openedPanel is always the left panel, so the button simply toggles it.
			if (openedPanel == leftDrawerPanel) {
				if (!drawerOpen) {
					drawerLayout.openDrawer(leftDrawerPanel);

					drawerOpen = true;
					openedPanel = leftDrawerPanel;
				} else {
					drawerLayout.closeDrawer(leftDrawerPanel);
					drawerOpen = false;
				}
			}
			break;
		case R.id.timerElement:
			// Forces an immediate poll and restarts the countdown.
			refreshTimer.onFinish();
			break;
		case R.id.refreshLayout:
			refreshTimer.onFinish();
			break;
		case R.id.userAvatar:
			startActivity(new Intent(activity, UserInfo.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.cb_trafficLayer:
			boolean selected = layerCheckBox.isChecked();
			mapView.setTrafficVisible(selected);
			break;
		case R.id.indicator:
			// Opening the message centre resets the stored unread count for the selected user.
			PrefsHelper.getInstance().putIntForLoginMode("UnReadMsg", PrefsHelper.getInstance().getInt("SelectUserID"), 0);
			startActivity(new Intent(activity, MsgCenter.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.selectButton:
			// Request code 0 is matched in onActivityResult.
			startActivityForResult(new Intent(activity, SearchDevice.class), 0);
			break;
		case R.id.settingButton:
			startActivity(new Intent(activity, Setting.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.zoomInMap:
			mapView.zoomIn();
			break;
		case R.id.zoomOutMap:
			mapView.zoomOut();
			break;
		case R.id.viewPoint:
			// A short press ends device following and restores the normal icons. When nothing is
			// followed, it jumps to the next selected device instead.
			if (followingDevice) {
				((ImageButton) findViewById(R.id.followUser))
						.setImageResource(R.drawable.icon_wzyb);
				((ImageButton) findViewById(R.id.viewPoint))
						.setImageResource(R.drawable.icon_zksb);
				((ImageButton) findViewById(R.id.viewAll))
						.setImageResource(R.drawable.icon_zxyt);
				followingDevice = false;
				mapView.setScrollEnabled(true);
			} else if (!followingSelf) {
				restoreSelectedDevice();
			}
			break;
		case R.id.viewAll:
			// Fitting all devices would fight the camera-follow modes, so it is skipped while
			// either is active. The user fix is included in the fitted points when known.
			if (followingSelf || followingDevice) {
				return;
			}
			Iterator<Map.Entry<Integer, Product>> iterator = deviceMap
					.entrySet().iterator();
			List<YWLatLng> points = new ArrayList<>();
			while (iterator.hasNext()) {
				Map.Entry<Integer, Product> entry = iterator.next();
				Product deviceInfo = entry.getValue();
				points.add(new YWLatLng(deviceInfo.getLatitude(), deviceInfo.getLongitude()));
			}
			if (hasUserLocation)
				points.add(new YWLatLng(userLat, userLng));
			mapView.zoomToFit(points);
			break;
		case R.id.followUser:
			if (hasUserLocation) {
				if (followingSelf) {
					((ImageButton) findViewById(R.id.followUser))
							.setImageResource(R.drawable.icon_wzyb);
					((ImageButton) findViewById(R.id.viewPoint))
							.setImageResource(R.drawable.icon_zksb);
					((ImageButton) findViewById(R.id.viewAll))
							.setImageResource(R.drawable.icon_zxyt);
					followingSelf = false;
					mapView.setScrollEnabled(true);
				} else if (!followingDevice) {
					// The third argument is true only when the current zoom level is below 12. The
					// same rule is used at every camera move in this class.
					mapView.moveCamera(userLat, userLng, mapView.getZoomLevel() < 12);
				}
			}
			break;
		case R.id.button2:
			Intent intent = new Intent(activity, HistoryTrack.class);
			startActivity(intent);
			break;
		case R.id.button1:
			Intent detailIntent = new Intent(activity, MainDevice.class);
			startActivity(detailIntent);
			break;
		case R.id.button3:
			Intent moreIntent = new Intent(activity, More.class);
			startActivity(moreIntent);
			break;
		case R.id.navigation:
			openNavigation(deviceMap.get(PrefsHelper
					.getInstance().getInt("SelectDeviceID")));
			break;
		case R.id.reposition_btn:
			sendCommand("CR", "", 0);
			break;
		case R.id.tv_remove_devices:
			// Clearing the selection leaves no focused device, so the command button is hidden.
			clearSelectedDevices();
			updateCommandButton(true);
			break;
		default:
			break;
		}
	}

	/**
	 * The first argument is the status text, which picks green for Move, orange for Stop, and gray
	 * for all others. The second argument, which callers pass the course, picks one of eight
	 * direction icons. An unrecognised course gives gps_point in every family.
	 */
	private int getMarkerIconRes(String type, String color) {
		if (type.equals("Move")) {
			if (color.equals("due north")) {
				return R.drawable.green_a;
			} else if (color.equals("northeast")) {
				return R.drawable.green_b;
			} else if (color.equals("due east")) {
				return R.drawable.green_k;
			} else if (color.equals("southeast")) {
				return R.drawable.green_g;
			} else if (color.equals("due south")) {
				return R.drawable.green_i;
			} else if (color.equals("southwest")) {
				return R.drawable.green_l;
			} else if (color.equals("due west")) {
				return R.drawable.green_j;
			} else if (color.equals("northwest")) {
				return R.drawable.green_c;
			} else {
				return R.drawable.gps_point;
			}
		} else if (type.equals("Stop")) {
			if (color.equals("due north")) {
				return R.drawable.orange_a;
			} else if (color.equals("northeast")) {
				return R.drawable.orange_b;
			} else if (color.equals("due east")) {
				return R.drawable.orange_k;
			} else if (color.equals("southeast")) {
				return R.drawable.orange_g;
			} else if (color.equals("due south")) {
				return R.drawable.orange_i;
			} else if (color.equals("southwest")) {
				return R.drawable.orange_l;
			} else if (color.equals("due west")) {
				return R.drawable.orange_j;
			} else if (color.equals("northwest")) {
				return R.drawable.orange_c;
			} else {
				return R.drawable.gps_point;
			}
		} else {
			if (color.equals("due north")) {
				return R.drawable.gray_a;
			} else if (color.equals("northeast")) {
				return R.drawable.gray_b;
			} else if (color.equals("due east")) {
				return R.drawable.gray_k;
			} else if (color.equals("southeast")) {
				return R.drawable.gray_g;
			} else if (color.equals("due south")) {
				return R.drawable.gray_i;
			} else if (color.equals("southwest")) {
				return R.drawable.gray_l;
			} else if (color.equals("due west")) {
				return R.drawable.gray_j;
			} else if (color.equals("northwest")) {
				return R.drawable.gray_c;
			} else {
				return R.drawable.gps_point;
			}
		}
	}

	/**
	 * Steps rotateIndex cyclically and returns the mapped device at that id, skipping ids that
	 * have no location yet. For example, with ids [5,7,9], rotateIndex 0 and only 9 loaded: index
	 * 1 misses, the call recurses, and index 2 returns device 9.
	 */
	private Product nextRotatedDevice(String[] deviceIds, Product device) {
		if (rotateIndex < deviceIds.length - 1) {
			rotateIndex++;
			device = deviceMap.get(Integer
					.valueOf(deviceIds[rotateIndex]));
		} else {
			rotateIndex = 0;
			device = deviceMap.get(Integer.valueOf(deviceIds[rotateIndex]));
		}
		// Null once every id has been tried and none is on the map yet.
		if (device == null && ++rotateMisses < deviceIds.length) {
			device = nextRotatedDevice(deviceIds, device);
		}
		// Resets after every return, including nested ones, so the next button press starts a
		// fresh pass.
		rotateMisses = 0;
		return device;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		// Inner classes and requests use activity as their Context, so it must be set before any
		// of them run.
		activity = this;
		findViewById(R.id.leftMenuButton).setOnClickListener(this);
		findViewById(R.id.indicator).setOnClickListener(this);
		findViewById(R.id.followUser).setOnClickListener(this);
		findViewById(R.id.viewPoint).setOnClickListener(this);
		findViewById(R.id.viewAll).setOnClickListener(this);
		findViewById(R.id.settingButton).setOnClickListener(this);
		findViewById(R.id.selectButton).setOnClickListener(this);
		findViewById(R.id.zoomInMap).setOnClickListener(this);
		findViewById(R.id.zoomOutMap).setOnClickListener(this);
		findViewById(R.id.navigation).setOnClickListener(this);
		findViewById(R.id.refreshLayout).setOnClickListener(this);
		findViewById(R.id.reposition_btn).setOnClickListener(this);

		findViewById(R.id.followUser).setOnLongClickListener(this);
		findViewById(R.id.viewPoint).setOnLongClickListener(this);

		avatarView = (ImageView) findViewById(R.id.userAvatar);
		avatarView.setOnClickListener(this);
		distanceView = (TextView) findViewById(R.id.distance);
		userNameView = (TextView) findViewById(R.id.name);
		countdownView = (TextView) findViewById(R.id.timerElement);
		countdownView.setOnClickListener(this);
		unreadBadge = (TextView) findViewById(R.id.tv_msgs);
		selectionHint = (TextView) findViewById(R.id.tv_remove_devices);
		selectionHint.setOnClickListener(this);
		deviceListView = (ListView) findViewById(R.id.listView1);
		layerCheckBox = (CheckBox) findViewById(R.id.cb_trafficLayer);
		layerCheckBox.setOnClickListener(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		leftDrawerPanel = (RelativeLayout) findViewById(R.id.leftDrawerPanel);
		openedPanel = leftDrawerPanel;
		bottomPanel = (RelativeLayout) findViewById(R.id.bottomPanel);

		drawerLayout.setDrawerShadow(R.drawable.shadow, GravityCompat.START);
		drawerLayout.setDrawerListener(new DrawerStateListener());
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// Creates mapView, so it must run before any map listener is registered below.
		initMap();

		mapView.setOnLocationChangeListener(new YWMap.LocationChangeListener() {

			@Override
			public void onLocationChanged(double lat, double lng) {
				// Stores the fix so distance, viewAll and followUser can use it, and redraws only
				// the user marker rather than all overlays.
				userLat = lat;
				userLng = lng;
				hasUserLocation = true;
				mapView.addLocationMarker(userLat, userLng,
						R.drawable.blue_middle_point, getResources().getString(R.string.me), false);
				if (followingSelf) {
					mapView.moveCamera(userLat, userLng, false);
				}
				updateDistanceText();
			}
		});

		mapView.setMarkerSelectListener(new YWMap.MarkerSelectListener() {
			@Override
			public boolean onMarkerSelect(String key, boolean infoWindowShown) {
			    // Non-numeric keys are not device markers, so the map's current window state is
			    // returned unchanged.
			    if (!TextUtils.isDigitsOnly(key)) {
                    return infoWindowShown;
                }
				// Tapping a different device focuses it, re-adds its marker, opens its window and
				// draws the distance line. The device must be in deviceMap for this to work.
				if (Integer.valueOf(key).intValue() != PrefsHelper.getInstance()
						.getInt("SelectDeviceID")) {
					PrefsHelper.getInstance().putInt("SelectDeviceID",
							Integer.valueOf(key));

					updateCommandButton(false);
					autoCenter = true;

					mapView.addMarkerView(deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLatitude(),
							deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLongitude(),
							createDeviceMarkerView(deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID"))),
							String.valueOf(PrefsHelper.getInstance().getInt("SelectDeviceID")), false);
					mapView.addMarkerIcon(
							deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLatitude(),
							deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getLongitude(),
							getMarkerIconRes(deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getCarNowStatus(),
									deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")).getCourse()),
							String.valueOf(PrefsHelper.getInstance().getInt("SelectDeviceID")), false);

					mapView.selectMarker(PrefsHelper.getInstance().getInt("SelectDeviceID"));
					updateDistanceText();
					infoWindowShown = true;
				} else {
				    // Tapping the focused marker toggles its window. Closing it also clears
				    // autoCenter so polls stop reopening it. For example, a shown window gives
				    // autoCenter false and returns false.
				    autoCenter = !infoWindowShown;
				    infoWindowShown = !infoWindowShown;
                }

				return infoWindowShown;
			}
		});

		locationCache = new LocationDao();
		// Created before the first poll, because location replies write into it.
		deviceMap = new HashMap<>();
		final String selectedDevices = PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(selectedDevices)) {
			refreshLocations();
		}

		mapView.setOnMapReadyListener(new YWMap.MapReadyListener() {
			@Override
			public void onCreate() {
				// With no saved selection, the map zooms out to level 3 and the drawer opens so
				// the user can pick devices.
				if (TextUtils.isEmpty(selectedDevices)) {
					mapView.setZoomLevel(3.0f);
					drawerLayout.openDrawer(leftDrawerPanel);
					drawerOpen = true;

					canExit = true;
					openedPanel = leftDrawerPanel;
				}

				mapView.setMyLocationEnabled(false);
			}
		});
		mapView.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(String name) {
				// Only device markers get the custom window. The window is rebuilt from deviceMap
				// each time it is requested.
				if (!TextUtils.isDigitsOnly(name)) {
				    return null;
                }
				updateInfoWindow(deviceMap.get(Integer.valueOf(name)));
				return popupView;
			}
		});

		if (PrefsHelper.getInstance().getInt("MapTypeInt") == 3) {
			mapView.setMarkerClickListener(new YWMap.MarkerClickListener() {
				@Override
				public void onMarkerClick(final int id) {
					showDeviceMenu(id);
				}
			});
		}
		userDao = new UserDao();
		deviceDao = new DeviceDao();

		deviceAdapter = new DeviceListAdapter(MainUser.this);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// 机构ID不为0代表该项显示的是设备信息，反之则为机构信息

				if (App.getUserList().get(position).nodeType != 0) {
					// Device rows carry their own selected flag and the vehicle's IsSelected text;
					// both are updated together below.
					boolean selected = App.getUserList().get(position).selected;

					if (selected) {
						// 已选中的设备若不在当前可视区域内则移至该设备并选中，否则取消选中
						if (deviceMap.get(App.getUserList().get(position).vehicle.getDeviceId()) == null || mapView.isVisibleOnMap(deviceMap.get(App.getUserList().get(position).vehicle.getDeviceId()).getLatitude(),
								deviceMap.get(App.getUserList().get(position).vehicle.getDeviceId()).getLongitude(), bottomPanel)) {
							App.getUserList().get(position).vehicle.setIsSelected("0");
							App.getUserList().get(position).selected = false;
							deviceMap.remove(App.getUserList()
									.get(position).vehicle.getDeviceId());
							distanceView.setText(getResources().getString(R.string.distance));
							refreshAllMarkers(followingDevice);
						} else {
							mapView.moveCamera(deviceMap.get(App.getUserList().get(position).vehicle.getDeviceId()).getLatitude(),
									deviceMap.get(App.getUserList()
											.get(position).vehicle.getDeviceId()).getLongitude(),
									mapView.getZoomLevel() < 12);

							PrefsHelper.getInstance().putInt("SelectDeviceID", App
									.getUserList().get(position).vehicle.getDeviceId());
							mapView.setSelectedDevice(App.getUserList().get(position).vehicle.getDeviceId());
							mapView.setTrackedDevice(App.getUserList().get(position).vehicle.getDeviceId());
							mapView.addMarkerView(
									deviceMap.get(App.getUserList()
											.get(position).vehicle.getDeviceId()).getLatitude(),
									deviceMap.get(App.getUserList()
											.get(position).vehicle.getDeviceId()).getLongitude(),
									createDeviceMarkerView(deviceMap.get(App
											.getUserList().get(position).vehicle
											.getDeviceId())),
									String.valueOf(App.getUserList()
											.get(position).vehicle.getDeviceId()), false);
							mapView.addMarkerIcon(
									deviceMap.get(App.getUserList()
											.get(position).vehicle.getDeviceId()).getLatitude(),
									deviceMap.get(App.getUserList()
											.get(position).vehicle.getDeviceId()).getLongitude(),
									getMarkerIconRes(deviceMap.get(App.getUserList().get(position).vehicle.getDeviceId()).getCarNowStatus(), deviceMap.get(App.getUserList().get(position).vehicle.getDeviceId()).getCourse()),
									String.valueOf(App.getUserList().get(position).vehicle.getDeviceId()), false);
							mapView.selectMarker(PrefsHelper.getInstance().getInt("SelectDeviceID"));
							updateDistanceText();
							return;
						}
					} else {
						// 判断该设备是否已选上限，以便限制选中设备数目
						if (PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID")).split(",").length >= 50) {
							ToastUtil.showResText(
											R.string.device_list_limited).show();
							return;
						}
						// LoggedOff devices cannot be selected; the row keeps "0".
						if (App.getUserList().get(position).vehicle.getCarNowStatus().equals("LoggedOff")) {
							App.getUserList().get(position).vehicle
									.setIsSelected("0");
							ToastUtil.showText("Logged Off").show();
							return;
						}
						App.getUserList().get(position).vehicle.setIsSelected("1");
						App.getUserList().get(position).selected = true;

						// Fetches this one device's location at once (code 0) instead of waiting
						// for the next poll.
						fetchLocation(App.getUserList().get(position).vehicle.getDeviceId());
						PrefsHelper.getInstance().putInt("SelectDeviceID", App.getUserList().get(position).vehicle.getDeviceId());
					}

					// Persists the row flag before syncParentSelection, which reads only stored
					// state.
					ContentValues cv = new ContentValues();
					cv.put("IsSelected", !App.getUserList().get(position).selected ? "0" : "1");
					deviceDao.updateDevice(App.getUserList().get(position).vehicle.getDeviceId(), cv);

					String preValue = PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"));
					boolean hideCommandButton = true;
					if (!TextUtils.isEmpty(preValue)) {
						if (!App.getUserList().get(position).selected) {
							// Rebuilds the id string without this device. For example, "5,7,9"
							// with 7 removed gives "5,9". A single-entry string such as "7" has no
							// comma and becomes "".
							String nextValue = "";
							if (preValue.contains(",")) {
								String[] preDevices = preValue.split(",");
								for (int i = 0; i < preDevices.length; i++) {
									if (!preDevices[i].equals(String.valueOf(App
											.getUserList().get(position).vehicle
											.getDeviceId()))) {
										if (!TextUtils.isEmpty(nextValue)) {
											nextValue += ","
													+ preDevices[i];
										} else {
											nextValue += preDevices[i];
										}
									}
								}
							}
							preValue = nextValue;
							PrefsHelper.getInstance().putStringById(
									"SelectDevices",
									PrefsHelper.getInstance().getInt(
											"SelectUserID"), preValue);
						} else {
							// Appends the new id. For example, "5" becomes "5,7".
							preValue += ","
									+ App.getUserList().get(position).vehicle
											.getDeviceId();
							PrefsHelper.getInstance().putStringById(
									"SelectDevices",
									PrefsHelper.getInstance().getInt(
											"SelectUserID"), preValue);
							hideCommandButton = false;
						}
					} else {
						preValue = String.valueOf(App.getUserList().get(position).vehicle.getDeviceId());
						PrefsHelper.getInstance().putStringById(
								"SelectDevices",
								PrefsHelper.getInstance().getInt(
										"SelectUserID"), preValue);
						hideCommandButton = false;
					}
					// The command button is hidden after a deselection and reconsidered for the
					// newly focused device after a selection.
					updateCommandButton(hideCommandButton);

					if (!TextUtils.isEmpty(preValue)) {
						selectionHint.setTextColor(getResources().getColor(R.color.blue));
					} else {
						selectionHint.setTextColor(getResources().getColor(R.color.divide_dark));
					}
					syncParentSelection(position);
					deviceAdapter.notifyDataSetChanged();
				} else {
					// For user rows: the last row appends its children from the DAOs if they are
					// loaded, otherwise it fetches them. An expanded row collapses. A loaded,
					// collapsed row inserts its sub-users and then its devices right after itself.
					// An unloaded one fetches them.
					if (position == App.getUserList().size() - 1) {
						if (App.getUserList().get(position).user.isChildrenLoaded()) {
							List<StatusHolder> subUserNodes = userDao
									.getUsersByParentId(App.getUserList()
											.get(position).user.getUserId());
							subUserNodes.addAll(deviceDao
									.getDevicesByParent(App.getUserList()
											.get(position).user.getUserId()));
							App.getUserList().addAll(subUserNodes);
							deviceAdapter.notifyDataSetChanged();
						} else {
							fetchDeviceList(
									App.getUserList().get(position).user.getUserId(),
									PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper
											.getInstance().getInt("SelectUserID")));
						}
						return;
					} else {
						if (App.getUserList().get(position).depth < App
								.getUserList().get(position + 1).depth) {
							removeChildItems(position);
							deviceAdapter.notifyDataSetChanged();
						} else if (App.getUserList().get(position).user.isChildrenLoaded()) {
							List<StatusHolder> subUserNodes = userDao
									.getUsersByParentId(App.getUserList()
											.get(position).user.getUserId());
							subUserNodes.addAll(deviceDao
									.getDevicesByParent(App
											.getUserList().get(position).user
											.getUserId()));
							App.getUserList()
									.addAll(position + 1, subUserNodes);

							deviceAdapter.notifyDataSetChanged();
							return;
						} else {
							fetchDeviceList(
									App.getUserList().get(position).user.getUserId(),
									PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper
											.getInstance().getInt("SelectUserID")));
							return;
						}
					}
				}
			}
		});

		deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// 判断当前点击选项是否为设备子节点，若是则弹出设备信息
				if (App.getUserList().get(position).nodeType == 0) {
					return true;
				}

				Intent intent = new Intent(activity, More.class);
				intent.putExtra("DeviceID", App.getUserList()
						.get(position).vehicle.getDeviceId());
				startActivity(intent);

				return true;
			}
		});

		// Starts the 15-second, 1-second-tick polling cycle described in RefreshTimer.
		refreshTimer = new RefreshTimer(15000L, 1000L);
		refreshTimer.start();

		// Starts MService only when isXgEnabled is false and the "IsNoti" preference is on.
		if (!PrefsHelper.getInstance().isXgEnabled()) {
			if (PrefsHelper.getInstance().getBoolean("IsNoti")) {
				startService(new Intent(this, MService.class));
			}
		}

		// Registers the receiver before the badge is first drawn in onResume, then handles a
		// launch "type" extra, the command button, the login check and the permission prompt.
		registerUnreadReceiver();
		openMsgCenterIfRequested();
		updateCommandButton(false);
		validateAppLogin();
		checkPermissions();
	}

	/**
	 * With several selected ids, this rotates to the next loaded device and focuses it. With one
	 * id, that id is focused directly, and the camera moves only if its location is already in
	 * deviceMap.
	 */
	private void restoreSelectedDevice() {
		final String selectedDevices = PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(selectedDevices)) {
			Product nextDevice = null;
			if (selectedDevices.contains(",")) {
			    nextDevice = nextRotatedDevice(selectedDevices.split(","), nextDevice);
				if (nextDevice == null)
					return;
				PrefsHelper.getInstance().putInt("SelectDeviceID", nextDevice.getDeviceId());

				updateCommandButton(false);
				mapView.setSelectedDevice(nextDevice.getDeviceId());
				mapView.setTrackedDevice(nextDevice.getDeviceId());
				mapView.addMarkerView(nextDevice.getLatitude(),
						nextDevice.getLongitude(),
						createDeviceMarkerView(nextDevice),
						String.valueOf(nextDevice.getDeviceId()), false);
				mapView.addMarkerIcon(
						nextDevice.getLatitude(),
						nextDevice.getLongitude(),
						getMarkerIconRes(nextDevice.getCarNowStatus(),
								nextDevice.getCourse()), String.valueOf(nextDevice.getDeviceId()), false);
			} else {
                nextDevice = deviceMap.get(Integer.valueOf(selectedDevices));
                PrefsHelper.getInstance().putInt("SelectDeviceID", Integer.valueOf(selectedDevices));
				updateCommandButton(false);
			}

			updateDistanceText();

			if (nextDevice != null) {
				mapView.moveCamera(nextDevice.getLatitude(), nextDevice.getLongitude(), mapView.getZoomLevel() < 12);
				if (autoCenter) {
					mapView.selectMarker(PrefsHelper.getInstance().getInt("SelectDeviceID"));
				}
			}
		}
	}

	private void fetchLocation(int id) {
		// Request code 0. The reply adds this device's marker and, if it is the focused device,
		// puts it in deviceMap.
		WebRequest locationReq = new WebRequest(activity, 0, true, "GetLocation");
		HashMap<String, Object> locationParams = new HashMap<>();
		locationParams.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		locationParams.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		locationParams.put("deviceId", id);
		locationParams.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		locationParams.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		locationParams.put("language", Locale.getDefault().toString());

		locationReq.setResponseListener(this);
		locationReq.execute(locationParams);
	}

	private void initMap() {
		// Replaces whatever fragment is in mapContainer with a new map fragment that receives the
		// argument bundle.
		mapView = new YWMap();
		Bundle args = new Bundle();
		args.putString("key", "");
		mapView.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.mapContainer, mapView).commit();
	}

	private void checkPermissions() {
		// Runtime permissions exist only from API 23. If any of the three is missing, all three
		// are requested together.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		int check1 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		int check2 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int check3 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (check1 != PackageManager.PERMISSION_GRANTED
				|| check2 != PackageManager.PERMISSION_GRANTED
				|| check3 != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE },
					permissionRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (grantResults.length == 1) {
			int grantResult = grantResults[0];
		}
	}

	/**
	 * Redraws the unread badge whenever the unread-message broadcast arrives.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnreadBadge();
		}
	};

	private void registerUnreadReceiver() {
		IntentFilter filter = new IntentFilter(
				"YunTrack.BrodcastForUnreadMsg");
		// Priority 5 orders this receiver among others for the same action when the broadcast is
		// ordered.
		filter.setPriority(5);
		registerReceiver(unreadReceiver, filter);
	}

	private void openMsgCenterIfRequested() {
		Intent intent = getIntent();
		// A launch intent with any "type" extra opens the message centre on top; -1 means the
		// extra is absent.
		int code = intent.getIntExtra("type", -1);

		if (code != -1) {
			startActivity(new Intent(activity, MsgCenter.class));
		}
	}

	private void updateUnreadBadge() {
		int unreadCount = PrefsHelper.getInstance().getIntForLoginMode("UnReadMsg",
				PrefsHelper.getInstance().getInt("SelectUserID"));
		// Hides the badge at zero or below and caps the text. For example, 150 shows "99+".
		if (unreadCount > 0) {
			if (unreadCount > 99) {
				unreadBadge.setText("99+");
			} else {
				unreadBadge.setText(String.valueOf(unreadCount));
			}
			unreadBadge.setVisibility(View.VISIBLE);
		} else {
			unreadBadge.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the activity as not resumed so any late poll returns early.
		resumed = false;
		unregisterUnreadReceiver();
	}

	private void unregisterUnreadReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that exception is ignored here.
		try {
			unregisterReceiver(unreadReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Clears every row's selected flag and writes "0" to the database for rows stored as "1". It
	 * then empties the stored id string, deviceMap and all overlays, keeping only the user marker.
	 * It returns early if nothing is selected.
	 */
	private void clearSelectedDevices() {
		String preValue = PrefsHelper.getInstance().getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"));
		if (TextUtils.isEmpty(preValue))
			return;
		for (int i = 0; i < App.getUserList().size(); i++) {
			App.getUserList().get(i).selected = false;
			if (App.getUserList().get(i).nodeType == 0) {
				if (App.getUserList().get(i).user.getIsSelected().equals("1")) {
					App.getUserList().get(i).user.setIsSelected("0");
					ContentValues cv = new ContentValues();
					cv.put("IsSelected", App.getUserList().get(i).user.getIsSelected());

					userDao.updateUserValues(App.getUserList().get(i).user.getUserId(),
							cv);
				}
			} else {
				if (App.getUserList().get(i).vehicle.getIsSelected().equals("1")) {
					App.getUserList().get(i).vehicle.setIsSelected("0");
					ContentValues cv = new ContentValues();
					cv.put("IsSelected", App.getUserList().get(i).vehicle.getIsSelected());

					deviceDao.updateDevice(App.getUserList().get(i).vehicle.getDeviceId(),
							cv);
				}
			}
		}

		selectionHint.setTextColor(getResources().getColor(
				R.color.divide_dark));
		deviceAdapter.notifyDataSetChanged();
		PrefsHelper.getInstance().putStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"), "");
		deviceMap.clear();
		mapView.clearOverlays();
		distanceView.setText(getResources().getString(R.string.distance));
		if (hasUserLocation) {
			mapView.addLocationMarker(userLat, userLng,
					R.drawable.blue_middle_point,
					getResources().getString(R.string.me), false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// While a drawer is open, Back closes it. Otherwise the first press shows a hint, and
			// a second press within 2 s finishes the activity and ends the process.
			if (canExit) {
				if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
					ToastUtil.showResText(
							R.string.push_back_pressed).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					finish();

					overridePendingTransition(R.anim.out_scale, R.anim.in_scale);
					System.exit(0);
					super.onBackPressed();
				}
			} else {
				drawerLayout.closeDrawer(openedPanel);
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onLongClick(View element) {
		// Long presses switch on a follow mode. The follow mode disables scrolling, swaps all
		// three button icons to their alternate set and moves the camera once. Each later location
		// update keeps the target centred.
		switch (element.getId()) {
		case R.id.followUser:
			if (hasUserLocation) {
				followingSelf = true;

				((ImageButton) findViewById(R.id.followUser))
						.setImageResource(R.drawable.icon_wzyb_b);
				((ImageButton) findViewById(R.id.viewPoint))
						.setImageResource(R.drawable.icon_zksb_b);
				((ImageButton) findViewById(R.id.viewAll))
						.setImageResource(R.drawable.icon_zxyt_b);

				mapView.moveCamera(userLat, userLng, mapView.getZoomLevel() < 12);
				mapView.setScrollEnabled(false);
			}
			break;
		case R.id.viewPoint:
			Product deviceItem = deviceMap
					.get(PrefsHelper.getInstance().getInt("SelectDeviceID"));
			if (deviceItem != null) {
				followingDevice = true;

				((ImageButton) findViewById(R.id.followUser))
						.setImageResource(R.drawable.gps_icon_btn);
				((ImageButton) findViewById(R.id.viewPoint))
						.setImageResource(R.drawable.icon_wzyb_b);
				((ImageButton) findViewById(R.id.viewAll))
						.setImageResource(R.drawable.icon_zxyt_b);

				mapView.moveCamera(deviceItem.getLatitude(), deviceItem.getLongitude(), mapView.getZoomLevel() < 12);
				mapView.setScrollEnabled(false);
			}
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onResponse(String tag, int code, String res) {

		// Code 5 replies are plain integers; all other codes are JSON objects whose "Code" field
		// is 1 on success.
		if (code != 5) {
			try {
				JSONObject obj = new JSONObject(res);
				if (code == 0) {
					if (obj.getInt("Code") == 1) {
						// A single-location reply always gets a marker. Only the focused device is
						// put in deviceMap and centred, so other devices show until the next full
						// redraw.
						Product location = new Product();
						location.setDeviceId(obj.getInt("DeviceID"));
						location.setDeviceName(obj.getString("DeviceName"));
						location.setDeviceUtcDate(obj.getString("DeviceUtcDate"));
						location.setLatitude(obj.getDouble("Latitude"));
						location.setLongitude(obj.getDouble("Longitude"));

						location.setOLatitude(obj.getDouble("OLat"));
						location.setOLongitude(obj.getDouble("OLng"));

						location.setCourse(obj.getString("Course"));
						location.setSpeed(obj.getString("Speed"));
						location.setCarNowStatus(obj.getString("CarNowStatus"));
						location.setStatus(obj.getString("Status"));
						location.setCarStopTime(obj.getString("CarStopTime"));

						locationCache.saveLocation(location);
						mapView.addMarkerView(location.getLatitude(), location.getLongitude(),
								createDeviceMarkerView(location),
								String.valueOf(location.getDeviceId()), false);
						mapView.addMarkerIcon(location.getLatitude(), location.getLongitude(),
								getMarkerIconRes(location.getCarNowStatus(), location.getCourse()),
								String.valueOf(location.getDeviceId()), false);

						if (obj.getInt("DeviceID") == PrefsHelper.getInstance()
								.getInt("SelectDeviceID")) {
							mapView.moveCamera(location.getLatitude(), location.getLongitude(),
									mapView.getZoomLevel() < 12);
							deviceMap.put(obj.getInt("DeviceID"), location);
							mapView.selectMarker(PrefsHelper.getInstance().getInt("SelectDeviceID"));
							autoCenter = true;
						}

						updateDistanceText();
						fetchAddress(location);
					} else {
						ToastUtil.showText(obj.getString("Message")).show();
					}
				} else if (code == 1) {
					int userCheckCode = obj.getInt("Code");
					if (userCheckCode == 1) {
						// Of the returned users, only the first becomes the tree node that
						// replaces its row. Each user's level is its parent's plus one, except the
						// selected user, which keeps its parent's level. Each parent must already
						// be stored.
						StatusHolder userNode = null;
						int userResultCode = obj.getInt("UserCode");
						int verifiedUserId = 0;

						JSONArray jsonArray;
						JSONObject jsonObject;
						if (userResultCode == 1) {
							jsonArray = obj.getJSONArray("UserList");
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								UserProfile userProfile = new UserProfile();
								userProfile.setUserId(jsonObject.getInt("UserID"));
								userProfile.setUserName(jsonObject
										.getString("UserName"));
								userProfile.setHeadImg(jsonObject
										.getString("HeadImg"));
								userProfile.setParentId(jsonObject.getString("ParentID"));
								userProfile.setIsSelected(jsonObject.getString("IsSelected"));

								int parentUserLevel = userDao.getUser(
										Integer.valueOf(jsonObject
												.getString("ParentID"))).getLevel();

								if (jsonObject.getInt("UserID") != PrefsHelper
										.getInstance().getInt("SelectUserID")) {
									userProfile.setLevel(parentUserLevel + 1);
									userDao.insertUser(userProfile);
								} else {
									userProfile.setLevel(parentUserLevel);
									userDao.updateUser(PrefsHelper.getInstance()
											.getInt("SelectUserID"), userProfile);
								}

								if (i == 0) {
									userNode = new StatusHolder();
									userNode.nodeType = 0;
									userNode.user = userProfile;
									userNode.depth = userProfile.getLevel();
									userNode.parentId = Integer
											.valueOf(userProfile.getParentId());
									userNode.selected = userProfile.getIsSelected()
											.equals("1");
									verifiedUserId = userProfile.getUserId();
								}
							}
						}

						if (obj.getInt("DeviceCode") == 1) {
							jsonArray = obj.getJSONArray("DeviceList");
							// The user's old devices are deleted before the new list is saved.
							// This happens only when a user node came back in the same reply.
							if (verifiedUserId != 0) {
								deviceDao.deleteDevicesByParent(verifiedUserId);
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								VehicleInfo vehicleInfo = new VehicleInfo();
								vehicleInfo.setDeviceId(jsonObject
										.getInt("DeviceId"));
								vehicleInfo.setCellPhone(jsonObject
										.getString("CellPhone"));
								vehicleInfo.setDeviceName(jsonObject
										.getString("DeviceName"));
								vehicleInfo.setSerialNumber(jsonObject
										.getString("SerialNumber"));
								vehicleInfo.setCarNowStatus(jsonObject
										.getString("CarNowStatus"));

								if (jsonObject.has("ShowDW")) {
									vehicleInfo.setShowDw(jsonObject
											.getInt("ShowDW"));
								}
								if (jsonObject.has("Model")) {
									vehicleInfo.setModel(jsonObject
											.getInt("Model"));
								}
								if (jsonObject.has("ModelName")) {
									vehicleInfo.setModelName(jsonObject
											.getString("ModelName"));
								}

								vehicleInfo.setParentId(jsonObject
										.getString("ParentId"));
								vehicleInfo.setIsSelected(jsonObject
										.getString("IsSelected"));

								int parentUserLevel = userDao
										.getUser(Integer
												.valueOf(jsonObject
														.getString("ParentId")))
										.getLevel();

								vehicleInfo.setLevel(parentUserLevel + 1);

								deviceDao.saveDevice(vehicleInfo);
							}
						}

						// Removes the server's "RemoveDevices" ids from the stored selection. For
						// example, "5,7,9" with "7,9" removed first matches ",7," and becomes
						// "5,9", then "5". Removing "5" from "5,7" uses the leading-id pattern and
						// gives "7". A single selection "7" is cleared when ",3,7," contains
						// ",7,".
						String removeDeviceIds = obj.getString("RemoveDevices");
						if (!TextUtils.isEmpty(removeDeviceIds)) {
							String currentSelection = PrefsHelper
									.getInstance()
									.getStringById(
											"SelectDevices",
											PrefsHelper.getInstance().getInt(
													"SelectUserID"));

							if (currentSelection.contains(",")) {
								if (removeDeviceIds.contains(",")) {
									String[] removeDeviceList = removeDeviceIds
											.split(",");

									for (int i = 0; i < removeDeviceList.length; i++) {
										String removeDeviceId = removeDeviceList[i];
										if (currentSelection
												.concat(",").contains("," + removeDeviceId + ",")) {
											currentSelection = currentSelection
													.replaceAll(","
															+ removeDeviceId + "(?=,|$)",
															"");
										} else {
											currentSelection = currentSelection
													.replaceAll("^" + removeDeviceId
															+ ",", "");
										}

										deviceDao.deleteDevice(Integer
												.valueOf(removeDeviceId));
									}
								} else {
									if (currentSelection
											.concat(",").contains("," + removeDeviceIds + ",")) {
										currentSelection = currentSelection
												.replaceAll("," + removeDeviceIds + "(?=,|$)",
														"");
									} else {
										currentSelection = currentSelection
												.replaceAll("^" + removeDeviceIds + ",",
														"");
									}

									deviceDao.deleteDevice(Integer
											.valueOf(removeDeviceIds));
								}
							} else {
								if (("," + removeDeviceIds + ",").contains("," + currentSelection + ",")) {
									deviceDao.deleteDevice(Integer
											.valueOf(currentSelection));
									currentSelection = "";
								}
							}

							PrefsHelper.getInstance().putStringById(
									"SelectDevices",
									PrefsHelper.getInstance().getInt(
											"SelectUserID"), currentSelection);
						}

						// Swaps the matching row for the new node, marks its children loaded, and
						// inserts its sub-users and devices from the DAOs directly after it.
						if (userNode != null) {
							for (int i = 0; i < App.getUserList().size(); i++) {
								if (App.getUserList().get(i).nodeType == 0
										&& App.getUserList().get(i).user.getUserId() == userNode.user
												.getUserId()) {
									userNode.user.setChildrenLoaded(true);
									App.getUserList().remove(i);
									App.getUserList().add(i, userNode);

									List<StatusHolder> subUserNodes = userDao
											.getUsersByParentId(App.getUserList()
													.get(i).user.getUserId());
									subUserNodes.addAll(deviceDao
											.getDevicesByParent(App.getUserList()
													.get(i).user.getUserId()));
									App.getUserList().addAll(i + 1, subUserNodes);
									break;
								}
							}
						}

						deviceAdapter.notifyDataSetChanged();
					} else if (userCheckCode == 2) {
						ToastUtil.showResText(
										R.string.no_data).show();
					} else {
						ToastUtil.showResText(
										R.string.service_error).show();
					}
				} else if (code == 2) {
					try {
						if (obj.getInt("Code") == 1) {
							// The selection may have been cleared while the request was in flight;
							// in that case the reply is dropped.
							if (TextUtils.isEmpty(PrefsHelper.getInstance()
									.getStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID")))) {
								return;
							}

							JSONArray locationList = obj
									.getJSONArray("LocationList");

							for (int i = 0; i < locationList.length(); i++) {
								obj = locationList.getJSONObject(i);
								Product location = new Product();
								location.setDeviceId(obj.getInt("DeviceID"));
								location.setDeviceName(obj.getString("DeviceName"));
								location.setDeviceUtcDate(
										obj.getString("DeviceUtcDate"));
								location.setLatitude(obj.getDouble("Latitude"));
								location.setLongitude(obj.getDouble("Longitude"));

								location.setOLatitude(obj.getDouble("OLat"));
								location.setOLongitude(obj.getDouble("OLng"));

								location.setCourse(obj.getString("Course"));
								location.setSpeed(obj.getString("Speed"));
								location.setCarNowStatus(obj.getString("CarNowStatus"));
								location.setStatus(obj.getString("Status"));
                                location.setCarStopTime(obj.getString("CarStopTime"));

								locationCache.saveLocation(location);

								// Reuses the known address when the coordinates are exactly
								// unchanged and an address exists; otherwise the address is looked
								// up again. The new Product replaces the old map entry either way.
								if (deviceMap.get(obj.getInt("DeviceID")) != null) {
									// 位置未变且已有地址时沿用原地址，否则重新获取地址
									if (deviceMap.get(
											obj.getInt("DeviceID")).getLatitude() == obj
											.getDouble("Latitude")
											&& deviceMap.get(
													obj.getInt("DeviceID"))
													.getLongitude() == obj
													.getDouble("Longitude")) {
										if (TextUtils.isEmpty(deviceMap.get(obj
												.getInt("DeviceID")).getAddress())) {
											fetchAddress(location);
										} else {
											location.setAddress(deviceMap
													.get(obj.getInt("DeviceID"))
													.getAddress());
										}
									} else {
										fetchAddress(location);
									}
								} else {
									fetchAddress(location);
								}

								deviceMap.put(obj.getInt("DeviceID"), location);
							}
							// Centres on the focused device after the first load, or on every poll
							// while following it. needsCenter is then cleared.
							refreshAllMarkers(needsCenter || followingDevice);
							if (needsCenter) {
								needsCenter = false;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (code == 3) {
					// Ignores addresses for devices no longer mapped. Only the focused device's
					// window is rebuilt and possibly reopened.
					if (obj.getInt("Code") == 1 && deviceMap.containsKey(obj.getInt("DeviceID"))) {
						deviceMap.get(obj.getInt("DeviceID")).setAddress(
								obj.getString("Address"));

						if (obj.getInt("DeviceID") == PrefsHelper.getInstance().getInt("SelectDeviceID")) {
							updateInfoWindow(deviceMap.get(obj.getInt("DeviceID")));
							if (autoCenter) {
								mapView.selectMarker(PrefsHelper.getInstance().getInt("SelectDeviceID"));
							}
						}
					}
				} else if (code == 4) {
					int commandCode = obj.getInt("Code");
					if (commandCode == 1) {
						ToastUtil.showResText(
										R.string.command_sending_succeed).show();
					} else if (commandCode == 13) {
						ToastUtil.showResText(
										R.string.command_sending_refused).show();
					} else {
						ToastUtil.showResText(R.string.command_sending_failed)
								.show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// A login check result of 0 clears every remembered login field and the server path.
			// In login mode 2 it also empties the selection. It then closes all activities, clears
			// the tree, stops MService unless isXgEnabled is true, and starts Loading in a new
			// task.
			if (Integer.parseInt(res) == 0) {
				PrefsHelper.getInstance().putBoolean("LoginAuto", false);
				PrefsHelper.getInstance().putBoolean("IMEIRemPwd", false);
				PrefsHelper.getInstance().putBoolean("CarPlateRemPwd", false);
				PrefsHelper.getInstance().putBoolean("UserRemPwd", false);
				PrefsHelper.getInstance().putString("LoginUser", "");
				PrefsHelper.getInstance().putString("LoginUserPwd", "");
				PrefsHelper.getInstance().putString("LoginIMEI", "");
				PrefsHelper.getInstance().putString("LoginIMEIPwd", "");
				PrefsHelper.getInstance().putString("LoginCarPlate", "");
				PrefsHelper.getInstance().putString("LoginCarPlatePwd", "");
				PrefsHelper.getInstance().putString("Server", "");
				PrefsHelper.getInstance().putString("ServerPath", "");
				if (PrefsHelper.getInstance().getInt("LoginMode") == 2) {
					PrefsHelper.getInstance().putStringById("SelectDevices", PrefsHelper.getInstance().getInt("SelectUserID"), "");
				}

				App.getInstance().finishAllActivities();
				App.clearUserList();

				if (!PrefsHelper.getInstance().isXgEnabled()) {
					stopService(new Intent(activity, MService.class));
				}

				Intent loadingIntent = new Intent(activity, Loading.class);
				loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(loadingIntent);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while hidden; onResume restarts it.
		resumed = false;
		refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Polls at once on every return, then refreshes the header, badge and command button,
		// which may have changed in other screens.
		refreshTimer.onFinish();
		refreshHeader();
		updateUnreadBadge();
		updateCommandButton(false);
	}

	/**
	 * Created as an activity field, so it is bound to the main thread's looper and rebuilds the
	 * info window there. Exceptions are printed so that a missing focused device does not crash
	 * the activity.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				updateInfoWindow(deviceMap.get(PrefsHelper.getInstance().getInt("SelectDeviceID")));
				if (autoCenter) {
					mapView.selectMarker(PrefsHelper.getInstance().getInt("SelectDeviceID"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private BottomMenuDialog infoDialog;

	/**
	 * The button is visible only when some device is selected and the focused device is stored
	 * with ShowDw equal to 1; every other case hides it.
	 */
	private void updateCommandButton(boolean hide) {
		if (hide) {
			findViewById(R.id.reposition_btn).setVisibility(View.GONE);
			return;
		}

		String currentDevices = PrefsHelper.getInstance().getStringById("SelectDevices",
				PrefsHelper.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(currentDevices)) {
			VehicleInfo device = deviceDao.getDevice(PrefsHelper.getInstance()
					.getInt("SelectDeviceID"));
			if (device != null) {
				if (device.getShowDw() == 1) {
					findViewById(R.id.reposition_btn).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.reposition_btn).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.reposition_btn).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.reposition_btn).setVisibility(View.GONE);
		}
	}
}
