package com.pelnevex.tekview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class CharsetToolkit {
	private static final int SAMPLE_SIZE = 8192;

	/**
	 * Guesses the charset of a text file from its first SAMPLE_SIZE bytes: UTF-8 or UTF-16 (whose
	 * decoder reads and drops the mark) by byte-order mark, UTF-8 when the bytes are valid UTF-8
	 * (plain ASCII included; a sequence cut at the end of the sample counts as valid), else MS949.
	 */
	public static Charset guessEncoding(File file) throws IOException {
		byte [] buf = new byte[SAMPLE_SIZE];
		int len = 0;
		InputStream in = new FileInputStream(file);
		try {
			int n;
			while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
			}
		} finally {
			in.close();
		}

		if (len >= 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF)
			return Charset.forName("UTF-8");
		if (len >= 2 && (buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFE)
			return Charset.forName("UTF-16");
		if (len >= 2 && (buf[0] & 0xFF) == 0xFE && (buf[1] & 0xFF) == 0xFF)
			return Charset.forName("UTF-16");

		CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		// Not the end of input: an incomplete sequence at the end is left over, not an error.
		if (!decoder.decode(ByteBuffer.wrap(buf, 0, len), CharBuffer.allocate(len), false).isError())
			return Charset.forName("UTF-8");
		return Charset.forName("MS949");
	}
}
