/*
 * Gives the same reads as the stream version straight from a read-only RandomAccessFile. The file
 * pointer holds the position, so seek jumps directly to any offset, and the integer reads are
 * RandomAccessFile's big-endian ones.
 */
package com.pelnevex.tekview.ttf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RAFDataStream implements DataStream {
	private RandomAccessFile raf;

	public RAFDataStream(String path) throws IOException {
		raf = new RandomAccessFile(path, "r");
	}

	public RAFDataStream(File file) throws IOException {
		raf = new RandomAccessFile(file, "r");
	}

	@Override
	public int read() throws IOException {
		return raf.read();
	}

	@Override
	public int read(byte [] b, int offset, int length) throws IOException {
		return raf.read(b, offset, length);
	}

	@Override
	public byte [] read(int length) throws IOException {
		byte [] b = new byte[length];
		// readFully throws EOFException when fewer than length bytes remain.
		raf.readFully(b);
		return b;
	}

	/**
	 * A 16.16 fixed-point number: a signed integer part and an unsigned fraction.
	 */
	@Override
	public float read32Fixed() throws IOException {
		// Bytes 00 01 40 00 read as 1 + 16384/65536 = 1.25.
		return raf.readShort() + raf.readUnsignedShort() / 65536f;
	}

	@Override
	public short readSignedShort() throws IOException {
		return raf.readShort();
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
		return raf.readUnsignedShort();
	}

	@Override
	public long readUnsignedInt() throws IOException {
		// The mask makes 0xFFFFFFFF read as 4294967295 rather than -1.
		return raf.readInt() & 0xFFFFFFFFL;
	}

	@Override
	public int skipBytes(int n) throws IOException {
		// May skip fewer than n near the end of the file; the returned count says how many were
		// skipped.
		return raf.skipBytes(n);
	}

	@Override
	public void seek(long pos) throws IOException {
		raf.seek(pos);
	}

	@Override
	public void close() throws IOException {
		raf.close();
	}
}
