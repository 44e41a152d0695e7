/*
 * Tests of PreviewActivity.processText through a wrapper that passes the same flags in the same
 * order. Each case switches on only the rule under test: spaces and indents, blank lines, joining
 * of broken lines, and punctuation spacing with added breaks.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The text rules that the reader and the preview apply (PreviewActivity.processText).
 */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
	/**
	 * In order: remove indents, blank-line mode, join lines without a space, join with a space,
	 * add a break after a sentence.
	 */
	private static String rules(String txt, boolean remove_indent, int ln_edit, boolean ln_remove, boolean ln_space, boolean ln_add) {
		return PreviewActivity.processText(txt, remove_indent, ln_edit, ln_remove, ln_space, ln_add);
	}

	@Test
	public void spacesAndIndents() {
		// A tab becomes one space and four spaces become two; a line's indent is only dropped when
		// remove_indent is on.
		assertEquals("a b  c", rules("a\tb    c", false, 0, false, false, false));
		assertEquals("a\nb\nc", rules("a\n   b\n c", true, 0, false, false, false));
		assertEquals("a\n b", rules("a\n  b", false, 0, false, false, false));
	}

	@Test
	public void blankLines() {
		// Mode 1 drops every blank line; mode 2 drops a single blank line and shrinks two to one;
		// mode 3 shrinks four newlines to two; mode 0 keeps them.
		assertEquals("a\nb", rules("a\n\n\n\nb", false, 1, false, false, false));
		assertEquals("a\nb\n\nc", rules("a\n\nb\n\n\nc", false, 2, false, false, false));
		assertEquals("a\n\nb\n\nc", rules("a\n\nb\n\n\n\nc", false, 3, false, false, false));
		assertEquals("a\n\n\nb", rules("a\n\n\nb", false, 0, false, false, false));
	}

	@Test
	public void brokenLinesAreJoined() {
		assertEquals("abcdef\n\nghi", rules("abc\ndef\n\nghi", false, 0, true, false, false));
		assertEquals("abc def", rules("abc\ndef", false, 0, true, true, false));
		assertEquals("abc def", rules("abc\ndef", false, 0, false, true, false));
		assertEquals("abc\ndef", rules("abc\ndef", false, 0, false, false, false));
		// A line ending in an ellipsis and a line starting with a full stop are both joined
		// without a space.
		assertEquals("wait…then. end", rules("wait…\nthen\n. end", false, 0, true, false, false));
		assertEquals("\uAC00\uB098", rules("\uAC00\n\uB098", false, 0, true, false, false));
	}

	@Test
	public void punctuationQuotesAndAddedBreaks() {
		// A space is put after a full stop, a comma or an exclamation mark that is followed
		// directly by text.
		assertEquals("one. two, three! \uAC00", rules("one.two,three!\uAC00", false, 0, false, false, false));
		assertEquals("\" '", rules("\"'", false, 0, false, false, false));
		assertEquals("end.\n\nnext", rules("end.\nnext", false, 0, false, false, true));
		assertEquals("word\nnext", rules("word\nnext", false, 0, false, false, true));
	}
}
