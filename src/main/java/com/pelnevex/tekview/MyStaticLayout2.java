/*
 * Breaks text into lines no wider than a given width, either at word boundaries or at any
 * character, and keeps the result in a flat int table that the line queries read. The constructor
 * runs generate, which measures each distinct character once, walks the text one newline-ended
 * paragraph at a time adding up widths, and calls out for every line it closes. out appends the
 * line's start, top and descent, and also writes the next row's start and top, so the row after
 * the last line holds the text end and the bottom. The getters index that table at line * 3, and
 * every line reports left-to-right direction.
 */
package com.pelnevex.tekview;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.CharArrayWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * Layout for text that will not be edited after it is laid out.
 */

public class MyStaticLayout2 extends MyLayout {
	/**
	 * When true, a line may end after any character; when false, generate ends lines only at
	 * spaces and parentheses.
	 */
	private boolean		isCharWrap		= false;
	private static final int 	TAB = 0;

	private static final int 	TOP = 1;

	private static final int 	DESCENT = 2;

	/**
	 * Three ints per line: start offset with flag bits, top, and descent. Row mLineCount holds the
	 * end offset and the bottom of the last line.
	 */
	private int[] 		mLines;
	private int 		mLineCount;
	private int 		mTopPadding, mBottomPadding;
	private int		mColumns;
	private static final int START = 0;
	private static final int DIR = 0;
	/**
	 * START, DIR and TAB are all 0, so the offset (low 29 bits), the tab flag (bit 29) and the
	 * direction (bit 30) share one int.
	 */
	private static final int TAB_MASK = 0X20000000;
	private static final int DIR_SHIFT = 30;
	private static final int START_MASK = 0X1FFFFFFF;
	/**
	 * Largest number of characters passed to a single getTextWidths call in generate.
	 */
	private int mLimit = 1024;

	
	public MyStaticLayout2(CharSequence source, TextPaint paint, int width,
			Alignment align, float spacingadd, boolean isCharWrap) {
		super(source, paint, width, align, spacingadd);
		
		this.isCharWrap = isCharWrap;
		
        // start, top, descent
        mColumns = 3;
        // Sized for at least two rows, enough for the first line plus the end row that out writes.
        mLines = new int[ArrayUtils.idealIntArraySize(2 * mColumns)];

        // Empty text skips generate, leaving mLineCount at 0.
        if (source.length() != 0) {
            generate(source, source.length(), paint,
                         width, spacingadd);
        }
	}


    /*
     * Records the line from start to end at vertical position v
     * and returns the top of the following line.
     */
    private int out(CharSequence text, int start, int end,
                        int above, int below, int top, int bottom, int v,
                        float spacingadd, Paint.FontMetricsInt fm, boolean needMultiply) {

        int j = mLineCount;
        int off = j * mColumns;
        // out writes up to index off + mColumns + TOP = off + 4, so the array grows whenever that
        // slot could fall outside it.
        int want = off + mColumns + 1;
        int[] lines = mLines;

        if (want >= lines.length) {
            int[] grow = new int[ArrayUtils.idealIntArraySize(want + 1)];
            System.arraycopy(lines, 0, grow, 0, lines.length);
            mLines = grow;
            lines = grow;
        }

        int extra;

        // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
        if (needMultiply) {
            double ex = spacingadd;

            if (ex >= 0)
                extra = (int) (ex + .5);
            else
                extra = -(int) (-ex + .5);
        } else {
            extra = 0;
        }

        lines[off + START] = start;
        lines[off + TOP] = v;
        // The descent includes leading and the extra spacing, so the gap below a line belongs to
        // that line.
        lines[off + DESCENT] = below + fm.leading + extra;

        // Example: above -12, below 4, leading 2 and extra 0 move v down by 18.
        v += (below - above) + fm.leading + extra;

        // Provisional end row; the next call overwrites it with that line's own start and top.
        lines[off + mColumns + START] = end;
        lines[off + mColumns + TOP] = v;

        // Marks direction 1, which getParagraphDirection reads back by shifting right 30.
        lines[off + START] |= 1 << DIR_SHIFT;

        mLineCount++;
        return v;
    }

