/*
 * Reads bytes, big-endian integers, 16.16 fixed-point numbers and strings from an InputStream, and
 * counts every consumed byte in pos so that seek works on a forward-only stream. The constructor
 * marks the first byte. Seeking backwards resets to that mark and skips the whole distance;
 * seeking forwards only skips. Every multi-byte read goes through read(int), which loops until its
 * array is full.
 */
package com.pelnevex.tekview.ttf;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataStream over an InputStream. The stream is marked at its start, so seek goes back by reset
 * and forward by skipping; a stream without mark support is buffered.
 */
public class DISDataStream implements DataStream {
	private InputStream in;
	private long pos = 0;

	public DISDataStream(InputStream is) {
		in = is.markSupported() ? is : new BufferedInputStream(is);
		// The largest read limit keeps the mark valid however far reading goes, so a later reset
		// can still return to the first byte.
		in.mark(Integer.MAX_VALUE);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) pos++;
		return b;
	}

	@Override
	public int read(byte [] b, int offset, int length) throws IOException {
		int n = in.read(b, offset, length);
		if (n > 0) pos += n;
		return n;
	}

	@Override
	public byte [] read(int length) throws IOException {
		byte [] b = new byte[length];
		int off = 0;
		while (off < length) {
			// A read may return fewer bytes than asked, so keep reading until the array is full.
			int n = read(b, off, length - off);
			if (n < 0) throw new EOFException();
			off += n;
		}
		return b;
	}

	/**
	 * A 16.16 fixed-point number: a signed integer part and an unsigned fraction.
	 */
	@Override
	public float read32Fixed() throws IOException {
		// Java evaluates the left operand first, so the integer part is read first: bytes FF FF 80
		// 00 give -1 + 32768/65536 = -0.5.
		return readSignedShort() + readUnsignedShort() / 65536f;
	}

	@Override
	public short readSignedShort() throws IOException {
		return (short) readUnsignedShort();
	}

	@Override
	public String readString(int length) throws IOException {
		return readString(length, "ISO-8859-1");
	}

	@Override
	public String readString(int length, String charset) throws IOException {
		return new String(read(length), charset);
	}

	@Override
	public int readUnsignedShort() throws IOException {
		byte [] b = read(2);
		return (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
	}

	@Override
	public long readUnsignedInt() throws IOException {
		// The long cast keeps a high half such as 0xFFFF from going negative when it is shifted
		// left 16.
		return (long) readUnsignedShort() << 16 | readUnsignedShort();
	}

	@Override
	public int skipBytes(int n) throws IOException {
		int skipped = 0;
		while (skipped < n) {
			long s = in.skip(n - skipped);
			// skip may return 0 before the end; reading one byte tells a stall (the byte counts as
			// skipped) from end of stream (stop).
			if (s <= 0) {
				if (in.read() < 0) break;
				s = 1;
			}
			skipped += s;
		}
		pos += skipped;
		return skipped;
	}

	@Override
	public void seek(long pos) throws IOException {
		if (pos < this.pos) {
			in.reset();
			this.pos = 0;
		}
		// skipBytes takes an int, hence the clamp; a target past the end leaves pos at the
		// stream's length.
		skipBytes((int) Math.min(pos - this.pos, Integer.MAX_VALUE));
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
