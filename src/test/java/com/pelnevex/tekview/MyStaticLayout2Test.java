package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyStaticLayout2Test {
	private TextPaint paint;
	private float adv;

	@Before
	public void setUp() {
		// Monospace: every character below has the same advance.
		paint = new TextPaint();
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(20);
		adv = paint.measureText("a");
	}

	// Lays text out chars characters wide and returns its lines with '|' between them.
	private String lines(String text, float chars, boolean charWrap) {
		MyLayout ly = new MyStaticLayout2(text, paint, (int) (adv * chars),
				MyLayout.Alignment.ALIGN_NORMAL, 0, charWrap);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ly.getLineCount(); i++) {
			sb.append(i == 0 ? "" : "|").append(text, ly.getLineStart(i), ly.getLineEnd(i));
		}
		return sb.toString();
	}

	@Test
	public void wordWrapBreaksAfterSpacesAndCharWrapFillsTheWidth() {
		// The spaces at a break stay on the line before, so no line starts with them.
		assertEquals("aaa   |bbb |ccc", lines("aaa   bbb ccc", 4.5f, false));
		assertEquals("ab |cdef|g", lines("ab cdefg", 4.5f, false));
		assertEquals("ab c|defg", lines("ab cdefg", 4.5f, true));
		// Char wrap keeps one space that follows a full line.
		assertEquals("abcd |efgh", lines("abcd efgh", 4.5f, true));
		// A glyph wider than the width goes alone on its line.
		assertEquals("a|b|c", lines("abc", 0.5f, false));
	}

	@Test
	public void newlineEndsParagraphAndTrailingNewlineAddsEmptyLine() {
		assertEquals("ab\n|cd", lines("ab\ncd", 10.5f, false));
		assertEquals("ab\n|\n|cd\n|", lines("ab\n\ncd\n", 10.5f, false));
	}

	@Test
	public void linesStepByOneLineHeightAndLookupsAgree() {
		String text = "abc defg\nhi";
		MyLayout ly = new MyStaticLayout2(text, paint, (int) (adv * 0.5f),
				MyLayout.Alignment.ALIGN_NORMAL, -3, false);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int lineHeight = fm.descent - fm.ascent + fm.leading - 3;

		assertEquals(11, ly.getLineCount());
		assertEquals(11 * lineHeight, ly.getHeight());
		for (int line = 0; line < ly.getLineCount(); line++) {
			int top = line * lineHeight;
			assertEquals(top, ly.getLineTop(line));
			assertEquals(line, ly.getLineForVertical(top));
			assertEquals(line, ly.getLineForVertical(top + lineHeight - 1));
			assertEquals(line, ly.getLineForOffset(ly.getLineStart(line)));
			assertEquals(line, ly.getLineForOffset(ly.getLineEnd(line) - 1));
		}
		assertEquals(text.length(), ly.getLineEnd(ly.getLineCount() - 1));
		assertEquals(10, ly.getLineForVertical(100 * lineHeight));
	}
}
