/*
 * Screen for creating or editing one device's geofence on an embedded YWMap. onCreate picks edit
 * mode when a GeoFence arrives in the intent, fills the form from it, and wires the map callbacks.
 * The initial camera is placed from the location callback when MapTypeInt is 2 and from the
 * map-ready callback otherwise. The seek bar drives the radius label and the size of a circle
 * overlay kept centred over the map. Saving sends SetGeoFence or UpdateGeoFence built from the
 * form and the map centre, and a reply with Code 1 closes the screen with RESULT_OK.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.db.LocationDao;
import app.utils.PrefsHelper;
import app.utils.WebRequest;
import app.utils.WebRequest.ResponseListener;

import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;
import com.yw.model.GeoFence;
import com.yw.model.Product;
import com.yw.views.BottomMessageDialog;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for every button and shape checkbox, and as the response listener for
 * both save requests, which it tells apart by request tag.
 */
public class FenceEdit extends BaseFragmentActivity implements OnClickListener, ResponseListener {
	/**
	 * These double as request tags for onResponse.
	 */
	private final int modeCreate = 0, modeUpdate = 1;
	/**
	 * Overlay whose pixel size stands for the fence diameter at the current zoom, kept centred in
	 * mapContainer by resizeCircle.
	 */
	private ImageView circleImage;
	private int deviceId;
	private EditText nameInput;
	private TextView radiusLabel;
	private SeekBar radiusBar;
	private CheckBox rectangleBox, circleBox, polygonBox, trafficCheck;
	private CheckBox entryCheck, exitCheck;
	private RelativeLayout mapContainer;
	/**
	 * Shape code sent as geoFenceType: 0 for the polygon box, 1 for circle, 2 for rectangle; it
	 * starts at 0 in create mode.
	 */
	private int fenceType = 0;
	private TextView titleText;
	/**
	 * Last phone fix from the location callback; both stay 0.0 until the first fix arrives.
	 */
	private double myLat, myLng;
	private Activity activity;
	private View infoView;
	private TextView infoTitle;
	private GeoFence fence;
	/**
	 * With autoCenter, limits the location-driven centring to the first two fixes: fix 1 runs and
	 * clears firstLoad, fix 2 runs and clears autoCenter, later fixes skip it.
	 */
	private boolean firstLoad = true;
	private boolean autoCenter = true;
	/**
	 * Which target the relativelayout2 toggle moved the camera to last.
	 */
	private boolean showingDevice = false;
	/**
	 * Stored device location read from LocationDao in the map callbacks; null before that or when
	 * none is stored.
	 */
	private Product devicePosition;
	YWMap map;
	BottomMessageDialog discardDialog;

	/**
	 * Converts the diameter (radius * 2 metres) to pixels at the current zoom and gives equal
	 * margins on opposite sides to centre the square. Example: container 1080 px wide and length
	 * 400 px gives left and right margins of 340. It relies on mapContainer having been measured.
	 */
	private void resizeCircle(final int radius) {
		double length = map.meterToPixel(radius * 2, mapContainer);
		LayoutParams layoutParams = (LayoutParams) circleImage.getLayoutParams();
		layoutParams.height = layoutParams.width = (int) length;
		layoutParams.setMargins((mapContainer.getWidth() - layoutParams.width) / 2, (mapContainer.getHeight() - layoutParams.height) / 2, (mapContainer.getWidth() - layoutParams.width) / 2, (mapContainer.getHeight() - layoutParams.height) / 2);
		circleImage.setLayoutParams(layoutParams);
	}