	private void generate(CharSequence source, int length, TextPaint paint,
			int outerwidth, float spacingadd) {
		Map<Character, Float> widthMap = new HashMap<Character, Float>();

		char[] chars = new char[ length ];
		TextUtils.getChars(source, 0, length, chars, 0);
		
		//filter unique char
		Arrays.sort(chars);

		char pc = 0x00;
		CharArrayWriter caw = new CharArrayWriter();
		int i = 0;
		for (; i < chars.length; i++){
			char c = chars[ i ];
			if(pc != c){
				pc = c;
				caw.append( c );
			}
		}
		
		chars = caw.toCharArray();
		float[] mWidths = new float[ chars.length ];
		// Measures in batches of mLimit. For 2500 distinct characters: [0,1024), [1024,2048), then
		// count shrinks to 452 and index + count == 2500 ends the loop.
		if(chars.length > mLimit) {
			float[] widths = new float[ mLimit ];
			
			int index = 0, count = mLimit;
			while(true){
				paint.getTextWidths(chars, index, count, widths);
				System.arraycopy(widths, 0, mWidths, index, count);
				
				if( index + count == chars.length) 
					break;
				
				index += count;
				if( index + count > chars.length )
					count = chars.length - index;
			}
		} else {
			paint.getTextWidths(chars, 0, chars.length, mWidths);
		}

		mLineCount = 0;

		int v = 0;

		boolean needMultiply = (spacingadd != 0);

		Paint.FontMetricsInt fm = new Paint.FontMetricsInt();

		paint.getFontMetricsInt(fm);

		// Paragraph ends are newline offsets. The first one is found here and the rest at the top
		// of the loop.
		int next = TextUtils.indexOf(source, '\n', 0, length);

		boolean first = true;

		for (int start = 0; start <= length; start = next) {
			if (first) {
				first = false;
			} else {
				next = TextUtils.indexOf(source, '\n', start, length);
			}

			if (next < 0) {
				next = length;
			} else {
				// the paragraph includes its newline
				next = next + 1;
			}

			int here = start;

			// ok is the last allowed break point and fit is the last offset that still fits. Each
			// keeps the most extreme font metrics seen so far, and out uses them when that break
			// is taken.
			int ok = here;				// highest offset break found so far

			float w = 0;				// measured width of current line
			int fit = here;			// highest offset known to fit in our width
			
			int fittop = 0;
			int fitbottom = 0;
			
			int fitascent = 0;
			int fitdescent = 0;

			int oktop = 0;
			int okbottom = 0;

			int okascent = 0;
			int okdescent = 0;

			int limit;
			for (i = start; i < next; i = limit){
				limit = next;
				for (int where = i; where < limit; where++){
					char c = source.charAt(where);
					
					if (c != '\n') {
						// Compose width measurement for word
						int index = Arrays.binarySearch(chars, c);
						
						if(index >= 0) {
							w += mWidths[ index ];
						} else {
							Float wi = widthMap.get(c);
							if(wi == null){
								float[] ff = new float[ 1 ];
								paint.getTextWidths(source, where, where + 1, ff);
								widthMap.put(c, ff[ 0 ]);
								
								w += ff[0];
							} else {
								w += wi;
							}
						}
					}

					// Is the total width small enough to fit currently
					if (w <= outerwidth) {
						fit = where + 1;
						fitascent = fm.ascent < fitascent ? fm.ascent : fitascent;
						fitdescent = fm.descent > fitdescent ? fm.descent : fitdescent;
						fittop = fm.top < fittop ? fm.top : fittop;
						fitbottom = fm.bottom > fitbottom ? fm.bottom : fitbottom;
						
						if(isCharWrap){
							continue;
						}
						else
						{
							// Word mode allows a break after ' ' or ')' and before ' ' or '('.
							if (c == ' ' || c == ')') {
								ok = fit;
								oktop = fittop < oktop ? fittop : oktop;
								okascent = fitascent < okascent ? fitascent : okascent;
								okdescent = fitdescent > okdescent ? fitdescent : okdescent;
								okbottom = fitbottom > okbottom ? fitbottom : okbottom;
							} else {
								try {
									if (fit < limit
											&& (source.charAt(fit) == ' ' || source
													.charAt(fit) == '(')) {
										ok = fit;
										oktop = fittop < oktop ? fittop : oktop;
										okascent = fitascent < okascent ? fitascent : okascent;
										okdescent = fitdescent > okdescent ? fitdescent : okdescent;
										okbottom = fitbottom > okbottom ? fitbottom : okbottom;
									}
								} catch (ArrayIndexOutOfBoundsException e) {
								}
							}
						}
					}
					else {
						// Eat the remaining spaces and measure the word that will wrap next
						if (ok != here) {			    // output chunk up to the next place
							//word wrap
							if(!isCharWrap){
								// Spaces past the break are moved onto the outgoing line, so the
								// next line does not begin with them.
								while (ok < limit && source.charAt(ok) == ' ') {
									ok++;
								}
							}
							
							v = out(source, here, ok, okascent, okdescent, oktop, okbottom, v, spacingadd, fm, needMultiply);
							here = ok;
						}
						
						else if (fit != here) {		// output chunk up to the next place
							// With no break point (char wrap or a long word), the line ends at
							// fit; in char wrap one space right after it joins the finished line.
							if(isCharWrap && fit < source.length() && source.charAt(fit) == ' ')
								fit ++;
							
							v = out(source, here, fit, fitascent, fitdescent, fittop, fitbottom, v, spacingadd, fm, needMultiply);
							here = fit;
						}
						else {						// output the word by itself
							// A single character wider than the whole width still goes on its own
							// line, so progress never stalls.
							measureText(paint, mWorkPaint, source, here, here + 1, fm, false, null);
							v = out(source, here, here + 1, fm.ascent, fm.descent, fm.top, fm.bottom, v, spacingadd, fm, needMultiply);
							here = here + 1;
						}

						if (here < i) {
							limit = here;		// continue looking for next cr
							where = here;
						} else {
							where = here - 1;			// start search from after that place
						}
						// where is set to here - 1 so the loop's increment resumes at here with
						// all measurements cleared.
						w = 0;
						ok = fit = here;
						fittop = fitbottom = fitascent = fitdescent = 0;
						oktop = okbottom = okascent = okdescent = 0;
					}
				}
			}

			if (next != here) {				// output the remainder
				// All-zero metrics mean nothing was recorded as fitting since the last reset, so
				// the font's own metrics are used.
				if((fittop | fitbottom | fitascent | fitdescent) == 0){
					fittop = fm.top;
					fitbottom = fm.bottom;
					
					fitascent = fm.ascent;
					fitdescent = fm.descent;
				}
				v = out(source, here, next, fitascent, fitdescent, fittop, fitbottom, v, spacingadd, fm, needMultiply);
			}

			if (next == length) {
				break;
			}
		}

		// Empty text, or text ending in '\n', gets an empty final line at offset length, so the
		// position after the last newline has a line.
		if (length == 0 || source.charAt(length - 1) == '\n') {
			v = out(source, length, length, fm.ascent, fm.descent,
					fm.top, fm.bottom, v, spacingadd, fm, needMultiply);
		}
	}

