package com.pelnevex.tekview;

public class ArrayUtils {
	/**
	 * Size for an int array that must hold need values: need rounded up to a power of two (at
	 * least 4), so that an array grown this way is reallocated seldom.
	 */
	public static int idealIntArraySize(int need) {
		if (need <= 4) return 4;
		int size = Integer.highestOneBit(need - 1) << 1;
		return size > 0 ? size : need;
	}
}
