/*
 * Shows a modal color picker: a dialog whose only content is a custom view that draws a hue ring
 * around a filled center swatch, with a white-to-black strip below. Dragging on the ring or strip
 * sets the swatch color and reports it through colorChange on each touch event. Pressing the
 * swatch and releasing inside it reports colorChanged. The dialog wraps the caller's listener so
 * that this final report also dismisses it. In a 90 or 270 degree display rotation it pins its
 * window to the bottom center.
 */
package com.pelnevex.tekview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ColorPickerDialog extends Dialog {

    /**
     * colorChange receives live previews from the ring and strip; colorChanged is sent only when a
     * press that began on the center swatch is released inside it.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
        void colorChange(int color);
    }
    
    /**
     * The caller's callbacks, held until onCreate wraps them and hands the wrapper to the view.
     */
    private OnColorChangedListener	mListener;
    private int 	mInitialColor;

    
    /**
     * Draws the wheel in a square of side 2*CENTER_X with the strip beneath, and turns touches
     * into colors. Its state is the center paint's color plus three tracking flags set on
     * ACTION_DOWN.
     */
    private static class ColorPickerView extends View {
        private Paint 	   mPaint;
        private Paint 	   mCenterPaint;
        private Paint 	   mLinearPaint;
        private final int[] mColors;
        private OnColorChangedListener mListener;
        
        /**
         * Geometry is given in dp here. Field initializers run before the constructor body, which
         * converts each value to whole pixels, so at a density of 2.0 CENTER_X becomes 220 px.
         */
        private int CENTER_X = 110;
        private int CENTER_Y = 110;
        private int CENTER_RADIUS = 34;        
        private int LINEAR_Y = 40;
        private int MARGIN = 5;
        private int STROKE_WIDTH_1 = 40;
        private int STROKE_WIDTH_2 = 5;
         
        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
            
            this.CENTER_X = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CENTER_X, getResources().getDisplayMetrics());
            this.CENTER_Y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CENTER_Y, getResources().getDisplayMetrics());
            this.CENTER_RADIUS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CENTER_RADIUS, getResources().getDisplayMetrics());
            this.LINEAR_Y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINEAR_Y, getResources().getDisplayMetrics());
            this.MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN, getResources().getDisplayMetrics());
            this.STROKE_WIDTH_1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_1, getResources().getDisplayMetrics());
            this.STROKE_WIDTH_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_2, getResources().getDisplayMetrics());
            
            mListener = l;
            // Seven stops that start and end at red, so the sweep has no seam at angle zero. The
            // same array feeds interpColor, which keeps the picked color matching the hue drawn
            // under the finger.
            mColors = new int[] {
                    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                    0xFFFFFF00, 0xFFFF0000
                };
            // Centered at the origin because onDraw translates the canvas to the wheel center
            // before drawing the ring.
            Shader s = new SweepGradient(0, 0, mColors, null);
            
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(STROKE_WIDTH_1);
            
            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // This paint's color is the current pick and the value sent to the listener; onDraw
            // borrows the paint for the halo and then restores it.
            mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(STROKE_WIDTH_2);
            
            // draw linear color select
            mLinearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Runs from white at x=0 to black at x=CENTER_X*2, the measured width, matching the
            // gray computed in onTouchEvent; CLAMP keeps the end colors past those points.
            Shader linearShader = new LinearGradient(0, 0, CENTER_X*2, 0, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            mLinearPaint.setShader(linearShader);
 
            // make bounds
            float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;
            // The ring's stroke is centered on radius r, so subtracting half the stroke puts its
            // outer edge at the view edge. With 110 dp and a 40 dp stroke, r is 90 dp and the ring
            // spans 70 to 110 dp from the center.
            rectF = new RectF(-r, -r, r, r);

        }
        private RectF rectF;
        /**
         * Set on ACTION_DOWN inside the center swatch; while it is set, onDraw adds a halo and
         * moves pick no color.
         */
        private boolean mTrackingCenter;
        /**
         * Whether the finger tracking the center is currently inside it; this picks the halo's
         * alpha.
         */
        private boolean mHighlightCenter;

        /**
         * Set on ACTION_DOWN below the wheel, so later moves keep adjusting the gray level even if
         * the finger drifts up onto the wheel.
         */
        private boolean mTrackingLinear;
        @Override protected void onDraw(Canvas canvas) {
            canvas.translate(CENTER_X, CENTER_Y);

            canvas.drawOval(rectF, mPaint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

            // Moves the origin from the wheel center to the left edge at y = 2*CENTER_Y+MARGIN,
            // the top of the strip, which is LINEAR_Y tall.
            canvas.translate(-CENTER_X, CENTER_Y+MARGIN);
            canvas.drawRect(0, 0, this.getMeasuredWidth(), LINEAR_Y, mLinearPaint);
            
            // The halo is a stroked circle just outside the swatch. It is fully opaque while the
            // finger is inside and half transparent (0x80) once the finger leaves, showing whether
            // a release will confirm.
            if (mTrackingCenter) {
                int color = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);
                
                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                } else {
                    mCenterPaint.setAlpha(0x80);
                }
                canvas.translate(CENTER_X, -(CENTER_Y+MARGIN));
                canvas.drawCircle(0, 0,
                                  CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
                                  mCenterPaint);
                
                // Restores the fill style. setColor with the saved color also brings back the
                // original alpha that setAlpha overwrote, so the next frame's swatch is drawn as
                // before.
                mCenterPaint.setStyle(Paint.Style.FILL);
                mCenterPaint.setColor(color);
            }
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A fixed size that ignores the measure specs: the wheel's square, then MARGIN, then
            // the strip.
            setMeasuredDimension(CENTER_X*2, CENTER_Y*2+LINEAR_Y + MARGIN);
        }
        
        /**
         * A linear blend from s to d, rounded to an int: s=0, d=255, p=0.5 gives 128.
         */
        private int ave(int s, int d, float p) {
            return s + Math.round(p * (d - s));
        }
        
        /**
         * Maps unit in [0,1] to a color along the stops; values outside that range are clamped to
         * the end stops.
         */
        private int interpColor(int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }
            
            // Scales unit over the n-1 gaps between stops; since unit is below 1 here, i is at
            // most n-2, so i+1 stays in bounds. For unit 0.25 with seven stops, p is 1.5 and i is
            // 1, and the blend halfway from 0xFFFF00FF to 0xFF0000FF gives argb(255,128,0,255).
            float p = unit * (colors.length - 1);
            int i = (int)p;
            p -= i;

            // now p is just the fractional part [0...1) and i is the index
            int c0 = colors[i];
            int c1 = colors[i+1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);
            
            return Color.argb(a, r, g, b);
        }

        /**
         * A float approximation of pi, used to turn the atan2 angle into a fraction of a turn.
         */
        private static final float PI = 3.1415925f;

        /**
         * Hit tests use view coordinates: inCenter holds when the touch lies within CENTER_RADIUS
         * of the wheel center, and isLinear when it lies below 2*CENTER_Y+MARGIN, the top of the
         * strip. Returning true on every event keeps the rest of the gesture coming to this view.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            boolean inCenter = false;
            boolean isLinear = false;
            if ( Math.sqrt( (x-CENTER_X)*(x-CENTER_X)+(y-CENTER_Y)*(y-CENTER_Y)) <= (double)CENTER_RADIUS ) {
            	inCenter = true;
            }
            if ( y > (CENTER_Y*2 + MARGIN) )	{
            	isLinear = true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTrackingCenter = inCenter;
                    mTrackingLinear = isLinear;
                    // A press on the swatch stops here; any other press falls through to the move
                    // case, so the color under the finger is picked at once.
                    if (inCenter) {
                        mHighlightCenter = true;
                        invalidate();
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    if (mTrackingCenter) {
                        // Redraws only when the finger crosses the swatch edge, which flips the
                        // halo alpha.
                        if (mHighlightCenter != inCenter) {
                            mHighlightCenter = inCenter;
                            invalidate();
                        }
                    } else if ( mTrackingLinear )	{
                    	if ( x < 0 )	x = 0;
                    	if ( x > this.getMeasuredWidth())	x = this.getMeasuredWidth();
                    	// Scales x to 0..255 and inverts it, so the left edge gives white and the
                    	// right edge black, like the drawn gradient. Width 440 and x 110 give 63,
                    	// so ik is 192.
                    	int ik = (int) (255.0f / this.getMeasuredWidth() * x);
                    	ik = 255 - ik;
                    	mCenterPaint.setColor( Color.argb( 255, ik, ik, ik));
                    	mListener.colorChange(mCenterPaint.getColor());
                    	invalidate();
                    } else {
                        // angle relative to the wheel center
                        float angle = (float)Math.atan2(y - CENTER_Y, x - CENTER_X);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = angle/(2*PI);
                        // atan2 works in view coordinates with y pointing down, so angles grow
                        // clockwise from the +x axis, the direction the sweep runs. Dividing by
                        // 2*PI gives about -0.5 to 0.5, and negative values are shifted up by one.
                        // A touch straight below the center gives PI/2, which is unit 0.25. Any
                        // touch outside the swatch and strip picks a hue, even one off the ring.
                        if (unit < 0) {
                            unit += 1;
                        }
                        mCenterPaint.setColor(interpColor(mColors, unit));
                    	mListener.colorChange(mCenterPaint.getColor());
                   	    invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Confirms only if the finger is still on the swatch, so dragging off before
                    // lifting cancels. Either way tracking ends and the halo is cleared.
                    if (mTrackingCenter) {
                        if (inCenter) {
                            mListener.colorChanged(mCenterPaint.getColor());
                        }
                        mTrackingCenter = false;    // so we draw w/o halo
                        invalidate();
                    }
                    else if ( mTrackingLinear )	{
                    	mTrackingLinear = false;
                    	invalidate();
                    }
                    break;
            }
            return true;
        }
    }
    
    
    /**
     * Uses the platform panel theme; the listener and color are kept for onCreate, which builds
     * the view.
     */
    public ColorPickerDialog(Context context,
                             OnColorChangedListener listener,
                             int initialColor) {
    	super(context, android.R.style.Theme_Panel);

        mListener = listener;
        mInitialColor = initialColor;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the caller's listener so a confirmed pick is forwarded and then closes the dialog,
        // while previews are only forwarded.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(int color) {
                mListener.colorChanged(color);
                dismiss();
            }
            public void colorChange(int color) {
            	mListener.colorChange(color);
            }
        };

        // Window features must be requested before content is set, which is why this call precedes
        // setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        this.setContentView(new ColorPickerView(getContext(), l, mInitialColor));
        
      // In rotations of 90 or 270 degrees the dialog is anchored to the bottom center of the
      // screen instead of its default position.
      int currentOrientation = this.getWindow().getWindowManager().getDefaultDisplay().getRotation();
      if (currentOrientation == Surface.ROTATION_90 || currentOrientation == Surface.ROTATION_270) {
          WindowManager.LayoutParams params = getWindow().getAttributes();
          params.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
          getWindow().setAttributes(params);
      }
    }
    
}
