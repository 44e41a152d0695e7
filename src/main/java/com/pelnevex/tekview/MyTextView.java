package com.pelnevex.tekview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

/**
 * View that lays its text out with MyStaticLayout2 and draws it, with ruled lines under the
 * lines when a line type is set.
 */
public class MyTextView extends View {
	private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final Paint mSelPaint = new Paint();
	private final Rect mClip = new Rect();

	private CharSequence mText = "";
	private MyLayout mLayout;
	private int mLineSpacing = 0;
	private int mLineType = Constrants.LINE_TYPE_NO;
	private int mSelStart = -1;
	private int mSelEnd = -1;
	private boolean isCharWrap = false;
	private boolean isSpeedUp = false;
	private boolean isFixLastPage = false;
	// Visible height of the parent the last measure padded the height for.
	private int mPageHeight = -1;
	private OnDrawedListener mOnDrawedListener;

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Until the caller sets them: 14sp in the theme's text colour.
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		mPaint.setColor(a.getColor(0, 0xFF000000));
		a.recycle();

		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(1.0f);
		mLinePaint.setColor(Constrants.DEFAULT_LINE_COLOR);
	}

	public void setText(CharSequence text) {
		mText = text == null ? "" : text;
		relayout();
	}

	public int length() {
		return mText.length();
	}

	public MyLayout getLayout() {
		return mLayout;
	}

	public void setTypeface(Typeface typeface) {
		mPaint.setTypeface(typeface);
		relayout();
	}

	public void setTextSize(int unit, float size) {
		mPaint.setTextSize(TypedValue.applyDimension(unit, size,
				getResources().getDisplayMetrics()));
		relayout();
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setShadowLayer(float radius, float dx, float dy, int color) {
		mPaint.setShadowLayer(radius, dx, dy, color);
		invalidate();
	}

	/**
	 * Sets the pixels added to every line; a negative value draws the lines closer.
	 */
	public void setLineSpacing(int spacingadd) {
		mLineSpacing = spacingadd;
		relayout();
	}

	public void setCharWrap(boolean charWrap) {
		if (isCharWrap != charWrap) {
			isCharWrap = charWrap;
			// WindowModeService sets it from its loading thread, and only the UI thread may ask for
			// a layout.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				relayout();
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						relayout();
					}
				});
			}
		}
	}

	public void setSpeedUp(boolean speedUp) {
		isSpeedUp = speedUp;
		invalidate();
	}

	public void setFixLastPage(boolean fixLastPage) {
		isFixLastPage = fixLastPage;
		requestLayout();
	}

	public void setLineColor(int lineColor) {
		mLinePaint.setColor(lineColor);
		invalidate();
	}

	/**
	 * 0 draws no lines, 1 solid lines, 2 dotted and 3 dashed ones.
	 */
	public void setLineType(int lineType) {
		mLineType = lineType;
		switch (mLineType) {
		case Constrants.LINE_TYPE_LINE:
			mLinePaint.setPathEffect(null);
			break;

		case Constrants.LINE_TYPE_DOT:
			mLinePaint.setPathEffect(new DashPathEffect(new float[] { 5, 3 }, 0));
			break;

		case Constrants.LINE_TYPE_DASH:
			mLinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 3, 3, 3 }, 0));
			break;
		}
		invalidate();
	}

	public void setSelColor(int selColor) {
		mSelPaint.setColor(selColor);
		invalidate();
	}

	/**
	 * Marks the text from start to end in the selection colour; -1 marks nothing.
	 */
	public void setSelection(int start, int end) {
		mSelStart = start;
		mSelEnd = end;
		invalidate();
	}

	public void setOnDrawedListener(OnDrawedListener listener) {
		mOnDrawedListener = listener;
	}

	/**
	 * Height of one line with the line spacing, the step between MyStaticLayout2's line tops.
	 */
	public int getLineHeight() {
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		return fm.descent - fm.ascent + fm.leading + mLineSpacing;
	}

	private void relayout() {
		mLayout = null;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int textWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());

		// A new width, padding included, lays the text out again.
		if (mLayout == null || mLayout.getWidth() != textWidth) {
			mLayout = new MyStaticLayout2(mText, mPaint, textWidth,
					MyLayout.Alignment.ALIGN_NORMAL, mLineSpacing, isCharWrap);
		}

		int height = mLayout.getHeight() + getPaddingTop() + getPaddingBottom();
		// A scroll view that fills its viewport asks for at least its height.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = Math.max(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		mPageHeight = getPageHeight();
		if (isFixLastPage && mPageHeight > 0 && height > mPageHeight) {
			// Pages start at whole multiples of the page, so the scroll range must reach the
			// start of the last one.
			int page = (mPageHeight / getLineHeight()) * getLineHeight();
			if (page > 0) {
				int lastPage = ((height - 1) / page) * page;
				height = Math.max(height, lastPage + mPageHeight);
			}
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Returns the height that the parent shows of this view, or 0 before it is laid out.
	 */
	private int getPageHeight() {
		ViewParent parent = getParent();
		if (parent instanceof View) {
			View v = (View) parent;
			return Math.max(0, v.getHeight() - v.getPaddingTop() - v.getPaddingBottom());
		}
		return 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The parent's height is known only now; measure again when it is not the one used.
		if (isFixLastPage && mPageHeight != getPageHeight()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		MyLayout layout = mLayout;
		if (layout != null) {
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			if (mSelStart >= 0 && mSelEnd > mSelStart) {
				for (int line = layout.getLineForOffset(mSelStart); line <= layout.getLineForOffset(mSelEnd - 1); line++) {
					int start = layout.getLineStart(line);
					float left = mPaint.measureText(mText, start, Math.max(start, mSelStart));
					float right = mPaint.measureText(mText, start, Math.min(layout.getLineEnd(line), mSelEnd));
					canvas.drawRect(left, layout.getLineTop(line), right, layout.getLineBottom(line), mSelPaint);
				}
			}
			layout.draw(canvas, isSpeedUp);
			canvas.restore();

			if (mLineType != Constrants.LINE_TYPE_NO && layout.getLineCount() > 0) {
				int first = 0;
				int last = layout.getLineCount() - 1;
				if (isSpeedUp && canvas.getClipBounds(mClip)) {
					first = layout.getLineForVertical(mClip.top - getPaddingTop());
					last = layout.getLineForVertical(mClip.bottom - getPaddingTop());
				}
				for (int line = first; line <= last; line++) {
					int y = getPaddingTop() + layout.getLineBottom(line);
					canvas.drawLine(0, y, getWidth(), y, mLinePaint);
				}
			}
		}

		if (mOnDrawedListener != null) {
			mOnDrawedListener.onDrawed(canvas);
		}
	}
}
