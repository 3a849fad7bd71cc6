/*
 * Draws a column of numbers from a NumericWheelAdapter, with the current item in a band between
 * two lines and faded neighbours above and below it. currentItem and scrollOffset together give
 * the position. Touch drags and Scroller flings feed pixel deltas into scrollItems, which moves
 * currentItem whenever the offset passes half an item. When a drag ends slowly or a fling
 * finishes, justify glides the offset back to 0 so an item rests in the middle. With no adapter
 * the count is 0, and drawing and touch do nothing.
 */
package com.yw.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Vertical wheel of numbers that is dragged or flung and settles on the item in its middle band;
 * the label is drawn beside that item. A cyclic wheel runs on from its last item to its first.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int JUSTIFY_DURATION = 300;

	private static final int COLOR_CURRENT = 0xFF333333;
	private static final int COLOR_ITEM = 0xFF999999;
	private static final int COLOR_LINE = 0xFFCCCCCC;

	private NumericWheelAdapter adapter;
	private String label;
	private boolean cyclic = false;
	private int currentItem = 0;
	// How far the items are moved from rest, in pixels; positive when moved down. Kept within
	// half an item of currentItem.
	private int scrollOffset = 0;

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private int itemHeight;
	private int padding;

	private Scroller scroller;
	private int lastScrollY;
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	private int minFlingVelocity;
	private int maxFlingVelocity;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				getResources().getDisplayMetrics());
		itemPaint.setTextSize(textSize);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(textSize * 0.75f);
		labelPaint.setColor(COLOR_CURRENT);
		linePaint.setColor(COLOR_LINE);
		// Each row is twice the text size tall. For example, 20sp text at 3x density is 60px, so
		// rows are 120px and the five rows measure 600px plus padding.
		itemHeight = (int) (textSize * 2);
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());

		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// Stops any running fling and clears the offset so an old scroll cannot move the new
		// adapter's items. currentItem is clamped: item 40 with a new count of 31 becomes 30, and
		// an empty adapter gives 0.
		scroller.forceFinished(true);
		scrollOffset = 0;
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		requestLayout();
		invalidate();
	}

	/** The text drawn beside the middle item. */
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * Puts the item at this position in the middle. A cyclic wheel wraps the position; otherwise
	 * a position out of range is ignored.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// The double modulo maps negatives into range: index -1 with count 12 gives ((-1 % 12)
			// + 12) % 12 = 11.
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		scroller.forceFinished(true);
		scrollOffset = 0;
		currentItem = index;
		invalidate();
	}

	/** The position of the item nearest the middle. */
	public int getCurrentItem() {
		return currentItem;
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private float getLabelWidth() {
		return label == null || label.length() == 0 ? 0 : labelPaint.measureText(label) + padding / 2f;
	}

	private float getItemWidth() {
		// The width is measured on a string of zeros as long as the longest item, such as "00" for
		// 1 to 31; with no adapter, two digits are assumed.
		int length = adapter == null ? 2 : adapter.getMaximumLength();
		StringBuilder widest = new StringBuilder();
		for (int i = 0; i < length; i++) {
			widest.append('0');
		}
		return itemPaint.measureText(widest.toString());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (getItemWidth() + getLabelWidth()) + padding * 2 + getPaddingLeft()
				+ getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, width, centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, width, centerY + itemHeight / 2f, linePaint);

		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		float itemWidth = getItemWidth();
		// The numbers and the label are centred together.
		float itemCenterX = (width - getLabelWidth()) / 2f;
		Paint.FontMetrics fm = itemPaint.getFontMetrics();
		// Shifts the baseline so the text's vertical middle sits on y, since drawText places text
		// by its baseline and ascent is negative.
		float textOffset = -(fm.ascent + fm.descent) / 2;

		// One row beyond each visible edge is drawn, three on either side, so items scrolling in
		// are already in place.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollOffset;
			float distance = Math.abs(y - centerY);
			if (distance < itemHeight / 2f) {
				itemPaint.setColor(COLOR_CURRENT);
			} else {
				itemPaint.setColor(COLOR_ITEM);
				// Fades with distance from the centre. On a 600px wheel with 120px rows, an item
				// one row away gets alpha 255*(1-120/300) = 153.
				int alpha = (int) (255 * (1 - distance / centerY));
				itemPaint.setAlpha(Math.max(alpha, 0));
			}
			canvas.drawText(adapter.getItem(index), itemCenterX, y + textOffset, itemPaint);
		}

		if (getLabelWidth() > 0) {
			Paint.FontMetrics lfm = labelPaint.getFontMetrics();
			canvas.drawText(label, itemCenterX + itemWidth / 2f + padding / 2f,
					centerY - (lfm.ascent + lfm.descent) / 2, labelPaint);
		}
	}

	/** Moves the items by dy pixels, changing the current item as each one passes the middle. */
	private void scrollItems(int dy) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Each pass of a loop moves currentItem one step and the offset one row, keeping the
		// offset within half a row. With 120px rows, an offset of 150 becomes 30 and currentItem
		// goes one lower.
		scrollOffset += dy;
		while (scrollOffset > itemHeight / 2) {
			if (!cyclic && currentItem == 0) {
				// The first item cannot move below the middle band.
				scrollOffset = itemHeight / 2;
				scroller.forceFinished(true);
				break;
			}
			currentItem = (currentItem - 1 + count) % count;
			scrollOffset -= itemHeight;
		}
		while (scrollOffset < -itemHeight / 2) {
			if (!cyclic && currentItem == count - 1) {
				scrollOffset = -itemHeight / 2;
				scroller.forceFinished(true);
				break;
			}
			currentItem = (currentItem + 1) % count;
			scrollOffset += itemHeight;
		}
		invalidate();
	}

	/** Glides the current item back to the middle. */
	private void justify() {
		if (scrollOffset == 0) {
			return;
		}
		// lastScrollY restarts at 0 because startScroll begins at y 0, and computeScroll feeds
		// only the change in y to scrollItems.
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, -scrollOffset, JUSTIFY_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int dy = y - lastScrollY;
			lastScrollY = y;
			scrollItems(dy);
			if (scroller.isFinished()) {
				// When a fling ends, justify starts a second scroll that centres the nearest item.
				// When that scroll ends, scrollOffset is 0 and justify returns at once, ending the
				// chain.
				justify();
			} else {
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastTouchY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) (event.getY() - lastTouchY);
			if (dy != 0) {
				// Only the whole pixels moved are added to lastTouchY, so fractions dropped by the
				// int cast carry into the next move.
				lastTouchY += dy;
				scrollItems(dy);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in pixels per second, capped at the system maximum. A positive value
			// means moving down, which the fling turns into a growing y and so a lower
			// currentItem.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(velocity) > minFlingVelocity) {
				lastScrollY = 0;
				// Bounds of half of Integer.MAX_VALUE each way leave the fling effectively
				// unbounded; on a non-cyclic wheel, scrollItems stops the scroller at the first or
				// last item instead.
				scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2,
						Integer.MAX_VALUE / 2);
				invalidate();
			} else {
				justify();
			}
			break;
		}
		return true;
	}
}
