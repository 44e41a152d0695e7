/*
 * Checks CharsetToolkit.guessEncoding on temporary files made of an optional byte-order mark
 * followed by text. Each mark must select its charset's name. Valid UTF-8 must still be judged
 * UTF-8 when the sampled prefix stops in the middle of a multi-byte character.
 */
package com.pelnevex.tekview;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CharsetToolkitTest {
	private static final String KOREAN = "\uD55C\uAE00 \uD14D\uC2A4\uD2B8\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes bom then text to a new file in the temporary folder, and closes it before guessing so
	 * that every byte is on disk.
	 */
	private Charset guess(byte [] bom, byte [] text) throws IOException {
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bom);
		out.write(text);
		out.close();
		return CharsetToolkit.guessEncoding(file);
	}

	@Test
	public void byteOrderMarkNamesTheCharset() throws IOException {
		assertEquals("UTF-8", guess(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF },
				KOREAN.getBytes("UTF-8")).name());
		// Both UTF-16 marks are expected to give the name UTF-16, so the byte order is not part of
		// the expected name.
		assertEquals("UTF-16", guess(new byte[] { (byte) 0xFF, (byte) 0xFE },
				KOREAN.getBytes("UTF-16LE")).name());
		assertEquals("UTF-16", guess(new byte[] { (byte) 0xFE, (byte) 0xFF },
				KOREAN.getBytes("UTF-16BE")).name());
	}

	@Test
	public void validUtf8CutAtTheSampleEndIsUtf8() throws IOException {
		// Only 3-byte characters, far past any power-of-two sample size: the sample ends inside one.
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 40000) sb.append('\uD55C');
		// An empty bom leaves detection to the bytes alone. 40000 three-byte characters make
		// 120000 bytes, and no power of two is a multiple of 3, so a sample of 2^k bytes always
		// cuts a character.
		assertEquals("UTF-8", guess(new byte[0], sb.toString().getBytes("UTF-8")).name());
	}
}
