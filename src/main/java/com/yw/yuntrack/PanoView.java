/*
 * Shows a tracked device on a small map with a street-level panorama of its position, refreshed by
 * polling the GetLocation service. A LocationPollTimer, started in onResume, calls requestLocation
 * and restarts every 15 seconds until onPause cancels it, and each reply arrives in onResponse. A
 * reply that differs from the last accepted fix is saved through LocationDao, drawn on the map as
 * a direction icon, and moves the panorama, with a heading taken from the course text. Panorama
 * load errors reach the UI through handler.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.db.LocationDao;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.yw.maputils.YWMap;
import com.yw.model.Product;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoView extends BaseFragmentActivity implements View.OnClickListener,
		WebRequest.ResponseListener {
	private final int defaultCode = 0;
	private Activity activity;
	/**
	 * Taken from the DeviceID intent extra, or from the stored selected device when that extra is
	 * absent.
	 */
	private int deviceId;
	private LocationPollTimer refreshTimer;
	/**
	 * Fix parsed from the latest reply whose Code is 1.
	 */
	private Product currentLocation;
	/**
	 * Last fix that passed the change check. It is null until the first reply, so the first fix is
	 * always drawn.
	 */
	private Product lastLocation;
	private PanoramaView panoramaView;
	private TextView statusText;

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there and can
	 * show statusText whatever thread reported the panorama error.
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
				// Replies whose Code is not 1 are ignored, leaving the map and panorama as they
				// were.
				if (ob.getInt("Code") == 1) {
					currentLocation = new Product();
					currentLocation.setDeviceId(ob.getInt("DeviceID"));
					currentLocation.setDeviceName(ob.getString("DeviceName"));
					currentLocation.setDeviceUtcDate(ob
							.getString("DeviceUtcDate"));
					currentLocation.setLatitude(ob.getDouble("Latitude"));
					currentLocation.setLongitude(ob.getDouble("Longitude"));
					// OLat and OLng are stored, but the marker and panorama use Latitude and
					// Longitude.
					currentLocation.setOLatitude(ob.getDouble("OLat"));
					currentLocation.setOLongitude(ob.getDouble("OLng"));
					currentLocation.setCourse(ob.getString("Course"));
					currentLocation.setSpeed(ob.getString("Speed"));
					currentLocation.setCarNowStatus(ob.getString("CarNowStatus"));
					currentLocation.setStatus(ob.getString("Status"));
					currentLocation.setCarStopTime(ob.getString("CarStopTime"));

					// Redraws only on a change in latitude or longitude (compared exactly), course
					// text or status text. For example, the same position with the course going
					// from due north to northeast still redraws, turning the icon and setting the
					// heading to 45. A change in speed or time alone does not.
					if (lastLocation == null
							|| currentLocation.getLatitude() != lastLocation
									.getLatitude()
							|| currentLocation.getLongitude() != lastLocation
									.getLongitude()
							|| !currentLocation.getCourse().equals(
									lastLocation.getCourse())
							|| !currentLocation.getCarNowStatus().equals(
									lastLocation.getCarNowStatus())) {
						// Only fixes that pass the change check are saved; identical repeated
						// polls are not.
						LocationDao ld = new LocationDao();
						ld.saveLocation(currentLocation);
						lastLocation = currentLocation;
						// Clears all overlays first so only the newest marker remains.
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
						// This call takes longitude first, then latitude.
						panoramaView.setPanorama(currentLocation.getLongitude(),
								currentLocation.getLatitude());

						// Maps the eight course names to degrees clockwise from north in 45-degree
						// steps. Any other text leaves the heading at 0, the same as due north.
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
						panoramaView.setPanoramaHeading(heading);
						// The panorama is made visible on the first accepted fix.
						panoramaView.setVisibility(View.VISIBLE);
						// Prints the accepted fix's fields to standard output.
						System.out.println(currentLocation.getLatitude() + "  "
								+ lastLocation.getLatitude() + "  "
								+ currentLocation.getLongitude() + "  "
								+ lastLocation.getLongitude() + "  "
								+ currentLocation.getCourse() + "  "
								+ lastLocation.getCourse() + "  "
								+ currentLocation.getCarNowStatus() + "  "
								+ lastLocation.getCarNowStatus());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the stored login, deviceId, map type and locale to GetLocation; the reply returns to
	 * onResponse under the defaultCode tag.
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
	 * Picks a marker icon from status and course. Move and Stop each have their own
	 * eight-direction set, and any other status uses the off set. A course outside the eight names
	 * falls back to off_icon whatever the status; for example, Move with course "east" yields
	 * off_icon.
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
		switch(v.getId())
		{
		case R.id.back_btn:
			finish();
			break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pano_view);
		App.getInstance().addActivity(this);
		activity = this;
		// -1 marks a missing extra and triggers the fallback to the saved selection.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = PrefsHelper.getInstance().getInt(
					"SelectDeviceID");
		}
		findViewById(R.id.back_btn).setOnClickListener(this);
		addMapFragment();
		applyTheme();
		statusText = (TextView) this.findViewById(R.id.error_text);
		panoramaView = (PanoramaView) this.findViewById(R.id.panoramaview);
		panoramaView.setShowTopoLink(true);
		// Start position from the intent; an absent extra gives 0.
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lng = getIntent().getDoubleExtra("lng", 0);
		// Medium image definition is set before the first setPanorama call.
		panoramaView
				.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
		panoramaView.setPanorama(lng, lat);
		panoramaView.setPanoramaViewListener(new PanoramaViewListener() {
			@Override
			public void onLoadPanoramaError(String error) {
				// Only the message's arrival matters, because handleMessage ignores its content.
				Message msg = new Message();
				handler.sendMessage(msg);
			}

			@Override
			public void onMessage(String message, int type) {

			}

			@Override
			public void onLoadPanoramaBegin() {

			}

			@Override
			public void onLoadPanoramaEnd(String json) {

			}

			@Override
			public void onCustomMarkerClick(String key) {

			}

			@Override
			public void onMoveStart() {

			}

			@Override
			public void onMoveEnd() {

			}

			@Override
			public void onDescriptionLoadEnd(String json) {

			}

		});
		addMapFragment();
		// A 15-second countdown with 1-second ticks. onTick does nothing, so only onFinish acts.
		refreshTimer = new LocationPollTimer(15000, 1000);
		mapFragment.setOnMapReadyListener(new YWMap.MapReadyListener() {
			@Override
			public void onCreate() {
				// Map controls are hidden only once the map reports it is ready.
				mapFragment.setControlsVisible(false);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The panorama is destroyed before the superclass teardown runs.
		panoramaView.destroy();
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
		// Pauses the panorama and cancels polling, so no new request is scheduled while the screen
		// is hidden.
		panoramaView.onPause();
		refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.onResume();
		// Calling onFinish directly fetches a location at once and starts the countdown, rather
		// than waiting 15 seconds for the first poll.
		refreshTimer.onFinish();
	}

	private void applyTheme() {
		findViewById(R.id.head_iv).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelDrawableRes());
		findViewById(R.id.top_rl).setBackgroundResource(
				App.getInstance().getStyleConfig().getLevelTextRes());
	}
	
	/**
	 * Set by addMapFragment and used by onResponse and the map-ready listener.
	 */
	YWMap mapFragment;

	/**
	 * Passes an empty "key" argument and places the map in map_fl. commit is asynchronous, so
	 * setup calls go through the map-ready listener.
	 */
	private void addMapFragment() {
		mapFragment = new YWMap();
		Bundle bundle = new Bundle();
		bundle.putString("key", "");
		mapFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.map_fl, mapFragment).commit();
	}
	
	// Requests the location and restarts itself, so polling repeats every 15 seconds.
	class LocationPollTimer extends CountDownTimer {
		public LocationPollTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			requestLocation();
			// Restarts the shared refreshTimer field, the same one onPause cancels, so only one
			// countdown is running.
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
