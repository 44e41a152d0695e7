package com.pelnevex.tekview.ttf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TTFNameParserTest {
	private static final String KOREAN_FULL = "\uB098\uB214\uACE0\uB515";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A font of two tables, "cmap" and then "name" at offset 64, whose Windows records are an
	 * English family and full name, a Korean full name and a style (name ID 2). The Korean string
	 * comes first in the storage, so reading the records in language order seeks backwards.
	 */
	private byte [] font() throws IOException {
		String [] strings = { KOREAN_FULL, "Sample", "Sample Regular", "Regular" };
		int [][] records = { { 0x0409, 1, 1 }, { 0x0409, 2, 3 }, { 0x0409, 4, 2 }, { 0x0412, 4, 0 } };
		int [] offsets = new int[strings.length];
		ByteArrayOutputStream storage = new ByteArrayOutputStream();
		for (int i = 0; i < strings.length; i++) {
			offsets[i] = storage.size();
			storage.write(strings[i].getBytes("UTF-16BE"));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x00010000);
		out.writeShort(2);
		out.write(new byte[6]);
		out.writeBytes("cmap");
		out.write(new byte[12]);
		out.writeBytes("name");
		out.writeInt(0);
		out.writeInt(64);
		out.writeInt(6 + records.length * 12 + storage.size());
		out.write(new byte[64 - out.size()]);
		out.writeShort(0);
		out.writeShort(records.length);
		out.writeShort(6 + records.length * 12);
		for (int [] r : records) {
			out.writeShort(3);
			out.writeShort(1);
			out.writeShort(r[0]);
			out.writeShort(r[1]);
			out.writeShort(strings[r[2]].length() * 2);
			out.writeShort(offsets[r[2]]);
		}
		storage.writeTo(out);
		return bytes.toByteArray();
	}

	@Test
	public void fontNameInTheRequestedLanguage() throws IOException {
		byte [] font = font();
		File file = tmp.newFile("font.ttf");
		FileOutputStream out = new FileOutputStream(file);
		out.write(font);
		out.close();

		assertEquals(KOREAN_FULL, new TTFNameParser().getFontName(file));
		assertEquals(KOREAN_FULL, new TTFNameParser().getFontName(new ByteArrayInputStream(font)));
		// A stream without mark support, as a file stream.
		InputStream in = new FileInputStream(file);
		assertEquals("Sample Regular", new TTFNameParser(0x0409).getFontName(in));
	}
}
