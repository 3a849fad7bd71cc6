/*
 * Base screen that hides the soft keyboard when a press lands outside the focused EditText and
 * reports its lifecycle to the App singleton. Created and destroyed activities are added to and
 * removed from App, and resume and pause toggle App's foreground flag.
 */
package com.yw.yuntrack;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class BaseActivity extends Activity {

	/**
	 * overridePendingTransition has to follow finish() directly for the given animations to
	 * replace the default exit transition.
	 */
	public void finishWithAnimation(int in, int out) {
		super.finish();
		overridePendingTransition(in, out);
	}

	/**
	 * True only for a non-null EditText whose window bounds miss the touch. Edges count as
	 * outside, so a field at left 20 with width 200 treats x 20 and x 220 as outside.
	 */
	public boolean isTouchOutsideEditText(View view, MotionEvent motionEvent) {
		if (view != null && (view instanceof EditText)) {
			int[] coordinates = {
					0, 0
			};
			view.getLocationInWindow(coordinates);
			int left = coordinates[0];
			int top = coordinates[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			if (motionEvent.getX() > left && motionEvent.getX() < right && motionEvent.getY() > top
					&& motionEvent.getY() < bottom) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Hide the soft keyboard when the user taps outside the focused input
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (isTouchOutsideEditText(view, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// view cannot be null here, since the check above returns false for null.
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		App.getInstance().removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A new screen resumes after the old one pauses, so switching between two such screens
		// leaves the flag true.
		App.getInstance().setInForeground(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		App.getInstance().setInForeground(true);
	}

}
