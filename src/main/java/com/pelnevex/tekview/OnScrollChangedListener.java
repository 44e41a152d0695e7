/*
 * Callback receiving four ints named l, t, oldl and oldt.
 */
package com.pelnevex.tekview;

public interface OnScrollChangedListener {
	void onScrollChanged(int l, int t, int oldl, int oldt);
}
