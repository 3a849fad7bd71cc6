/*
 * Shows a time picker dialog with wheels for hours 0–23, minutes 0–59 and seconds 0–59. The
 * constructor stores the starting values, and onCreate inflates the layout, sets up each wheel and
 * moves it to its starting value. OK passes the three current wheel positions to the TimeListener
 * and then dismisses; cancel only dismisses. The wheel fields are public but null until show()
 * runs onCreate, so callers may change them, such as secondWheel's visibility, only afterwards.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.yw.wheel.NumericWheelAdapter;
import com.yw.wheel.WheelView;
import com.yw.yuntrack.R;

public class TimePickerDialog extends Dialog implements OnClickListener {
	public WheelView hourWheel;
	public WheelView minuteWheel;
	public WheelView secondWheel;
	private TextView titleView;
	public Button cancelButton;

	public Button okButton;

	private String titleText;
	private Activity activity;
	private TimeListener okListener;
	/**
	 * Starting selection; all three stay 0 with the one-argument constructor, giving 00:00:00.
	 */
	private int hour;
	private int minute;
	private int second;

	public TimePickerDialog(Activity context) {
		super(context, R.style.window_dialog);
		this.activity = context;
	}

	public TimePickerDialog(Activity context, int hour, int minute, int second) {
		super(context, R.style.window_dialog);
		this.activity = context;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;
		case R.id.btn_ok:
			if (okListener != null) {
				// Seconds are always reported, even when the seconds wheel is hidden; callers
				// decide whether to use them.
				okListener.onTimeSet(hourWheel.getCurrentItem(), minuteWheel.getCurrentItem(),
						secondWheel.getCurrentItem());
			}
			dismiss();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = getLayoutInflater().inflate(R.layout.lay_pop_time, null);
		setContentView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;

		onWindowAttributesChanged(params);

		setCanceledOnTouchOutside(true);

		titleView = (TextView) findViewById(R.id.txt_title);
		if (!TextUtils.isEmpty(titleText)) {
			titleView.setText(titleText);
		}
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		hourWheel = (WheelView) view.findViewById(R.id.hour);
		hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		hourWheel.setLabel(activity.getString(R.string.pop_time_lab_hour));
		hourWheel.setCyclic(true);

		minuteWheel = (WheelView) view.findViewById(R.id.minute);
		minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
		minuteWheel.setLabel(activity.getString(R.string.pop_time_lab_minute));
		minuteWheel.setCyclic(true);

		secondWheel = (WheelView) view.findViewById(R.id.second);
		secondWheel.setAdapter(new NumericWheelAdapter(0, 59));
		secondWheel.setLabel(activity.getString(R.string.pop_time_lab_second));
		secondWheel.setCyclic(true);

		// Positions are applied after the adapters are set, so the stored values, such as 7, 30, 0
		// parsed from "07:30", land on populated wheels.
		hourWheel.setCurrentItem(hour);
		minuteWheel.setCurrentItem(minute);
		secondWheel.setCurrentItem(second);

	}

	/**
	 * Optional; without a listener, OK only closes the dialog.
	 */
	public void setOnOKClickListener(TimeListener listener) {
		this.okListener = listener;
	}

	/**
	 * Receives the three wheel positions at the moment OK is pressed.
	 */
	public interface TimeListener {
		public void onTimeSet(int hour, int minute, int sec);
	}
}
