/*
 * Gives screens built on the support library's FragmentActivity, so they can host fragments, the
 * same keyboard dismissal, animated finish and App bookkeeping as BaseActivity.
 */
package com.yw.yuntrack;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class BaseFragmentActivity extends FragmentActivity {

	public void finishWithAnimation(int in, int out) {
		
		super.finish();
		// 设置finish动画
		overridePendingTransition(in, out);
	}
	
	/**
	 * Both the touch and the field position are in window coordinates, and the touch must lie
	 * strictly inside the field's rectangle for this to return false. A view that is not an
	 * EditText, or no focused view at all, also gives false, so the keyboard is left alone.
	 */
	public boolean isTouchOutsideEditText(View v, MotionEvent event) {
		if (v != null && v instanceof EditText) {
			int[] leftTop = {
					0, 0
			};
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();

			int right = left + v.getWidth();

			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Hide the soft keyboard when the user taps outside the focused input
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutsideEditText(v, event)) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		} else {
			// For every action but ACTION_DOWN, the window's views get the event first, and
			// onTouchEvent runs only when none of them consumed it.
			if (getWindow().superDispatchTouchEvent(event)) {
				return true;
			}
			return onTouchEvent(event);
		}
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

		// Cleared on every pause and set again by whichever of these base screens resumes next.
		App.getInstance().setInForeground(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		App.getInstance().setInForeground(true);
	}

}
