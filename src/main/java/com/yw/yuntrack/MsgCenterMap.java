/*
 * Shows one device alert on a map with an info window describing it. The alert comes in through
 * the intent; once the map is ready it is drawn as a marker, centered and selected. The info
 * window text is built by refreshInfoText from the alert's name, type and time, plus an address
 * fetched from the server. The address request answers through onResponse, which stores the text
 * and rebuilds the view. The autoCenter flag is flipped by marker selection and map clicks, and it
 * decides whether a reply re-selects the marker.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.utils.FormatUtil;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.maputils.YWMap;
import com.yw.model.DeviceAlert;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgCenterMap extends BaseFragmentActivity implements
		View.OnClickListener, WebRequest.ResponseListener {
	/**
	 * Created and attached in addMapFragment, which onCreate calls before it registers any map
	 * listener on this instance.
	 */
	YWMap mapFragment;
	/**
	 * Tag passed with every address request; onResponse acts only on replies carrying it.
	 */
	private final int defaultCode = 0;
	private Activity activity;
	private DeviceAlert msgModel;
	private View infoView;
	private TextView addressText;
	private CheckBox followCheckBox;
	/**
	 * True while the info window should be open. onMarkerSelect sets it to the opposite of the
	 * window's prior state, and the first map click clears it. Only when it is true does an
	 * address reply re-select the marker.
	 */
	private boolean autoCenter = true;
	/**
	 * Alert header built by refreshInfoText: device name, alarm state and local time, each
	 * followed by a newline. It is null until the first refreshInfoText call.
	 */
	String deviceInfo;
	/**
	 * The labeled address line. It stays empty until a reply arrives, and while it is empty every
	 * refreshInfoText call issues a new request.
	 */
	String address;

	/**
	 * Asks the GetAddress service for the address at the alert's coordinates, sending the stored
	 * login, map type and locale. The coordinates are turned into strings by concatenation, and
	 * the reply returns to onResponse under the defaultCode tag.
	 */
	private void requestAddress(DeviceAlert message) {
		WebRequest request = new WebRequest(activity, defaultCode, false,
				"GetAddress");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", PrefsHelper.getInstance()
				.getString("LoginName"));
		map.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		map.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		map.put("deviceId", message.getDeviceID());
		map.put("lat", message.getLat() + "");
		map.put("lng", message.getLng() + "");
		map.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		map.put("language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(map);
	}

	@Override
	public void onResponse(String method, int tag, String response) {
		// Overwritten only when the reply's Code is 1.
		String replyAddress = "-999";
		try {
			JSONObject reply = new JSONObject(response);
			switch (tag) {
			case defaultCode:
				if (reply.getInt("Code") == 1) {
					replyAddress = reply.getString("Address");
					address = getResources().getString(
							R.string.instructions)
							+ getResources().getString(R.string.colon)
							+ replyAddress;
					addressText.setText(deviceInfo + address);
				} else {
					address = getResources().getString(
							R.string.instructions)
							+ getResources().getString(R.string.colon)
							+ getResources().getString(
									R.string.unknownAddress);
					addressText.setText(deviceInfo + address);
				}
				// Re-inflates the info view and sets its text again, so the window built next
				// shows the new address.
				refreshInfoText();
				if (autoCenter) {
					mapFragment.selectMarker(
							msgModel.getDeviceID());
				}

			}
		} catch (JSONException e) {
			// On malformed JSON the address stays as it was; if it is still empty, the next
			// refreshInfoText call requests it again.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.follow_checkbox:
			// Reads the checkbox state after the click has already toggled it.
			mapFragment.setFollowEnabled(
					followCheckBox.isChecked());
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msgcenter_map);
		App.getInstance().addActivity(this);
		activity = this;
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.title_tv).setOnClickListener(this);
		followCheckBox = (CheckBox) findViewById(R.id.follow_checkbox);
		followCheckBox.setOnClickListener(this);
		addMapFragment();
		// The alert to show, passed as a Serializable extra. Every later callback dereferences it.
		msgModel = (DeviceAlert) getIntent().getSerializableExtra(
				"MsgModel");
		
		mapFragment.setOnMapLongClickListener(new YWMap.OnMapLongClickListener() {

			@Override
			public void onLongClick(double lat, double lng) {
				// Keeps a single dropped point: the previous one is removed before a new marker is
				// placed at the long-pressed spot.
				mapFragment.removePointMarker();
				mapFragment.addPointMarker(lat,
						lng,
						R.drawable.location_tag, getResources().getString(R.string.delete_msg), false);
			}
		});
		
		mapFragment.setMarkerSelectListener(new YWMap.MarkerSelectListener() {
			@Override
			public boolean onMarkerSelect(String deviceIdStr,
					boolean isInfoWindowShown) {
				if (Integer.valueOf(deviceIdStr) == null) {
					return isInfoWindowShown;
				}
				refreshInfoText();
				// Selecting while the window is closed returns true and sets autoCenter. Selecting
				// while it is open returns false and clears autoCenter.
				autoCenter = !isInfoWindowShown;
				return !isInfoWindowShown;
			}
		});
		
		mapFragment.setYWMapOnClickListener(new YWMap.OnMapClickListener() {
			@Override
			public void onMapClick(double lat, double lng) {
				// The first click after the window opened hides it and clears autoCenter; later
				// clicks do nothing until a marker is selected again.
				if (autoCenter) {
					mapFragment.hideInfoWindow(msgModel.getDeviceID());
					autoCenter = !autoCenter;
				}
			}
		});
		
		mapFragment.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(String deviceIdStr) {
				if (Integer.valueOf(deviceIdStr) == null) {
					return null;
				}

				// Rebuilds infoView and its text before returning it, so each request for a window
				// gets a freshly inflated view.
				refreshInfoText();
				return infoView;
			}

		});
		
		mapFragment.setOnMapReadyListener(new YWMap.MapReadyListener() {
			@Override
			public void onCreate() {
				// The marker is labeled with the device ID as a string, and selectMarker below
				// picks it by the same ID.
				mapFragment.addMarkerIcon(
						msgModel.getLat(),
						msgModel.getLng(), R.drawable.off_icon,
						String.valueOf(msgModel.getDeviceID()), false);
				mapFragment.moveCamera(
						msgModel.getLat(),
						msgModel.getLng(), true);
				mapFragment.selectMarker(
						msgModel.getDeviceID());
			}
		});
		applyTheme();
	}

	/**
	 * Fills the info view text for msgModel. Because infoView is inflated anew on each call,
	 * addressText always points at the newest view. The early setText uses deviceInfo from the
	 * previous call; on the first call deviceInfo is still null, so that step is skipped.
	 */
	private void refreshInfoText() {
		inflateInfoView();
		if (!TextUtils.isEmpty(deviceInfo)) {
			if (!TextUtils.isEmpty(address)) {
				addressText.setText(deviceInfo + address);
			} else {
				addressText.setText(deviceInfo
						+ getResources().getString(R.string.instructions)
						+ getResources().getString(R.string.colon)
						+ getResources().getString(R.string.unknownAddress));
			}
		}
		String message = "";
		// Known notification types map to fixed strings, and any other type, such as 8, falls back
		// to the alert's own message text. For example, type 9 gives the SOS string.
		switch (msgModel.getNotificationType()) {
		case 1:
			message = getResources().getString(R.string.highSpeed);
			break;
		case 2:
			message = getResources().getString(R.string.lowVoltage);
			break;
		case 3:
			message = getResources().getString(R.string.driving);
			break;
		case 4:
			message = getResources().getString(R.string.moveSlowly);
			break;
		case 5:
			message = getResources().getString(R.string.offOil);
			break;
		case 6:
			message = getResources().getString(R.string.overSpeed);
			break;
		case 9:
			message = getResources().getString(R.string.SOS);
			break;
		case 7:
			message = getResources().getString(R.string.rapidlySpeedUp);
			break;
		case 29:
			message = getResources().getString(R.string.gpsSignalNormal);
			break;
		default:
			message = msgModel.getMessage();
		}
		// Each part ends in a newline, so the address appended later starts on its own line. The
		// device's UTC time is converted to local time before it is formatted.
		deviceInfo = msgModel.getDeviceName()
				+ "\n"
				+ getResources().getString(R.string.stateOfAlarm)
				+ getResources().getString(R.string.colon)
				+ message
				+ "\n"
				+ getResources().getString(R.string.time)
				+ getResources().getString(R.string.colon)
				+ FormatUtil.formatTime(
						FormatUtil
								.utcToLocal(msgModel.getDeviceUTCTime()), "")
				+ "\n";

		// Only an empty address triggers a request. Once onResponse stores any text, including the
		// unknown-address text, no further request is made.
		if (TextUtils.isEmpty(address)) {
			requestAddress(msgModel);
		} else {
			addressText.setText(deviceInfo + address);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key down finishes the activity and consumes the event; other keys keep their
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void inflateInfoView() {
		// Inflated with a null parent, so the view is detached and can be handed to the map as an
		// info window.
		infoView = activity.getLayoutInflater().inflate(
				R.layout.view_msgcentreinfo, null);
		addressText = (TextView) infoView
				.findViewById(R.id.view_msgcentreinfo_address_tv);
		// The shared layout's GPS rows are hidden in this alert view.
		infoView.findViewById(R.id.gps_icon_ll).setVisibility(View.GONE);
		infoView.findViewById(R.id.gps_signal_icon).setVisibility(View.GONE);
	}

	private void applyTheme() {
		findViewById(R.id.head_iv).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelDrawableRes());
		findViewById(R.id.top_rl).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelTextRes());
	}
	
	private void addMapFragment() {
		mapFragment = new YWMap();
		Bundle bundle = new Bundle();
		bundle.putString("key", "");
		mapFragment.setArguments(bundle);
		// commit is asynchronous, so the fragment attaches later. onCreate registers its listeners
		// right after this call and leaves drawing to the map-ready callback.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.map_fl, mapFragment).commit();
	}
	
}
