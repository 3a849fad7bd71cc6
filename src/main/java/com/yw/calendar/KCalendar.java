package com.yw.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Month calendar that pages one month per swipe. Today is ringed, selected days are filled with
 * their colour, and days after the max day (when one is set) are greyed out and cannot be tapped.
 * Months are 1-based and days are handed out as yyyy/MM/dd.
 */
public class KCalendar extends ViewPager {

	// Month pages are reused by position modulo this count; four keep the page being dropped apart
	// from the page being added when the pager moves by one.
	private static final int PAGE_VIEWS = 4;
	// Pager position of the first month shown; it leaves room to page back a hundred years.
	private static final int START_POSITION = PAGE_VIEWS * 300;

	private static final int COLOR_DAY = 0xFF333333;
	private static final int COLOR_OTHER_MONTH = 0xFFBBBBBB;
	private static final int COLOR_DISABLED = 0xFFDDDDDD;
	private static final int COLOR_WEEK = 0xFF888888;
	private static final int COLOR_TODAY = 0xFF3399FF;

	/**
	 * Non-lenient from init, so an impossible date such as month 13 fails to parse instead of
	 * rolling over.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

	private MonthView[] monthViews;
	// Month number (year * 12 + zero-based month) shown at START_POSITION.
	private int startMonth;
	private int shownPosition = START_POSITION;
	// yyyyMMdd of the last day that may be picked, or 0 for no limit.
	private int maxDayKey = 0;
	/**
	 * Keys are yyyyMMdd day keys, values colours; marking the same day again replaces its colour.
	 */
	private final Map<Integer, Integer> selectedDays = new HashMap<Integer, Integer>();

	private OnDateClickListener dateClickListener;
	private OnDateChangedListener dateChangedListener;

