/*
 * Callback that receives a Canvas through onDrawed.
 */
package com.pelnevex.tekview;

import android.graphics.Canvas;

public interface OnDrawedListener {
	void onDrawed(Canvas canvas);
}
