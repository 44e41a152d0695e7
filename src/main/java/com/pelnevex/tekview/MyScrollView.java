package com.pelnevex.tekview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling by touch can be turned off and which reports its scroll changes.
 */
public class MyScrollView extends ScrollView {
	private boolean isScrollDisabled = false;
	private OnScrollChangedListener mOnScrollChangedListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With disabled true a touch no longer scrolls the view; scrollTo still does.
	 */
	public void setScrollDiabled(boolean disabled) {
		isScrollDisabled = disabled;
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		mOnScrollChangedListener = listener;
	}

	/**
	 * Returns false when scrollTo(x, y) would leave the view where it is, because y clamped to
	 * the scroll range is the current scroll position.
	 */
	public boolean isScrollTo(int x, int y) {
		int range = 0;
		if (getChildCount() > 0) {
			range = Math.max(0, getChildAt(0).getHeight()
					- (getHeight() - getPaddingTop() - getPaddingBottom()));
		}
		int target = Math.max(0, Math.min(y, range));
		return target != getScrollY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isScrollDisabled) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isScrollDisabled) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