	public KCalendar(Context context) {
		super(context);
		init(context);
	}

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		dateFormat.setLenient(false);
		Calendar today = Calendar.getInstance();
		startMonth = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH);

		monthViews = new MonthView[PAGE_VIEWS];
		for (int i = 0; i < PAGE_VIEWS; i++) {
			monthViews[i] = new MonthView(context);
		}
		setAdapter(new CalendarViewAdapter<MonthView>(monthViews));
		setCurrentItem(START_POSITION, false);
		updatePages();

		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPosition(position);
			}
		});
	}

	private int monthAt(int position) {
		// Each pager position is one month, counted from START_POSITION.
		return startMonth + (position - START_POSITION);
	}

	private int maxMonth() {
		// / 10000 gives the year and / 100 % 100 the 1-based month, made into the same month
		// number as monthAt.
		return maxDayKey / 10000 * 12 + (maxDayKey / 100 % 100 - 1);
	}

	private MonthView viewAt(int position) {
		// Positions sharing a remainder share a view; updatePages gives it its month again.
		return monthViews[position % PAGE_VIEWS];
	}

	/** Gives the shown page and its neighbours their months. */
	private void updatePages() {
		// Only the shown page and its two neighbours are rekeyed; the fourth view is the one being
		// dropped.
		for (int i = -1; i <= 1; i++) {
			MonthView view = viewAt(shownPosition + i);
			view.month = monthAt(shownPosition + i);
			view.invalidate();
		}
	}

	private void showPosition(int position) {
		// A change already handled, for example by previousMonth before onPageSelected, is
		// ignored.
		if (position == shownPosition) {
			return;
		}
		// Only forward moves are limited; paging back is always allowed.
		if (maxDayKey != 0 && monthAt(position) > maxMonth() && position > shownPosition) {
			// Paging past the month of the max day is turned back.
			post(new Runnable() {
				@Override
				public void run() {
					setCurrentItem(shownPosition, true);
				}
			});
			return;
		}
		shownPosition = position;
		updatePages();
		notifyDateChanged();
	}

	/**
	 * Jumps without paging: startMonth is shifted so the current position shows the month.
	 */
	private void showMonth(int month) {
		if (month == monthAt(shownPosition)) {
			return;
		}
		// Example: three positions past START_POSITION, startMonth becomes month - 3, so
		// monthAt(shownPosition) is month.
		startMonth = month - (shownPosition - START_POSITION);
		updatePages();
		notifyDateChanged();
	}

	private void notifyDateChanged() {
		if (dateChangedListener != null) {
			dateChangedListener.onDateChanged(getCalendarYear(), getCalendarMonth());
		}
	}

	private void redraw() {
		for (MonthView view : monthViews) {
			view.invalidate();
		}
	}

	private static int dayKey(Calendar c) {
		// yyyyMMdd as an integer, so comparing keys orders days like dates.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100
				+ c.get(Calendar.DAY_OF_MONTH);
	}

	public int getCalendarYear() {
		return monthAt(shownPosition) / 12;
	}

	/** The shown month, 1 to 12. */
	public int getCalendarMonth() {
		return monthAt(shownPosition) % 12 + 1;
	}

	/** Shows the given month (1 to 12) of the given year. */
	public void setYearMonth(int year, int month) {
		// month is 1 to 12; the month number is zero-based, hence the - 1.
		showMonth(year * 12 + month - 1);
	}

	public void previousMonth() {
		setCurrentItem(shownPosition - 1, true);
		// Called directly as well, so the months update now; the page listener's later call is
		// then a no-op.
		showPosition(getCurrentItem());
	}

	public void nextMonth() {
		// The check is made before paging, so the pager never shows a month after the max day's.
		if (maxDayKey != 0 && monthAt(shownPosition + 1) > maxMonth()) {
			return;
		}
		setCurrentItem(shownPosition + 1, true);
		showPosition(getCurrentItem());
	}

	public void goToToday() {
		Calendar today = Calendar.getInstance();
		showMonth(today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH));
	}

	/**
	 * Days after this one are greyed out and cannot be tapped, and paging stops at its month.
	 */
	public void setMaxDay(Date maxDay) {
		Calendar c = Calendar.getInstance();
		c.setTime(maxDay);
		maxDayKey = dayKey(c);
		// A shown month after the new limit is replaced by the max day's month.
		if (monthAt(shownPosition) > maxMonth()) {
			showMonth(maxMonth());
		}
		redraw();
	}

	/**
	 * Marks a day given as yyyy/MM/dd with the colour resource; other forms are ignored.
	 */
	public void selectDate(String date, int colorRes) {
		Date day;
		try {
			day = dateFormat.parse(date);
		} catch (ParseException e) {
			return;
		}
		// The key is taken in the default zone, the zone MonthView draws days in.
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		selectedDays.put(dayKey(c), getResources().getColor(colorRes));
		redraw();
	}

	public void clearSelection() {
		selectedDays.clear();
		redraw();
	}

	public void setOnCalendarClickListener(OnDateClickListener listener) {
		this.dateClickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnDateChangedListener listener) {
		this.dateChangedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a fixed height the calendar takes rows of four fifths of a column's width.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int height = MeasureSpec.getSize(widthMeasureSpec) * 4 / 5;
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * One month: a row of weekday names and six weeks starting on Sunday, with the days of the
	 * months before and after in grey.
	 */
	private class MonthView extends View {

		int month;

		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final String[] weekNames;
		private final int touchSlop;
		private float downX;
		private float downY;

		MonthView(Context context) {
			super(context);
			textPaint.setTextAlign(Paint.Align.CENTER);
			markPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
					getResources().getDisplayMetrics()));
			String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
			weekNames = new String[7];
			for (int i = 0; i < 7; i++) {
				// getShortWeekdays is indexed from Calendar.SUNDAY (1), so this copies Sunday to
				// Saturday into 0 to 6.
				weekNames[i] = names[Calendar.SUNDAY + i];
			}
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		/** The first day shown in the grid: the Sunday on or before the month's first day. */
		private Calendar firstCell() {
			Calendar c = Calendar.getInstance();
			// Cleared so only the date is set and the stepping below runs from midnight.
			c.clear();
			c.set(month / 12, month % 12, 1);
			// Steps back to Sunday: a month starting on a Wednesday (day 4) moves back 4 - 1 = 3
			// days.
			c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
			return c;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cellWidth = getWidth() / 7f;
			// Seven rows: the weekday names, then six weeks.
			float cellHeight = getHeight() / 7f;
			float radius = Math.min(cellWidth, cellHeight) * 0.42f;
			textPaint.setTextSize(Math.min(cellWidth, cellHeight) * 0.4f);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// Moves the baseline so the text is centred on the cell's middle.
			float textOffset = -(fm.ascent + fm.descent) / 2;

			textPaint.setColor(COLOR_WEEK);
			for (int i = 0; i < 7; i++) {
				canvas.drawText(weekNames[i], cellWidth * (i + 0.5f), cellHeight / 2 + textOffset,
						textPaint);
			}

			int todayKey = dayKey(Calendar.getInstance());
			Calendar c = firstCell();
			// 42 cells, six rows of seven, starting on the Sunday from firstCell.
			for (int i = 0; i < 42; i++) {
				int key = dayKey(c);
				float cx = cellWidth * (i % 7 + 0.5f);
				// + 1.5 skips the weekday row and centres in the cell.
				float cy = cellHeight * (i / 7 + 1.5f);
				boolean inMonth = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) == month;
				int color = inMonth ? COLOR_DAY : COLOR_OTHER_MONTH;
				if (maxDayKey != 0 && key > maxDayKey) {
					color = COLOR_DISABLED;
				}
				Integer selected = selectedDays.get(key);
				if (selected != null) {
					markPaint.setStyle(Paint.Style.FILL);
					markPaint.setColor(selected);
					canvas.drawCircle(cx, cy, radius, markPaint);
					// A selected day is filled and written in white even when it is greyed out;
					// the fill takes the place of today's ring.
					color = Color.WHITE;
				} else if (key == todayKey) {
					markPaint.setStyle(Paint.Style.STROKE);
					markPaint.setColor(COLOR_TODAY);
					canvas.drawCircle(cx, cy, radius, markPaint);
					color = COLOR_TODAY;
				}
				textPaint.setColor(color);
				canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), cx, cy + textOffset,
						textPaint);
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				// DOWN is taken so that the UP of a tap reaches this view.
				return true;
			case MotionEvent.ACTION_UP:
				// Only a release within touch slop of the press counts as a tap.
				if (Math.abs(event.getX() - downX) < touchSlop
						&& Math.abs(event.getY() - downY) < touchSlop) {
					clickAt(event.getX(), event.getY());
				}
				return true;
			default:
				return true;
			}
		}

		private void clickAt(float x, float y) {
			int column = (int) (x / (getWidth() / 7f));
			// - 1 skips the weekday row, so a tap on the names gives -1 and is ignored.
			int row = (int) (y / (getHeight() / 7f)) - 1;
			if (row < 0 || row > 5 || column < 0 || column > 6) {
				return;
			}
			Calendar c = firstCell();
			c.add(Calendar.DAY_OF_MONTH, row * 7 + column);
			// Days after the max day, shown greyed out, cannot be picked.
			if (maxDayKey != 0 && dayKey(c) > maxDayKey) {
				return;
			}
			if (dateClickListener != null) {
				dateClickListener.onDateClick(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
						dateFormat.format(c.getTime()));
			}
		}
	}

	public interface OnDateClickListener {
		/** The month is 1 to 12 and day is the tapped day as yyyy/MM/dd. */
		public void onDateClick(int year, int month, String day);
	}

	public interface OnDateChangedListener {
		/** The newly shown month; the month is 1 to 12. */
		public void onDateChanged(int year, int month);
	}
}
