// Stand-in for the support library's DrawerLayout, which support-v4 r7 lacks: a FrameLayout whose
// children with a start or end layout_gravity are drawers, hidden until opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;

	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	public static abstract class SimpleDrawerListener implements DrawerListener {
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		public void onDrawerOpened(View drawerView) {
		}

		public void onDrawerClosed(View drawerView) {
		}
	}

	private DrawerListener listener;
	private int lockMode;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawerView(child)) {
				child.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isDrawerView(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		return gravity != -1 && (Gravity.getAbsoluteGravity(gravity, child.getLayoutDirection())
				& Gravity.HORIZONTAL_GRAVITY_MASK & (Gravity.LEFT | Gravity.RIGHT)) != 0;
	}

	/**
	 * Draws no shadow, unlike the support library.
	 */
	public void setDrawerShadow(int resId, int gravity) {
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	public void setDrawerLockMode(int lockMode) {
		this.lockMode = lockMode;
	}

	/**
	 * Opens at once, reporting one slide of 1 then opened; the support library animates and
	 * reports many offsets first.
	 */
	public void openDrawer(View drawerView) {
		drawerView.setVisibility(View.VISIBLE);
		drawerView.bringToFront();
		if (listener != null) {
			listener.onDrawerSlide(drawerView, 1f);
			listener.onDrawerOpened(drawerView);
		}
	}

	public void closeDrawer(View drawerView) {
		drawerView.setVisibility(View.GONE);
		if (listener != null) {
			listener.onDrawerSlide(drawerView, 0f);
			listener.onDrawerClosed(drawerView);
		}
	}
}
