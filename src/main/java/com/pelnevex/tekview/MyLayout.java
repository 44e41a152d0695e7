package com.pelnevex.tekview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

/**
 * Text laid out in lines, left to right. Subclasses break the text into lines and keep their
 * offsets and vertical positions; this class finds lines and draws them.
 */
public abstract class MyLayout {
	public enum Alignment {
		ALIGN_NORMAL
	}

	/**
	 * Direction runs of a line. Every line is laid out left to right, so there is one kind only.
	 */
	public static class Directions {
		Directions() {
		}
	}

	static final Directions DIRS_ALL_LEFT_TO_RIGHT = new Directions();

	private CharSequence mText;
	private TextPaint mPaint;
	private int mWidth;
	private final Rect mClip = new Rect();

	protected final TextPaint mWorkPaint = new TextPaint();

	protected MyLayout(CharSequence text, TextPaint paint, int width,
			Alignment align, float spacingadd) {
		mText = text;
		mPaint = paint;
		mWidth = width;
	}

	public abstract int getLineCount();

	public abstract int getLineTop(int line);

	public abstract int getLineDescent(int line);

	public abstract int getLineStart(int line);

	public abstract int getLineForVertical(int vertical);

	public abstract int getParagraphDirection(int line);

	public abstract boolean getLineContainsTab(int line);

	public abstract int getTopPadding();

	public abstract int getBottomPadding();

	public abstract Directions getLineDirections(int line);

	public CharSequence getText() {
		return mText;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return getLineTop(getLineCount());
	}

	public int getLineBottom(int line) {
		return getLineTop(line + 1);
	}

	public int getLineEnd(int line) {
		return getLineStart(line + 1);
	}

	/**
	 * Returns the line that holds offset: the last line that starts at or before it.
	 */
	public int getLineForOffset(int offset) {
		int high = getLineCount();
		int low = -1;
		int guess;

		while (high - low > 1) {
			guess = (high + low) >> 1;

			if (getLineStart(guess) > offset) {
				high = guess;
			} else {
				low = guess;
			}
		}

		if (low < 0) {
			return 0;
		} else {
			return low;
		}
	}

	/**
	 * Draws the lines left aligned with the layout's paint. With clip, only the lines that meet
	 * the canvas clip bounds are drawn.
	 */
	public void draw(Canvas canvas, boolean clip) {
		int count = getLineCount();
		if (count == 0) {
			return;
		}

		int first = 0;
		int last = count - 1;
		if (clip) {
			if (!canvas.getClipBounds(mClip)) {
				return;
			}
			first = getLineForVertical(mClip.top);
			last = getLineForVertical(mClip.bottom);
		}

		CharSequence text = mText;
		for (int line = first; line <= last; line++) {
			int start = getLineStart(line);
			int end = getLineEnd(line);
			// The newline that ends a paragraph is not drawn.
			if (end > start && text.charAt(end - 1) == '\n') {
				end--;
			}
			if (end > start) {
				int baseline = getLineTop(line + 1) - getLineDescent(line);
				canvas.drawText(text, start, end, 0, baseline, mPaint);
			}
		}
	}

	/**
	 * Measures text from start to end with a copy of paint in workPaint and fills fm with its
	 * font metrics. Tabs are measured as any other character.
	 */
	static float measureText(TextPaint paint, TextPaint workPaint,
			CharSequence text, int start, int end, Paint.FontMetricsInt fm,
			boolean hasTabs, Object[] tabs) {
		workPaint.set(paint);
		if (fm != null) {
			workPaint.getFontMetricsInt(fm);
		}
		return workPaint.measureText(text, start, end);
	}
}
