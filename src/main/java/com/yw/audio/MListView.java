/*
 * A ListView whose code-built header grows as the list is pulled down at its top. Releasing after
 * the header has opened past its full height starts a refresh and calls the listener; the host
 * closes it with onRefreshComplete. Between touch events the view keeps the last raw Y and a
 * refreshing flag. That flag holds the header open at full height and stops a second refresh while
 * one runs.
 */
package com.yw.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView that loads older items when pulled down at the top; the header is built in code and
 * stays open until onRefreshComplete.
 */
public class MListView extends ListView {

	// Finger travel is divided by this, so the header follows the finger with some resistance.
	private static final float RATIO = 2f;

	private LinearLayout headerContainer;
	private TextView headerHint;
	private ProgressBar headerProgress;
	/**
	 * The content height, 50dp in pixels. It is also the header height past which a release starts
	 * a refresh.
	 */
	private int headerHeight;

	/**
	 * -1 means no finger position has been recorded; every action other than down or move resets
	 * it.
	 */
	private float lastY = -1;
	private boolean refreshing = false;

	private OnRefreshListener refreshListener;

	public MListView(Context context) {
		super(context);
		init(context);
	}

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				getResources().getDisplayMetrics());
		// The spinner is three fifths of the header height, so 30dp for a 50dp header.
		int progressSize = headerHeight * 3 / 5;

		// The container's height is what the pull changes; the content sits at its bottom.
		LinearLayout header = new LinearLayout(context);
		headerContainer = new LinearLayout(context);
		headerContainer.setGravity(Gravity.BOTTOM);
		// The container starts at height zero, which keeps the header hidden until it is pulled.
		header.addView(headerContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		headerProgress.setVisibility(View.GONE);
		content.addView(headerProgress, new LinearLayout.LayoutParams(progressSize, progressSize));
		headerHint = new TextView(context);
		headerHint.setGravity(Gravity.CENTER);
		content.addView(headerHint);
		headerContainer.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		showPullHint(false);

		// Added as not selectable and with no data, so it takes no item clicks.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	/**
	 * Closes the header after a refresh; does nothing when none is running.
	 */
	public void onRefreshComplete() {
		if (!refreshing) {
			return;
		}
		refreshing = false;
		showPullHint(false);
		setHeaderHeight(0);
	}

	private void showPullHint(boolean ready) {
		headerProgress.setVisibility(View.GONE);
		headerHint.setText(ready ? "Release to load earlier" : "Pull down to load earlier");
	}

	private int getHeaderHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Negative heights are clamped to zero, so dragging up past closed cannot give a negative
		// layout height.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
		lp.height = height;
		// The params are set again so the new height causes a fresh layout.
		headerContainer.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no down recorded takes this event's Y as its start, so its delta is
			// zero.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header follows the finger only at the top of the list, and only when it is
			// already open or the finger moves down; other moves scroll the list as usual.
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// For example, a 40 px finger move changes the header by 20 px.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / RATIO));
				if (!refreshing) {
					// During a refresh the hint keeps reading "Loading...".
					showPullHint(getHeaderHeight() > headerHeight);
				}
				// Holds the list at its top while the header changes size.
				setSelection(0);
			}
			break;
		default:
			lastY = -1;
			if (getHeaderHeight() > 0) {
				if (refreshing) {
					// A release during a refresh snaps the header back to full height and does not
					// close it.
					setHeaderHeight(headerHeight);
				} else if (getHeaderHeight() > headerHeight) {
					refreshing = true;
					setHeaderHeight(headerHeight);
					headerProgress.setVisibility(View.VISIBLE);
					headerHint.setText("Loading...");
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// Every event also goes to ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
