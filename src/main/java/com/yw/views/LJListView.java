package com.yw.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * ListView with pull-down refresh at the top and load-more at the bottom (pulled up or tapped).
 * Header and footer are built in code.
 */
public class LJListView extends ListView {

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	private static final int SCROLL_DURATION = 400;
	// How long the header stays open to show the count of new items after a refresh.
	private static final int COUNT_SHOW_TIME = 800;
	// Finger travel is divided by this, so the header follows the finger with some resistance.
	private static final float OFFSET_RADIO = 1.8f;

	private Scroller scroller;
	private int scrollBack;
	/**
	 * -1 means no gesture is in progress. onTouchEvent reseeds it from the first event it sees,
	 * even if ACTION_DOWN never arrived.
	 */
	private float lastY = -1;

	private LinearLayout headerContainer;
	private LinearLayout headerContent;
	private TextView headerHint;
	private TextView headerTime;
	private ProgressBar headerProgress;
	private int headerHeight;

	private LinearLayout footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	private String loadMoreText = "";
	/**
	 * A footer bottom margin larger than this when the finger lifts starts a load-more.
	 */
	private int pullLoadDelta;

	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;
	private boolean enablePullLoad = false;
	private boolean pullLoading = false;
	private boolean isAnimation = false;
	private String count = "0";

	private OnListViewListener listener;

	/**
	 * Posted after a refresh to close the header once the count has shown. It is removed on a new
	 * pull, on stopRefresh and on detach, so it never closes a header being pulled.
	 */
	private final Runnable collapseHeader = new Runnable() {
		@Override
		public void run() {
			resetHeaderHeight();
		}
	};

	public LJListView(Context context) {
		super(context);
		init(context);
	}

	public LJListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LJListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		// 60dp is both the header content's height and the refresh threshold: a header pulled
		// taller than this starts a refresh on release.
		headerHeight = dp(60);
		pullLoadDelta = dp(50);

