/*
 * Extends TextView to draw a gray two-pixel frame around its visible area and, optionally,
 * horizontal rules between text lines. setLineColor and setLineType change the shared rule paint,
 * and onDraw uses that paint after the text is drawn.
 */
package com.pelnevex.tekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ThemeTextView extends TextView {
	private final Rect rect = new Rect();
	/**
	 * Frame paint is stroke only, so drawRect outlines the rectangle without filling over the
	 * text.
	 */
	private final Paint paint = new Paint();
	private Paint mLinePaint;
	
	/**
	 * Starts as LINE_TYPE_NO, so no rules are drawn until setLineType is called.
	 */
	private int mLineType;

	public ThemeTextView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFACACAC);
		paint.setStrokeWidth(2.0f);
		
		mLinePaint = new Paint();
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(1.0f);
		mLinePaint.setColor(Constrants.DEFAULT_LINE_COLOR);
		mLineType = Constrants.LINE_TYPE_NO;
	}

	public ThemeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFACACAC);
		paint.setStrokeWidth(2.0f);
		
		mLinePaint = new Paint();
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(1.0f);
		mLinePaint.setColor(Constrants.DEFAULT_LINE_COLOR);
		mLineType = Constrants.LINE_TYPE_NO;
	}

	public ThemeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFACACAC);
		paint.setStrokeWidth(2.0f);
		
		mLinePaint = new Paint();
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(1.0f);
		mLinePaint.setColor(Constrants.DEFAULT_LINE_COLOR);
		mLineType = Constrants.LINE_TYPE_NO;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Text is drawn first so that the rules and the frame end up on top of it.
		super.onDraw(canvas);
		
		// 各种线形：
		if (mLineType != Constrants.LINE_TYPE_NO) {
			// Below the top padding, one line height apart. With a line height of 30 and padding of
			// 10, lines fall at 40, 70 and 100.
			int base = getPaddingTop();
			int lineHeight = getLineHeight();
			int lineCount = getLineCount();

			// 不画最后一条底线
	        for (int i = 0; i < lineCount-1; i ++) {
	        	// With three lines of text two rules are drawn; a single line draws none.
	        	base += lineHeight;
                canvas.drawLine(0, base, getWidth(), base, mLinePaint);
	        }
		}
		
		// 画一个框
		getDrawingRect(rect);
		// getDrawingRect includes the scroll offset, so the frame stays over the visible area
		// while the text scrolls.
		canvas.drawRect(rect, paint);
	}
	
	public void setLineColor(int lineColor) {
		mLinePaint.setColor(lineColor);
	}
	
	/**
	 * Neither setter calls invalidate, so a change shows on the next redraw. LINE_TYPE_NO, and any
	 * value outside the three cases, leaves the previous path effect on the paint; onDraw skips
	 * the rules for LINE_TYPE_NO anyway.
	 */
	public void setLineType(int lineType) {
		// 根据类型构造不同的画笔
		mLineType = lineType;
		switch (mLineType) {
		case Constrants.LINE_TYPE_LINE:
			mLinePaint.setPathEffect(null);
			break;

		case Constrants.LINE_TYPE_DOT:
			// Dash arrays alternate on and off lengths in pixels: here 5 on and 3 off.
			mLinePaint.setPathEffect(new DashPathEffect(
									new float[] { 5, 3 }, 0));
			break;

		case Constrants.LINE_TYPE_DASH:
			// 10 on, 3 off, 3 on, 3 off, which gives a long dash followed by a short one.
			mLinePaint.setPathEffect(new DashPathEffect(
									new float[] { 10, 3, 3, 3}, 0));
			break;
		}
	}
}
