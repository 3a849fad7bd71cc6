/*
 * Requests one day of the device's history, 00:00:00 to 23:59:59, and turns the reply into a
 * mileage figure and a list of stops. onCreate loads today; a date picked in CalendarView comes
 * back through onActivityResult into the same loadDay, and onResponse replaces both views each
 * time.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.utils.FormatUtil;
import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's mileage and stops for one day, worked out from the day's history points. The day
 * is picked with CalendarView, no later than today.
 */
public class Report extends BaseActivity implements WebRequest.ResponseListener, View.OnClickListener {

	private int deviceId;
	private TextView dateText;
	private TextView mileageText;
	private ListView stopList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		deviceId = getIntent().getIntExtra("DeviceID", PrefsHelper.getInstance().getInt("SelectDeviceID"));
		dateText = (TextView) findViewById(R.id.tv_date);
		mileageText = (TextView) findViewById(R.id.tv_mileage);
		stopList = (ListView) findViewById(R.id.lv_stops);
		findViewById(R.id.btn_back).setOnClickListener(this);
		dateText.setOnClickListener(this);
		loadDay(FormatUtil.today());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_date:
			Intent intent = new Intent(this, CalendarView.class);
			// CalendarView reads 0 as no cap; -1 caps the pick at yesterday, the last whole day.
			intent.putExtra("limit", -1);
			startActivityForResult(intent, 0);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Cancelling the picker leaves the current day and its figures in place.
			loadDay(data.getStringExtra("Date"));
		}
	}

	private void loadDay(String date) {
		// The label changes at once, before the reply arrives, so it can briefly show a new day
		// over the old day's figures.
		dateText.setText(date);
		WebRequest request = new WebRequest(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsHelper.getInstance().getString("LoginName"));
		params.put("password", PrefsHelper.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", PrefsHelper.getInstance().getInt("LoginMode"));
		params.put("startTime", FormatUtil.toApiTime(date + " 00:00:00"));
		params.put("endTime", FormatUtil.toApiTime(date + " 23:59:59"));
		// Short zone name, with daylight time ignored (false).
		params.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
		params.put("showLBS", 0);
		// At most 10000 points are asked for; a busier day is measured only over the points
		// returned.
		params.put("selectCount", 10000);
		params.put("mapType", PrefsHelper.getInstance().getString("MapType"));
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			JSONObject json = new JSONObject(result);
			List<String> stops = new ArrayList<String>();
			if (json.getInt("Code") == 1) {
				JSONArray points = json.getJSONArray("Devices");
				// Mileage is the sum of straight-line gaps between consecutive points: gaps of 400
				// and 600 over three points give 1000, passed to the mileage text divided by 1000
				// as 1.0.
				double metres = 0;
				YWLatLng last = null;
				for (int i = 0; i < points.length(); i++) {
					JSONObject point = points.getJSONObject(i);
					YWLatLng latLng = new YWLatLng(point.getDouble("Lat"), point.getDouble("Lng"));
					if (last != null) {
						metres += YWMap.calculateDistance(last, latLng);
					}
					last = latLng;
					// A point with no StopTimeMinute counts as moving; each point with a positive
					// value adds one stop row of its time and duration.
					double stopMinutes = point.optDouble("StopTimeMinute", 0);
					if (stopMinutes > 0) {
						stops.add(FormatUtil.formatTime(point.getString("DeviceUtcDate")) + "  "
								+ FormatUtil.formatDuration(stopMinutes));
					}
				}
				mileageText.setText(getString(R.string.report_mileage, metres / 1000));
			} else {
				// Any code other than 1 shows the no-points text; the empty stop list set below
				// still clears the previous day's rows.
				mileageText.setText(R.string.no_points);
			}
			stopList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stops));
		} catch (JSONException e) {
			// A malformed reply is only logged, leaving the previous day's figures on screen.
			e.printStackTrace();
		}
	}
}
