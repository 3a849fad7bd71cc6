/*
 * Date-picker screen built on a KCalendar. The arrow buttons, the go-today label and taps on days
 * of adjacent months page through the months. A tap on a day of the shown month highlights it,
 * returns it in the "Date" extra with RESULT_OK and closes the screen. An optional "limit" extra,
 * a day offset from today, sets the calendar's latest day, and the date-changed listener keeps the
 * header showing year/month. onResponse turns a request-code-0 reply into a Product, taking the
 * device id from preferences.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.utils.PrefsHelper;
import app.utils.WebRequest;

import com.yw.calendar.KCalendar;
import com.yw.model.Product;
import com.yw.views.ToastUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarView extends BaseActivity implements View.OnClickListener, WebRequest.ResponseListener {

	/**
	 * Fallback for the "limit" extra; a limit equal to it leaves the calendar without a maximum
	 * day.
	 */
	private final int defaultValue = 0;
	private Activity activity;
	private KCalendar calendarView;
	/**
	 * A picked day in the calendar's slash-separated form, with year first and month second; it
	 * becomes the result extra.
	 */
	String selectedDate = null;
	private Product deviceInfo;

	private void applyTheme() {
		findViewById(R.id.titleLayout)
		.setBackgroundResource(App.getInstance().getStyleConfig().getLevelTextRes());
		findViewById(R.id.layoutContent)
		.setBackgroundResource(App.getInstance().getStyleConfig().getLevelDrawableRes());
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if(requestCode==0)
			{
				// Code 1 fills deviceInfo, code 4 is ignored without a message, and any other code
				// shows the reply's Message text.
				int resultCode = json.getInt("Code");
				if (resultCode == 1) {
					// Each getter throws JSONException on a missing key, and the catch below only
					// prints it, so deviceInfo keeps just the fields set before the failing one.
					deviceInfo = new Product();
					deviceInfo.setDeviceId(PrefsHelper.getInstance().getInt("SelectDeviceID"));
					deviceInfo.setDeviceName(json.getString("DeviceName"));
					deviceInfo.setDeviceUtcDate(json.getString("DeviceUtcDate"));
					deviceInfo.setLatitude(json.getDouble("Latitude"));
					deviceInfo.setLongitude(json.getDouble("Longitude"));
					deviceInfo.setCourse(json.getString("Course"));
					deviceInfo.setSpeed(json.getString("Speed"));
					deviceInfo.setCarNowStatus(json.getString("CarNowStatus"));
					deviceInfo.setCarStopTime(json.getString("CarStopTime"));
				}
				else if(resultCode == 4)
				{					
				}
				else
				{
					ToastUtil.showText(json.getString("Message")).show();
				}
			}
		}  catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnOk:
			break;
		default:
			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		App.getInstance().addActivity(this);
		this.activity = this;
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnOk).setOnClickListener(this);

		// limit is a day offset: with limit 10 on 25 January, Calendar.add rolls into the next
		// month and limitDate becomes 4 February.
		final int limit = this.getIntent().getIntExtra("limit", defaultValue);

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, limit);
		Date limitDate = c.getTime();
		
		calendarView = (KCalendar) findViewById(R.id.calendar);

		if(limit != defaultValue) {
			calendarView.setMaxDay(limitDate);
		}
		
		final TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
		
		dateTextView.setText(calendarView.getCalendarYear() + "/"
				+ calendarView.getCalendarMonth());
		
		// Reopens the calendar on the month of selectedDate and highlights that day in red.
		if(selectedDate != null){
			int selectedYear = Integer.parseInt(selectedDate.split("/")[0]);
			int selectedMonth = Integer.parseInt(selectedDate.split("/")[1]);
			dateTextView.setText(selectedYear + "/" + selectedMonth);
			calendarView.setYearMonth(selectedYear, selectedMonth);
			
			calendarView.selectDate(selectedDate, R.color.red);
		}

		calendarView.setOnCalendarClickListener(new KCalendar.OnDateClickListener() {

			@Override
			public void onDateClick(int year, int month, String day) {
				// A day from the previous or next month pages the calendar instead of selecting it
				int dayMonth = Integer.parseInt(day.split("/")[1]);
				// Index 1 of the slash-separated day is its month. The -11 cases cover the year
				// boundary: showing January (1) and tapping a December day (12) gives 1 - 12 = -11
				// and pages back. Showing December and tapping a January day gives -11 in the
				// second test and pages forward.
				if (calendarView.getCalendarMonth() - dayMonth == 1 || calendarView.getCalendarMonth() - dayMonth == -11)
					calendarView.previousMonth();
				else if (dayMonth - calendarView.getCalendarMonth() == 1 || dayMonth - calendarView.getCalendarMonth() == -11)
					calendarView.nextMonth();
				else {
					calendarView.clearSelection();
					calendarView.selectDate(day, R.color.red);
					selectedDate = day;
					// The caller reads the picked day from the "Date" extra of this result intent.
					Intent intent = new Intent();
					intent.putExtra("Date", selectedDate);
					setResult(Activity.RESULT_OK, intent);
					CalendarView.this.finish();
				}
			}
		});

		calendarView.setOnCalendarDateChangedListener(new KCalendar.OnDateChangedListener() {

			@Override
			public void onDateChanged(int year, int month) {
				// Keeps the header in step whenever the calendar changes its shown month,
				// whichever control caused it.
				dateTextView.setText(year + "/" + month);
			}
		});

		ImageButton prevButton = (ImageButton) findViewById(R.id.leftButton);
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarView.previousMonth();
			}
		});

		ImageButton nextButton = (ImageButton) findViewById(R.id.rightButton);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarView.nextMonth();
			}
		});
		
		TextView goTodayTextView = (TextView) findViewById(R.id.goTodayTextView);
		goTodayTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				calendarView.goToToday();
			}
		});
		
		applyTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the screen without calling setResult, so the caller receives
		// RESULT_CANCELED; returning true stops further handling of the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