	@Override
	public int getLineForVertical(int vertical) {
		int high = mLineCount;
		int low = -1;
		int guess;
		int[] lines = mLines;

		while (high - low > 1) {
			guess = (high + low) >> 1;

			if (lines[mColumns * guess + TOP] > vertical) {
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

	@Override
	public int getLineCount() {
		return mLineCount;
	}

	@Override
	public int getLineTop(int line) {
		// For line == mLineCount this returns the bottom of the text, taken from the end row that
		// out writes.
		return mLines[mColumns * line + TOP];
	}

	@Override
	public int getLineDescent(int line) {
		return mLines[mColumns * line + DESCENT];
	}

	@Override
	public int getLineStart(int line) {
		// Masks off bits 29 to 31, leaving the character offset.
		return mLines[mColumns * line + START] & START_MASK;
	}

	@Override
	public int getParagraphDirection(int line) {
		return mLines[mColumns * line + DIR] >> DIR_SHIFT;
	}

	@Override
	public boolean getLineContainsTab(int line) {
		return (mLines[mColumns * line + TAB] & TAB_MASK) != 0;
	}

	@Override
	public int getTopPadding() {
		return mTopPadding;
	}

	@Override
	public int getBottomPadding() {
		return mBottomPadding;
	}

	@Override
	public Directions getLineDirections(int line) {
		// Every line reports the same left-to-right directions, whatever the text.
		return DIRS_ALL_LEFT_TO_RIGHT;
    }
}
