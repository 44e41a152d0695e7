package com.pelnevex.tekview.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Johab (KS X 1001 annex 3) Korean text, decoding only. A two-byte Hangul code is 1 bit and three
 * 5-bit fields: initial, medial and final; the symbols and Hanja are the KS X 1001 ones, moved
 * to other byte values, and are decoded through EUC-KR.
 */
public class Johab extends Charset {
	// Hangul Compatibility Jamo of the 19 initials and of the 27 finals (index 0: no final).
	private static final String INITIALS = "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145"
			+ "\u3146\u3147\u3148\u3149\u314A\u314B\u314C\u314D\u314E";
	private static final String FINALS = "\u0000\u3131\u3132\u3133\u3134\u3135\u3136\u3137\u3139\u313A"
			+ "\u313B\u313C\u313D\u313E\u313F\u3140\u3141\u3142\u3144\u3145\u3146\u3147\u3148\u314A"
			+ "\u314B\u314C\u314D\u314E";

	public Johab() {
		super("x-Johab-TekView", null);
	}

	@Override
	public boolean contains(Charset cs) {
		return cs instanceof Johab || "US-ASCII".equals(cs.name());
	}

	@Override
	public CharsetDecoder newDecoder() {
		return new Decoder(this);
	}

	@Override
	public CharsetEncoder newEncoder() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canEncode() {
		return false;
	}

	// 5-bit field values: 1 (initial, final) or 2 (medial) is the fill code; -1 is no value.
	private static int initialIndex(int v) {
		return v >= 2 && v <= 20 ? v - 2 : -1;
	}

	private static int medialIndex(int v) {
		if (v >= 3 && v <= 7) return v - 3;
		if (v >= 10 && v <= 15) return v - 5;
		if (v >= 18 && v <= 23) return v - 7;
		if (v >= 26 && v <= 29) return v - 9;
		return -1;
	}

	private static int finalIndex(int v) {
		if (v >= 1 && v <= 17) return v - 1;
		if (v >= 19 && v <= 29) return v - 2;
		return -1;
	}

	/**
	 * The character of a code of the Hangul area (lead byte 0x84-0xD3), or -1.
	 */
	private static int decodeHangul(int code) {
		int i = (code >> 10) & 0x1F;
		int m = (code >> 5) & 0x1F;
		int f = code & 0x1F;
		int l = initialIndex(i);
		int v = medialIndex(m);
		int t = finalIndex(f);
		if (t < 0) return -1;
		if (l >= 0 && v >= 0) return 0xAC00 + (l * 21 + v) * 28 + t;
		if (l >= 0 && m == 2 && t == 0) return INITIALS.charAt(l);
		if (i == 1 && v >= 0 && t == 0) return 0x314F + v;
		// A lone final is coded so only for the consonants that are no initial.
		if (i == 1 && m == 2 && t > 0 && INITIALS.indexOf(FINALS.charAt(t)) < 0) return FINALS.charAt(t);
		return -1;
	}

	private static class Decoder extends CharsetDecoder {
		private final CharsetDecoder euckr = Charset.forName("EUC-KR").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		private final ByteBuffer ksIn = ByteBuffer.allocate(2);
		private final CharBuffer ksOut = CharBuffer.allocate(2);

		Decoder(Charset cs) {
			super(cs, 0.5f, 1.0f);
		}

		/**
		 * The character of a code of the symbol and Hanja area, or -1. Each lead byte holds two
		 * KS X 1001 rows: 0xD9-0xDE rows 0x21-0x2C, 0xE0-0xF9 rows 0x4A-0x7D; the 188 trail bytes
		 * 0x31-0x7E, 0x91-0xFE are the 94 columns of the first row, then of the second.
		 */
		private int decodeKs(int b1, int b2) {
			// Row 0x24 (the jamo) is coded in the Hangul area, all but its last entry, the filler.
			if (b1 == 0xDA && b2 >= 0xA1 && b2 <= 0xD3) return -1;
			int row = b1 < 0xE0 ? 2 * (b1 - 0xD9) + 0x21 : 2 * (b1 - 0xE0) + 0x4A;
			int col = b2 < 0x91 ? b2 - 0x31 : b2 - 0x91 + 78;
			if (col >= 94) {
				row++;
				col -= 94;
			}
			ksIn.clear();
			ksIn.put((byte) (row + 0x80)).put((byte) (col + 0x21 + 0x80)).flip();
			ksOut.clear();
			euckr.reset();
			if (euckr.decode(ksIn, ksOut, true).isError() || euckr.flush(ksOut).isError()
					|| ksOut.position() != 1) return -1;
			return ksOut.get(0);
		}

		@Override
		protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
			while (in.hasRemaining()) {
				int mark = in.position();
				int b1 = in.get() & 0xFF;
				if (b1 < 0x80) {
					if (!out.hasRemaining()) {
						in.position(mark);
						return CoderResult.OVERFLOW;
					}
					out.put((char) b1);
					continue;
				}
				boolean hangul = b1 >= 0x84 && b1 <= 0xD3;
				if (!hangul && !(b1 >= 0xD9 && b1 <= 0xDE) && !(b1 >= 0xE0 && b1 <= 0xF9)) {
					in.position(mark);
					return CoderResult.malformedForLength(1);
				}
				if (!in.hasRemaining()) {
					in.position(mark);
					return CoderResult.UNDERFLOW;
				}
				int b2 = in.get() & 0xFF;
				boolean trail = hangul ? (b2 >= 0x41 && b2 <= 0x7E) || (b2 >= 0x81 && b2 <= 0xFE)
						: (b2 >= 0x31 && b2 <= 0x7E) || (b2 >= 0x91 && b2 <= 0xFE);
				if (!trail) {
					in.position(mark);
					return CoderResult.malformedForLength(1);
				}
				int c = hangul ? decodeHangul(b1 << 8 | b2) : decodeKs(b1, b2);
				if (c < 0) {
					in.position(mark);
					return CoderResult.unmappableForLength(2);
				}
				if (!out.hasRemaining()) {
					in.position(mark);
					return CoderResult.OVERFLOW;
				}
				out.put((char) c);
			}
			return CoderResult.UNDERFLOW;
		}
	}
}
