/*
 * Checks a MyScrollView holding a MyTextView of 25 one-character monospace lines in a viewport ten
 * and a half lines high. The first test covers how isScrollTo answers for targets at both ends
 * when the last page is fixed. The second shows that disabling scrolling blocks touch drags but
 * not scrollTo.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyScrollViewTest {
	private Activity activity;
	private MyScrollView sv;
	private MyTextView tv;
	/**
	 * Read after the 20 px text size is set, so every pixel position in the tests is counted in
	 * these lines.
	 */
	private int lineHeight;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sv = new MyScrollView(activity, null);
		tv = new MyTextView(activity, null);
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
		sv.addView(tv);
		lineHeight = tv.getLineHeight();

		// x and then 24 more lines of x, 25 lines in all.
		StringBuilder sb = new StringBuilder("x");
		for (int i = 1; i < 25; i++) {
			sb.append("\nx");
		}
		tv.setText(sb);
	}

	// Shows the 25 lines in a scroll view ten lines and a half high.
	private void show() {
		FrameLayout frame = new FrameLayout(activity);
		// Integer arithmetic: with a line height of 23 this gives 483 / 2 = 241 px, just under ten
		// and a half lines, so exactly ten whole lines fit.
		frame.addView(sv, new FrameLayout.LayoutParams(300, lineHeight * 21 / 2));
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fixLastPageShowsLastPageWholeAndIsScrollToClampsAtBothEnds() {
		// Without the fix the scroll range would end at 25 - 10.5 lines.
		tv.setFixLastPage(true);
		show();
		// From the top, a target above zero is refused and one ten lines down is accepted.
		assertFalse(sv.isScrollTo(0, -lineHeight));
		assertTrue(sv.isScrollTo(0, 10 * lineHeight));
		// Pages of ten whole lines: the third page starts at line 20 and is shown whole.
		sv.scrollTo(0, 20 * lineHeight);
		assertEquals(20 * lineHeight, sv.getScrollY());
		// At the last page a target further down is refused, while one back up is accepted.
		assertFalse(sv.isScrollTo(0, 30 * lineHeight));
		assertTrue(sv.isScrollTo(0, 10 * lineHeight));
	}

	/**
	 * Moves the finger 150 px up in two steps from y 200, enough to count as a drag when scrolling
	 * is enabled, as the last assertion shows.
	 */
	private void drag() {
		long t = SystemClock.uptimeMillis();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 50, 0));
	}

	@Test
	public void disabledScrollIgnoresTouchButNotScrollTo() {
		show();
		sv.setScrollDiabled(true);
		drag();
		// The drag left the view at the top, yet scrollTo still moves it one line.
		assertEquals(0, sv.getScrollY());
		sv.scrollTo(0, lineHeight);
		assertEquals(lineHeight, sv.getScrollY());

		sv.setScrollDiabled(false);
		drag();
		// Starting one line down, the same drag now scrolls further.
		assertTrue(sv.getScrollY() > lineHeight);
	}
}
