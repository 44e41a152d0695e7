package com.pelnevex.tekview.charset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.junit.Test;

public class JohabTest {
	@Test
	public void decodesAllThatTheJdkJohabEncodes() throws Exception {
		// Every BMP character that the JDK's x-Johab encodes: ASCII, the 11172 syllables, the jamo,
		// the KS X 1001 symbols and Hanja.
		CharsetEncoder reference = Charset.forName("x-Johab").newEncoder();
		StringBuilder sb = new StringBuilder();
		int syllables = 0;
		int hanja = 0;
		for (char c = 0; c < 0xFFFF; c++) {
			if (Character.isSurrogate(c) || !reference.canEncode(c)) continue;
			sb.append(c);
			if (c >= 0xAC00 && c <= 0xD7A3) syllables++;
			if (c >= 0x4E00 && c <= 0x9FFF) hanja++;
		}
		assertEquals(11172, syllables);
		assertTrue(hanja > 4000 && sb.indexOf("\u3131") >= 0 && sb.indexOf("\u3163") >= 0 && sb.indexOf("\u3000") >= 0);
		String expected = sb.toString();
		byte [] bytes = expected.getBytes(Charset.forName("x-Johab"));

		// As FileActivity.convertJohab reads it.
		Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), new Johab());
		StringBuilder decoded = new StringBuilder();
		char [] buf = new char[4096];
		int len;
		while ((len = reader.read(buf)) != -1) decoded.append(buf, 0, len);
		reader.close();
		assertEquals(expected, decoded.toString());
	}

	@Test
	public void badInputIsReported() {
		CharsetDecoder decoder = new Johab().newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		// No lead byte; a Hangul lead with a bad trail byte; a code of fill fields only; a cut
		// code at the end of input.
		assertEquals("MALFORMED[1]", decode(decoder, 0x80, 0x41).toString());
		assertEquals("MALFORMED[1]", decode(decoder, 0x88, 0x20).toString());
		assertEquals("UNMAPPABLE[2]", decode(decoder, 0x84, 0x41).toString());
		assertEquals("MALFORMED[1]", decode(decoder, 0x41, 0x88).toString());
	}

	private CoderResult decode(CharsetDecoder decoder, int b1, int b2) {
		decoder.reset();
		ByteBuffer in = ByteBuffer.wrap(new byte[] { (byte) b1, (byte) b2 });
		CharBuffer out = CharBuffer.allocate(4);
		CoderResult result = decoder.decode(in, out, true);
		return result.isUnderflow() ? decoder.flush(out) : result;
	}
}