		// Header: an outer row whose inner container's height is what the pull changes; the
		// content sits at the container's bottom and is cut off while the container is shorter.
		LinearLayout header = new LinearLayout(context);
		headerContainer = new LinearLayout(context);
		headerContainer.setGravity(Gravity.BOTTOM);
		// The container starts at height 0, so the header is hidden until pulled.
		header.addView(headerContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));

		headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.HORIZONTAL);
		headerContent.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		headerProgress.setVisibility(View.GONE);
		headerContent.addView(headerProgress, new LinearLayout.LayoutParams(dp(30), dp(30)));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		headerHint = new TextView(context);
		headerHint.setGravity(Gravity.CENTER);
		texts.addView(headerHint);
		headerTime = new TextView(context);
		headerTime.setGravity(Gravity.CENTER);
		headerTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		headerTime.setVisibility(View.GONE);
		texts.addView(headerTime);
		LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textsParams.leftMargin = dp(10);
		headerContent.addView(texts, textsParams);
		headerContainer.addView(headerContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		setHeaderState(STATE_NORMAL);
		// Added as non-selectable. The header is list position 0, so getFirstVisiblePosition() ==
		// 0 means it sits at the top.
		addHeaderView(header, null, false);

		// Footer: its content's bottom margin grows while the list is pulled up.
		LinearLayout footer = new LinearLayout(context);
		footerContent = new LinearLayout(context);
		footerContent.setOrientation(LinearLayout.HORIZONTAL);
		footerContent.setGravity(Gravity.CENTER);
		footerProgress = new ProgressBar(context);
		footerProgress.setVisibility(View.GONE);
		footerContent.addView(footerProgress, new LinearLayout.LayoutParams(dp(30), dp(30)));
		footerHint = new TextView(context);
		footerHint.setGravity(Gravity.CENTER);
		footerContent.addView(footerHint);
		footer.addView(footerContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enablePullLoad && !pullLoading) {
					startLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);
		// Starts with load-more off and empty text, which hides the footer.
		setPullLoadEnable(false, "");
	}

	/**
	 * Turns pull-down refresh on or off; when off the header never opens.
	 */
	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// INVISIBLE keeps the content's size in the layout, unlike GONE.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Turns load-more on or off. The text replaces the footer's hint; when load-more is off an
	 * empty text hides the footer and any other text is shown there as a plain note.
	 */
	public void setPullLoadEnable(boolean enable, String text) {
		enablePullLoad = enable;
		loadMoreText = text;
		if (enable) {
			footerContent.setVisibility(View.VISIBLE);
			footerContent.setClickable(true);
			// A load-more still running keeps its progress until stopLoadMore.
			if (!pullLoading) {
				setFooterState(STATE_NORMAL);
			}
		} else {
			// Clearing pullLoading makes a later stopLoadMore do nothing, and a later enable shows
			// the normal hint.
			pullLoading = false;
			footerContent.setClickable(false);
			footerProgress.setVisibility(View.GONE);
			footerHint.setVisibility(View.VISIBLE);
			footerHint.setText(text);
			footerContent.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Whether the header and footer glide back after a pull (true) or snap back at once.
	 */
	public void setIsAnimation(boolean isAnimation) {
		this.isAnimation = isAnimation;
	}

	/**
	 * The number of items the last refresh brought in; when not 0 the header shows it briefly as
	 * the refresh stops.
	 */
	public void setCount(String count) {
		this.count = count;
	}

	/**
	 * The text shown under the header's hint, such as the last refresh time.
	 */
	public void setRefreshTime(String time) {
		headerTime.setText(time);
		headerTime.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
	}

	public void setXListViewListener(OnListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Ends a running refresh; does nothing when none is running.
	 */
	public void stopRefresh() {
		if (!pullRefreshing) {
			return;
		}
		pullRefreshing = false;
		removeCallbacks(collapseHeader);
		// A count that is null, empty or "0" closes the header at once. Count "5" shows "+5" for
		// 800 ms first. count is not cleared, so the next refresh shows it again unless setCount
		// is called.
		if (!TextUtils.isEmpty(count) && !"0".equals(count)) {
			headerProgress.setVisibility(View.GONE);
			headerHint.setText("+" + count);
			postDelayed(collapseHeader, COUNT_SHOW_TIME);
		} else {
			resetHeaderHeight();
		}
	}

	/**
	 * Ends a running load-more; does nothing when none is running.
	 */
	public void stopLoadMore() {
		if (!pullLoading) {
			return;
		}
		pullLoading = false;
		setFooterState(STATE_NORMAL);
	}

	private void setHeaderState(int state) {
		switch (state) {
		case STATE_READY:
			headerProgress.setVisibility(View.GONE);
			headerHint.setText("Release to refresh");
			break;
		case STATE_LOADING:
			headerProgress.setVisibility(View.VISIBLE);
			headerHint.setText("Loading...");
			break;
		default:
			headerProgress.setVisibility(View.GONE);
			headerHint.setText("Pull down to refresh");
			break;
		}
	}

	private void setFooterState(int state) {
		switch (state) {
		case STATE_READY:
			footerProgress.setVisibility(View.GONE);
			footerHint.setVisibility(View.VISIBLE);
			footerHint.setText("Release to load more");
			break;
		case STATE_LOADING:
			footerProgress.setVisibility(View.VISIBLE);
			footerHint.setVisibility(View.GONE);
			break;
		default:
			footerProgress.setVisibility(View.GONE);
			footerHint.setVisibility(View.VISIBLE);
			footerHint.setText(TextUtils.isEmpty(loadMoreText) ? "Load more" : loadMoreText);
			break;
		}
	}

	private int getVisibleHeaderHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setVisibleHeaderHeight(int height) {
		// Clamped so an upward move past closed cannot give the container a negative height.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
		lp.height = height;
		headerContainer.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		if (margin < 0) {
			margin = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		lp.bottomMargin = margin;
		footerContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// Cancels a pending collapse so a new pull is not closed mid-gesture.
		removeCallbacks(collapseHeader);
		setVisibleHeaderHeight((int) delta + getVisibleHeaderHeight());
		if (!pullRefreshing) {
			// While refreshing the header keeps its loading state whatever its height.
			setHeaderState(getVisibleHeaderHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list pinned to its top while the header grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getVisibleHeaderHeight();
		if (height == 0) {
			if (!pullRefreshing) {
				setHeaderState(STATE_NORMAL);
			}
			return;
		}
		// While refreshing the header stays open at its full height.
		if (pullRefreshing && height <= headerHeight) {
			return;
		}
		int finalHeight = pullRefreshing ? headerHeight : 0;
		if (!pullRefreshing) {
			setHeaderState(STATE_NORMAL);
		}
		scrollBack = SCROLLBACK_HEADER;
		if (isAnimation) {
			// computeScroll writes getCurrY() as the height, so a 150 px header going to 0 scrolls
			// from 150 by -150.
			scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
			invalidate();
		} else {
			setVisibleHeaderHeight(finalHeight);
		}
	}

	private void updateFooterHeight(float delta) {
		// delta is positive when the list is pulled up, because the caller negates the finger
		// travel.
		int margin = getFooterBottomMargin() + (int) delta;
		if (enablePullLoad && !pullLoading) {
			// The state is chosen from the unclamped margin; the clamp to 0 comes after.
			setFooterState(margin > pullLoadDelta ? STATE_READY : STATE_NORMAL);
		}
		setFooterBottomMargin(margin);
	}

	private void resetFooterHeight() {
		int margin = getFooterBottomMargin();
		if (margin <= 0) {
			return;
		}
		// One scroller serves both glides. scrollBack tells computeScroll whether it drives the
		// header height or the footer margin, and a new startScroll replaces any glide still
		// running.
		scrollBack = SCROLLBACK_FOOTER;
		if (isAnimation) {
			scroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		} else {
			setFooterBottomMargin(0);
		}
	}

	private void startRefresh() {
		// The flag is set before the listener runs, so a listener that calls stopRefresh at once
		// still ends the refresh.
		pullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Set before the listener runs, so a stopLoadMore made inside onLoadMore takes effect.
		pullLoading = true;
		setFooterState(STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down, in raw screen pixels.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (enablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeaderHeight() > 0 || deltaY > 0)) {
				// The header grows more slowly than the finger moves: 90 px of finger travel adds
				// 50 px.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (enablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// getAction is not masked, so UP, CANCEL and secondary-pointer events all land here and
		// end the pull.
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0 && getVisibleHeaderHeight() > 0) {
				if (enablePullRefresh && !pullRefreshing
						&& getVisibleHeaderHeight() > headerHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == getCount() - 1) {
				if (enablePullLoad && !pullLoading && getFooterBottomMargin() > pullLoadDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Always passes the event on, so the list still scrolls and items still get clicks.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if (scrollBack == SCROLLBACK_HEADER) {
				setVisibleHeaderHeight(scroller.getCurrY());
			} else {
				setFooterBottomMargin(scroller.getCurrY());
			}
			// Keeps computeScroll being called until the scroller finishes.
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	protected void onDetachedFromWindow() {
		// A collapse still pending must not run after the view leaves the window.
		removeCallbacks(collapseHeader);
		super.onDetachedFromWindow();
	}

	/**
	 * Told when the list is pulled down to refresh and when more items are wanted at the bottom.
	 */
	public interface OnListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
