/*
 * Tracks a device by polling the GetLocation service and shows its fix on a map fragment and on a
 * YWPanoView panorama fragment held in panoContainer. A LocationPollTimer, started in onResume,
 * requests a location and restarts every 15 seconds until onPause cancels it. onResponse parses
 * each reply. A fix that differs from the last accepted one is saved, redrawn as a direction icon,
 * and sets the panorama position and heading. Both fragments are created in addFragments, and
 * their setup waits for their create/ready callbacks; load errors reach statusText through
 * handler.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.db.LocationDao;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.maputils.YWMap;
import com.yw.maputils.YWPanoView;
import com.yw.model.YWLatLng;
import com.yw.model.Product;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoViewNew extends BaseFragmentActivity implements
		View.OnClickListener, WebRequest.ResponseListener {
	private final int defaultCode = 0;
	private Activity activity;
	/**
	 * From the DeviceID intent extra, or the stored selected device when the extra is missing.
	 */
	private int deviceId;
	private LocationPollTimer refreshTimer;
	/**
	 * Fix parsed from the most recent reply whose Code is 1.
	 */
	private Product currentLocation;
	/**
	 * Last fix that passed the change check. It is null before the first reply, so the first fix
	 * is always accepted.
	 */
	private Product lastLocation;
	/**
	 * Holds the panorama fragment; made visible when the first fix is accepted.
	 */
	FrameLayout panoContainer;
	private TextView statusText;

	/**
	 * Bound to the main thread's looper because the activity is built there, so showing statusText
	 * is done on the UI thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				statusText.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onResponse(String url, int tag, String response) {
		try {
			JSONObject ob = new JSONObject(response);
			switch (tag) {
			case defaultCode:
				// A reply whose Code is not 1 changes nothing.
				if (ob.getInt("Code") == 1) {
					currentLocation = new Product();
					currentLocation.setDeviceId(ob.getInt("DeviceID"));
					currentLocation.setDeviceName(ob.getString("DeviceName"));
					currentLocation.setDeviceUtcDate(ob
							.getString("DeviceUtcDate"));
					currentLocation.setLatitude(ob.getDouble("Latitude"));
					currentLocation.setLongitude(ob.getDouble("Longitude"));
					currentLocation.setOLatitude(ob.getDouble("OLat"));
					currentLocation.setOLongitude(ob.getDouble("OLng"));
					currentLocation.setCourse(ob.getString("Course"));
					currentLocation.setSpeed(ob.getString("Speed"));
					currentLocation.setCarNowStatus(ob.getString("CarNowStatus"));
					currentLocation.setStatus(ob.getString("Status"));
					currentLocation.setCarStopTime(ob.getString("CarStopTime"));

					// Accepts the fix only if latitude or longitude differ exactly, or the course
					// or status text differs. For example, a stopped device whose course text
					// stays the same at an unchanged position is skipped, even if the speed or
					// time fields differ.
					if (lastLocation == null
							|| currentLocation.getLatitude() != lastLocation
									.getLatitude()
							|| currentLocation.getLongitude() != lastLocation
									.getLongitude()
							|| !currentLocation.getCourse().equals(
									lastLocation.getCourse())
							|| !currentLocation.getCarNowStatus().equals(
									lastLocation.getCarNowStatus())) {
						// Saving happens only for accepted fixes, so unchanged polls are not
						// stored.
						LocationDao ld = new LocationDao();
						ld.saveLocation(currentLocation);
						lastLocation = currentLocation;
						// Old overlays are cleared so that one marker shows the current fix.
						mapFragment.clearOverlays();
						mapFragment.addMarkerIcon(
								currentLocation.getLatitude(),
								currentLocation.getLongitude(),
								iconForDirection(currentLocation.getCarNowStatus(),
										currentLocation.getCourse()),
								String.valueOf(ob.getInt("DeviceID")), false);
						mapFragment.moveCamera(
								currentLocation.getLatitude(),
								currentLocation.getLongitude(), true);
						// YWLatLng takes latitude first, then longitude.
						panoView.setPosition(new YWLatLng(
								currentLocation.getLatitude(), currentLocation
										.getLongitude()));

						// Course names become headings in 45-degree steps clockwise from north
						// (due east gives 90, southwest gives 225). Unrecognised text keeps 0.
						float heading = 0;

						if (currentLocation.getCourse().equals("due north")) {
							heading = 0;
						} else if (currentLocation.getCourse()
								.equals("northeast")) {
							heading = 45;
						} else if (currentLocation.getCourse()
								.equals("due east")) {
							heading = 90;
						} else if (currentLocation.getCourse()
								.equals("southeast")) {
							heading = 135;
						} else if (currentLocation.getCourse()
								.equals("due south")) {
							heading = 180;
						} else if (currentLocation.getCourse()
								.equals("southwest")) {
							heading = 225;
						} else if (currentLocation.getCourse()
								.equals("due west")) {
							heading = 270;
						} else if (currentLocation.getCourse()
								.equals("northwest")) {
							heading = 315;
						}
						panoView.setHeading(heading);
						// The panorama container is shown on the first accepted fix.
						panoContainer.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the GetLocation request from stored login data, deviceId, map type and locale. The
	 * answer comes to onResponse tagged defaultCode.
	 */
	private void requestLocation() {
		WebRequest request = new WebRequest(activity, defaultCode, false,
				"GetLocation");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", PrefsHelper.getInstance()
				.getString("LoginName"));
		map.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		map.put("deviceId", deviceId);
		map.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		map.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		map.put("language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(map);
	}

	/**
	 * Chooses the icon from the Move, Stop or other-status set by the eight course names. An
	 * unknown course gives off_icon for every status; for example, "Stop" with course "north"
	 * returns off_icon.
	 */
	private int iconForDirection(String status, String course) {
		int directionIconRes = R.drawable.off_icon;
		if (status.equals("Move")) {
			if (course.equals("due north")) {
				directionIconRes = R.drawable.move_n_icon;
			} else if (course.equals("northeast")) {
				directionIconRes = R.drawable.move_ne_icon;
			} else if (course.equals("due east")) {
				directionIconRes = R.drawable.move_e_icon;
			} else if (course.equals("southeast")) {
				directionIconRes = R.drawable.move_se_icon;
			} else if (course.equals("due south")) {
				directionIconRes = R.drawable.move_s_icon;
			} else if (course.equals("southwest")) {
				directionIconRes = R.drawable.move_sw_icon;
			} else if (course.equals("due west")) {
				directionIconRes = R.drawable.move_w_icon;
			} else if (course.equals("northwest")) {
				directionIconRes = R.drawable.move_nw_icon;
			}
		} else if (status.equals("Stop")) {
			if (course.equals("due north")) {
				directionIconRes = R.drawable.stop_n_icon;
			} else if (course.equals("northeast")) {
				directionIconRes = R.drawable.stop_ne_icon;
			} else if (course.equals("due east")) {
				directionIconRes = R.drawable.stop_e_icon;
			} else if (course.equals("southeast")) {
				directionIconRes = R.drawable.stop_se_icon;
			} else if (course.equals("due south")) {
				directionIconRes = R.drawable.stop_s_icon;
			} else if (course.equals("southwest")) {
				directionIconRes = R.drawable.stop_sw_icon;
			} else if (course.equals("due west")) {
				directionIconRes = R.drawable.stop_w_icon;
			} else if (course.equals("northwest")) {
				directionIconRes = R.drawable.stop_nw_icon;
			}
		} else {
			if (course.equals("due north")) {
				directionIconRes = R.drawable.off_n_icon;
			} else if (course.equals("northeast")) {
				directionIconRes = R.drawable.off_ne_icon;
			} else if (course.equals("due east")) {
				directionIconRes = R.drawable.off_e_icon;
			} else if (course.equals("southeast")) {
				directionIconRes = R.drawable.off_se_icon;
			} else if (course.equals("due south")) {
				directionIconRes = R.drawable.off_s_icon;
			} else if (course.equals("southwest")) {
				directionIconRes = R.drawable.off_sw_icon;
			} else if (course.equals("due west")) {
				directionIconRes = R.drawable.off_w_icon;
			} else if (course.equals("northwest")) {
				directionIconRes = R.drawable.off_nw_icon;
			}
		}

		return directionIconRes;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pano_view_new);
		App.getInstance().addActivity(this);
		activity = this;
		// -1 means no DeviceID extra was passed, and triggers the fallback to the saved selection.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = PrefsHelper.getInstance().getInt(
					"SelectDeviceID");
		}
		findViewById(R.id.back_btn).setOnClickListener(this);
		addFragments();
		applyTheme();
		statusText = (TextView) this.findViewById(R.id.error_text);
		panoView.setOnLoadErrorListener(new YWPanoView.OnPanoLoadErrorListener() {
			@Override
			public void onLoadError(String msg) {
				// The empty message only signals the error; handleMessage does not read it.
				Message m = new Message();
				handler.sendMessage(m);
			}
		});
		panoView.setPanoCreateListener(new YWPanoView.PanoCreateListener() {
			@Override
			public void onCreate() {
				// The initial position comes from the intent extras and defaults to 0 when they
				// are absent. It is applied only after the panorama fragment reports it has been
				// created.
				double lat = getIntent().getDoubleExtra("lat", 0);
				double lng = getIntent().getDoubleExtra("lng", 0);
				panoView.setPosition(new YWLatLng(lat, lng));
			}
		});

		// Counts down 15 seconds, ticking each second; onTick is empty.
		refreshTimer = new LocationPollTimer(15000, 1000);
		mapFragment.setOnMapReadyListener(new YWMap.MapReadyListener() {
			@Override
			public void onCreate() {
				// Map controls are hidden once the map reports it is ready.
				mapFragment.setControlsVisible(false);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		// Stops polling while the screen is not in the foreground.
		refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Invoking onFinish directly requests a location immediately and starts the countdown.
		refreshTimer.onFinish();
	}

	private void applyTheme() {
		findViewById(R.id.head_iv).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelDrawableRes());
		findViewById(R.id.top_rl).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelTextRes());
	}

	YWMap mapFragment;
	YWPanoView panoView;

	/**
	 * Attaches the map to map_fl and the panorama to pano_ll, in two separate asynchronous
	 * transactions, with "key" arguments "map" and "panoView". onCreate registers listeners on
	 * both instances right after this call.
	 */
	private void addFragments() {
		panoContainer = (FrameLayout) findViewById(R.id.pano_ll);

		mapFragment = new YWMap();
		Bundle mapArgs = new Bundle();
		mapArgs.putString("key", "map");
		mapFragment.setArguments(mapArgs);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.map_fl, mapFragment).commit();

		panoView = new YWPanoView();
		Bundle panoArgs = new Bundle();
		panoArgs.putString("key", "panoView");
		panoView.setArguments(panoArgs);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.pano_ll, panoView).commit();

	}

	// Requests the location and restarts itself, so polling repeats every 15 seconds.
	class LocationPollTimer extends CountDownTimer {
		public LocationPollTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			requestLocation();
			// Restarting the same refreshTimer field that onPause cancels keeps a single countdown
			// running.
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
