/*
 * Declares the reads a TrueType parser needs from a byte source: single and bulk bytes, signed and
 * unsigned integers, 16.16 fixed values and length-counted strings, plus relative skipping,
 * absolute seeking and closing.
 */
package com.pelnevex.tekview.ttf;

import java.io.IOException;

public interface DataStream {
	public int read() throws IOException;

	public int read(byte [] b, int offset, int length) throws IOException;

	public byte [] read(int length) throws IOException;

	public float read32Fixed() throws IOException;

	public short readSignedShort() throws IOException;

	public String readString(int length) throws IOException;

	public String readString(int length, String charset) throws IOException;

	public int readUnsignedShort() throws IOException;

	/**
	 * Returns long so that a full unsigned 32-bit value, such as a table offset above 2^31, stays
	 * non-negative.
	 */
	public long readUnsignedInt() throws IOException;

	public int skipBytes(int n) throws IOException;

	public void seek(long pos) throws IOException;

	public void close() throws IOException;
}
