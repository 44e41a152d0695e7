package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Stand-in written for this project in place of an outside library that no registry serves. A
 * ListView whose rows are reordered by dragging: a press on one row and the release on another
 * row hand both positions to the DropListener. While a drag is under way the list does not scroll
 * with the finger; moving near its top or bottom edge scrolls it instead.
 */
public class TouchListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int dragPos = INVALID_POSITION;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragPos = pointToPosition(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragPos != INVALID_POSITION) {
				int edge = getHeight() / 8;
				if (y < edge) {
					smoothScrollBy(-edge, 100);
				} else if (y > getHeight() - edge) {
					smoothScrollBy(edge, 100);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			int from = dragPos;
			int to = pointToPosition(x, y);
			dragPos = INVALID_POSITION;
			if (from != INVALID_POSITION && to != INVALID_POSITION && from != to) {
				if (dropListener != null) {
					dropListener.drop(from, to);
				}
				// The list forgets the press, so no row is clicked.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragPos = INVALID_POSITION;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