	/**
	 * Picks the device marker arrow from a status string and one of eight compass strings. Any
	 * unknown status or direction falls through to the plain location icon.
	 */
	private int getDeviceIconRes(String status, String direction) {
		// Status picks the colour (Offline red, Move green, Stop yellow) and direction picks which
		// of the eight arrows.
		if (status.equals("Offline")) {
			if (direction.equals("due north")) {
				return R.drawable.red_arrow_up;
			} else if (direction.equals("northeast")) {
				return R.drawable.red_arrow_upright;
			} else if (direction.equals("due east")) {
				return R.drawable.red_arrow_right;
			} else if (direction.equals("southeast")) {
				return R.drawable.red_arrow_bottomright;
			} else if (direction.equals("due south")) {
				return R.drawable.red_arrow_bottom;
			} else if (direction.equals("southwest")) {
				return R.drawable.red_arrow_bottomleft;
			} else if (direction.equals("due west")) {
				return R.drawable.red_arrow_left;
			} else if (direction.equals("northwest")) {
				return R.drawable.red_arrow_upleft;
			}
		} else if (status.equals("Move")) {
			if (direction.equals("due north")) {
				return R.drawable.green_arrow_up;
			} else if (direction.equals("northeast")) {
				return R.drawable.green_arrow_upright;
			} else if (direction.equals("due east")) {
				return R.drawable.green_arrow_right;
			} else if (direction.equals("southeast")) {
				return R.drawable.green_arrow_bottomright;
			} else if (direction.equals("due south")) {
				return R.drawable.green_arrow_bottom;
			} else if (direction.equals("southwest")) {
				return R.drawable.green_arrow_bottomleft;
			} else if (direction.equals("due west")) {
				return R.drawable.green_arrow_left;
			} else if (direction.equals("northwest")) {
				return R.drawable.green_arrow_upleft;
			}
		} else if (status.equals("Stop")) {
			if (direction.equals("due north")) {
				return R.drawable.yellow_arrow_up;
			} else if (direction.equals("northeast")) {
				return R.drawable.yellow_arrow_upright;
			} else if (direction.equals("due east")) {
				return R.drawable.yellow_arrow_right;
			} else if (direction.equals("southeast")) {
				return R.drawable.yellow_arrow_bottomright;
			} else if (direction.equals("due south")) {
				return R.drawable.yellow_arrow_bottom;
			} else if (direction.equals("southwest")) {
				return R.drawable.yellow_arrow_bottomleft;
			} else if (direction.equals("due west")) {
				return R.drawable.yellow_arrow_left;
			} else if (direction.equals("northwest")) {
				return R.drawable.yellow_arrow_upleft;
			}
		}
		return R.drawable.map_location;
	}

	/**
	 * Inflates a fresh view on each call, hiding the guide text and device image so only the title
	 * shows; the info window adapter calls it for every marker.
	 */
	private void createInfoWindow() {
		infoView = activity.getLayoutInflater().inflate(R.layout.map_info_window_layout, null);
		infoTitle = (TextView) infoView.findViewById(R.id.TitleText);
		infoView.findViewById(R.id.GuideText).setVisibility(View.GONE);
		infoView.findViewById(R.id.DeviceImage).setVisibility(View.GONE);
	}

	/**
	 * Runs only in edit mode. Progress stores radius minus 100, so a 600 m fence sets progress
	 * 500. The seek bar listener is not yet registered at this point, so the label keeps this
	 * shorter text until the bar moves.
	 */
	private void populateForm() {
		findViewById(R.id.title_layout).setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.bottom_layout).setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
		nameInput.setText(fence.getFenceName());
		radiusBar.setProgress(fence.getRadius() - 100);
		radiusLabel.setText(fence.getRadius() + getResources().getString(R.string.tMeter));
		// Only "1" and "2" clear the polygon box. For any other value fenceType stays 0 and the
		// layout's default box states are left as they are.
		if (fence.getGeoFenceType().equals("1")) {
			circleBox.setChecked(true);
			polygonBox.setChecked(false);
			fenceType = 1;
		} else if (fence.getGeoFenceType().equals("2")) {
			rectangleBox.setChecked(true);
			polygonBox.setChecked(false);
			fenceType = 2;
		} else if (fence.getGeoFenceType().equals("0")) {
			polygonBox.setChecked(true);
			fenceType = 0;
		}

		// Entry and exit are stored as the string "1"; any other value leaves the box in its
		// layout state.
		if (fence.getEntry().equals("1"))
		{
			entryCheck.setChecked(true);
		}

