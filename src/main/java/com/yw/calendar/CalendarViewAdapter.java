/*
 * Feeds a ViewPager from a fixed array of views reused in a cycle, so paging seems endless. The
 * count is Integer.MAX_VALUE, and position p shows views[p % length], e.g. with 3 views, position
 * 7 shows views[1].
 */
package com.yw.calendar;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class CalendarViewAdapter<V extends View> extends PagerAdapter{

	private V[] views;

	public CalendarViewAdapter(V[] views) {
		this.views = views;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	public Object instantiateItem(ViewGroup container, int position) {
		// When every view is already attached, the target is detached first, because adding a view
		// that already has a parent throws IllegalStateException.
		if (((ViewPager) container).getChildCount() == views.length) {
			((ViewPager) container).removeView(views[position
					% views.length]);
		}
		((ViewPager) container).addView(views[position % views.length], 0);
		return views[position % views.length];
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

}