		if (fence.getExit().equals("1"))
		{
			exitCheck.setChecked(true);
		}

	}

	/**
	 * Replaces the fragment1 container with a new YWMap; commit() schedules the transaction rather
	 * than running it at once.
	 */
	private void initMap() {
		map = new YWMap();
		Bundle b = new Bundle();
		b.putString("key", "");
		map.setArguments(b);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment1, map).commit();
	}

	/**
	 * Converts progress back to metres (progress 400 gives 500 m) and lets the map pick the
	 * matching zoom.
	 */
	private void applyRadiusZoom() {
		int radius = radiusBar.getProgress() + 100;
		map.setZoomLevel(map.zoomLevelForRadius(radius));
	}

	/**
	 * Cancels any earlier dialog first so repeated back presses do not stack dialogs. Confirm
	 * finishes without calling setResult, so the caller gets Activity's default RESULT_CANCELED.
	 */
	private void showCancelDialog() {
		if (discardDialog != null) {
			discardDialog.cancel();
		}
		discardDialog = new BottomMessageDialog(activity, R.string.DiscardGeofenceTint);
		discardDialog.show();
		discardDialog.confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				discardDialog.cancel();
				finishWithAnimation(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});
	}

	@Override
	public void onClick(View view) {
		// button1 asks to discard, button2 saves (update when a fence was passed in, create
		// otherwise), button3 opens SearchAddress under request code 0, which onActivityResult
		// handles.
		switch (view.getId()) {
		case R.id.button1:
			showCancelDialog();
			break;
		case R.id.button2:
			if (fence == null) {
				createFence();
			} else {
				updateFence();
			}
			break;
		case R.id.button3:
			Intent intent = new Intent(activity, SearchAddress.class);
			startActivityForResult(intent, 0);
			break;
		// Toggles the camera between the last phone location and the device's stored position.
		// With no device position, the flag still flips but the camera stays where it is.
		case R.id.relativelayout2:
			if (showingDevice) {
				map.moveCamera(myLat, myLng, false);
				showingDevice = false;
			} else {
				if(devicePosition != null){
					map.moveCamera(devicePosition.getLatitude(), devicePosition.getLongitude(), false);
				}
				showingDevice = true;
			}
			break;
		// Traffic layer visibility follows the checkbox state after the click.
		case R.id.checkbox2:
			map.setTrafficVisible(trafficCheck.isChecked());
			break;
		// The three shape boxes act like a radio group only when one is checked; unchecking the
		// active box leaves none checked and fenceType unchanged.
		case R.id.checkbox3:
			if (rectangleBox.isChecked()) {
				circleBox.setChecked(false);
				polygonBox.setChecked(false);
				fenceType = 2;
			}
			break;
		case R.id.checkbox4:
			if (circleBox.isChecked()) {
				rectangleBox.setChecked(false);
				polygonBox.setChecked(false);
				fenceType = 1;
			}
			break;
		case R.id.checkbox5:
			if (polygonBox.isChecked()) {
				circleBox.setChecked(false);
				rectangleBox.setChecked(false);
				fenceType = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends nothing when the trimmed name is empty, and tells the user so. Shares its
	 * field set with updateFence, which also sends geoFenceId.
	 */
	private void createFence() {
		String name = nameInput.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.showResText(R.string.fence_name_empty).show();
			return;
		}
		// The modeCreate tag routes the reply to the create branch of onResponse.
		WebRequest req = new WebRequest(activity, modeCreate, true, "SetGeoFence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		params.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		params.put("fenceName", name);
		// Radius is sent in metres as progress + 100; entry and exit go out as ints 1 or 0.
		params.put("geoFenceType", fenceType);
		// The fence centre is taken from the map camera, not from myLat/myLng.
		params.put("lat", String.valueOf(this.map.getCenterLat()));
		params.put("lng", String.valueOf(this.map.getCenterLng()));
		params.put("radius", radiusBar.getProgress() + 100);
		if (entryCheck.isChecked()) {
			params.put("entry", 1);
		} else {
			params.put("entry", 0);
		}
		if (exitCheck.isChecked()) {
			params.put("exit", 1);
		} else {
			params.put("exit", 0);
		}
		req.setResponseListener(this);
		req.execute(params);
	}

	/**
	 * Only reached when fence is non-null, because onClick chooses this method by that test; it
	 * adds geoFenceId to createFence's field set.
	 */
	private void updateFence() {
		String name = nameInput.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.showResText(R.string.fence_name_empty).show();
			return;
		}
		WebRequest req = new WebRequest(activity, modeUpdate, true, "UpdateGeoFence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		params.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		params.put("geoFenceId", fence.getGeofenceID());
		params.put("fenceName", name);
		params.put("geoFenceType", fenceType);
		params.put("lat", String.valueOf(this.map.getCenterLat()));
		params.put("lng", String.valueOf(this.map.getCenterLng()));
		params.put("radius", radiusBar.getProgress() + 100);
		if (entryCheck.isChecked()) {
			params.put("entry", 1);
		} else {
			params.put("entry", 0);
		}
		if (exitCheck.isChecked()) {
			params.put("exit", 1);
		} else {
			params.put("exit", 0);
		}
		req.setResponseListener(this);
		req.execute(params);
	}

	/**
	 * A "Code" of 1 means success and closes the screen with RESULT_OK. A non-JSON reply or a
	 * missing "Code" keeps the screen open with the same failure toast as another code.
	 */
	@Override
	public void onResponse(String url, int requestTag, String content) {
		try {
			JSONObject json = new JSONObject(content);
			// A tag matching neither mode leaves the screen as it is with no toast.
			if (requestTag == modeCreate) {
				if (json.getInt("Code") == 1) {
					setResult(RESULT_OK);
					finishWithAnimation(R.anim.abc_fade_in, R.anim.abc_fade_out);
				} else {
					ToastUtil.showResText(R.string.tFailedCreateFence).show();
				}
			} else if (requestTag == modeUpdate) {
				if (json.getInt("Code") == 1) {
					setResult(RESULT_OK);
					finishWithAnimation(R.anim.abc_fade_in, R.anim.abc_fade_out);
				} else {
					ToastUtil.showResText(R.string.tFailedUpdateInfo).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showResText(requestTag == modeCreate ? R.string.tFailedCreateFence : R.string.tFailedUpdateInfo).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fence_edit_layout);
		activity = FenceEdit.this;
		// -1 is the missing-extra marker; the device last selected in preferences is used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = PrefsHelper.getInstance().getInt("SelectDeviceID");
		}
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		findViewById(R.id.relativelayout2).setOnClickListener(this);
		mapContainer = (RelativeLayout) findViewById(R.id.relativelayout4);
		circleImage = (ImageView) findViewById(R.id.imageview1);
		entryCheck = (CheckBox) findViewById(R.id.checkbox1);
		exitCheck = (CheckBox) findViewById(R.id.checkbox6);
		circleBox = (CheckBox) findViewById(R.id.checkbox4);
		rectangleBox = (CheckBox) findViewById(R.id.checkbox3);
		polygonBox = (CheckBox) findViewById(R.id.checkbox5);
		trafficCheck = (CheckBox) findViewById(R.id.checkbox2);
		circleBox.setOnClickListener(this);
		rectangleBox.setOnClickListener(this);
		polygonBox.setOnClickListener(this);
		trafficCheck.setOnClickListener(this);
		nameInput = (EditText) findViewById(R.id.edittext);
		titleText = (TextView) findViewById(R.id.MenuText);
		radiusLabel = (TextView) findViewById(R.id.textview2);
		radiusBar = (SeekBar) findViewById(R.id.seekbar1);
		// The map must exist before the listeners below are attached to it.
		initMap();
		// progress holds the radius minus 100 m, so the radius runs from 100 to 5000 m
		radiusBar.setMax(4900);
		// Whether this extra is present decides edit versus create mode and, through onClick,
		// which request Save sends.
		fence = (GeoFence) getIntent().getSerializableExtra("FenceModel");
		if (fence != null) {
			populateForm();
			titleText.setText(R.string.tEditfence);
		} else {
			titleText.setText(R.string.tCreatefence);
		}
		// Registered after populateForm, so the initial setProgress does not run this callback.
		radiusBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every bar movement resizes the overlay and rebuilds the label with the radius in
				// metres.
				resizeCircle(progress + 100);
				radiusLabel.setText(getResources().getString(R.string.label_radius) + getResources().getString(R.string.tRadius)
				 + String.valueOf(progress + 100) + getResources().getString(R.string.tMeter));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		map.setMyLocationEnabled(true);

		map.setOnLocationChangeListener(new YWMap.LocationChangeListener() {
			@Override
			public void onLocationChanged(double latitude, double longitude) {
				myLat = latitude;
				myLng = longitude;
				// A home marker is added on every fix, not only the first.
				map.addLocationMarker(myLat, myLng, R.drawable.fence_selected_location, getResources().getString(R.string.tHome), false);

				// On this map type the first camera placement happens here; the other types do it
				// in the map-ready callback below.
				if(PrefsHelper.getInstance().getInt("MapTypeInt") == 2)
				{

					if(firstLoad || autoCenter)
					{
						devicePosition = new LocationDao().getLocation(deviceId);
						if (devicePosition != null) {
							// This path always draws the plain location icon, while the map-ready
							// path uses the direction arrow from getDeviceIconRes.
							map.addMarkerIcon(devicePosition.getLatitude(), devicePosition.getLongitude(), R.drawable.map_location, "", false);
						}

						// In edit mode the camera zooms to fit the saved radius and jumps,
						// unanimated, to the fence centre; in create mode it animates to the
						// device, or to the phone when no device position is stored.
						if (fence != null) {
							applyRadiusZoom();
							map.moveCamera(fence.getLatitude(), fence.getLongitude(), false);
						} else {
							if(devicePosition != null){
								map.moveCamera(devicePosition.getLatitude(), devicePosition.getLongitude(), true);
							}else{
								map.moveCamera(myLat, myLng, true);
							}
						}
						if (!firstLoad) {
							autoCenter = false;
						}
						firstLoad = false;
					}
				}

			}
		});

		map.setOnCameraChangeListener(new YWMap.CameraChangeListener() {
			@Override
			public void onCameraChanged(double lat, double lng) {
				// Metres per pixel change with zoom, so the overlay is resized from the current
				// bar value after each camera move.
				resizeCircle(radiusBar.getProgress() + 100);
			}
		});

		map.setMarkerSelectListener(new YWMap.MarkerSelectListener() {
			@Override
			public boolean onMarkerSelect(String id, boolean isTarget) {
				return !isTarget;
			}
		});

		map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(String marker) {
				createInfoWindow();
				// The marker string passed in becomes the window title.
				infoTitle.setText(marker);
				return infoView;
			}
		});

		map.setOnMapReadyListener(new YWMap.MapReadyListener() {
			@Override
			public void onCreate() {
				// Mirrors the centring in the location callback for the other map types, but runs
				// when the map is ready, so myLat and myLng may still be 0.0 here.
				if(PrefsHelper.getInstance().getInt("MapTypeInt") != 2)
				{
					devicePosition = new LocationDao().getLocation(deviceId);
					if (devicePosition != null) {
						map.addMarkerIcon(devicePosition.getLatitude(), devicePosition.getLongitude(), getDeviceIconRes(devicePosition.getCarNowStatus(), devicePosition.getCourse()), "", false);
					}

					if (fence != null) {
						applyRadiusZoom();
						map.moveCamera(fence.getLatitude(), fence.getLongitude(), false);
					} else {
						if(devicePosition != null){
							map.moveCamera(devicePosition.getLatitude(), devicePosition.getLongitude(), true);
						}else{
							map.moveCamera(myLat, myLng, true);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and always routed through the discard dialog rather than closing the
		// screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			showCancelDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes only from the button3 search launch.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// Overlays are cleared before the search results are drawn, so the device marker
				// is added again afterwards.
				map.clearOverlays();
				ArrayList<YWLatLng> result = data.getParcelableArrayListExtra("YWLatLngList");
				for (int i = 0; i < result.size(); i++) {
					map.addSearchMarker(result.get(i).latitude, result.get(i).longitude, R.drawable.geo_fence_icon, result.get(i).label, false);
				}
				if (devicePosition != null) {
					map.addMarkerIcon(devicePosition.getLatitude(), devicePosition.getLongitude(), R.drawable.map_location, "", false);
				}

				// Zooms so that all returned search points are in view.
				map.zoomToFit(result);
			}
			// Runs whether or not a result came back, dropping focus from the name field and
			// keeping the soft keyboard hidden on return.
			nameInput.clearFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
}
