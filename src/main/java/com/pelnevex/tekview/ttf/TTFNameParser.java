/*
 * Finds a font's name from a file path, a File or an InputStream. Each entry point wraps its
 * source in a DataStream, parseTTF locates the naming table, and NamingTable picks the string. The
 * stream is closed in finally even if parsing throws. A null result means the table directory has
 * no 'name' entry.
 */
package com.pelnevex.tekview.ttf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class TTFNameParser {
	private int languageId;

	public TTFNameParser() {
		this.languageId = 0x0412;
	}

	public TTFNameParser(int languageId) {
		this.languageId = languageId;
	}

	public String getFontName(String ttfFile) throws IOException {
		String retval = null;

		DataStream ds = new RAFDataStream(ttfFile);
		try {
			NamingTable nameTable = parseTTF(ds);
			if(nameTable == null) return null;
			retval = nameTable.getString();
		} finally {
			ds.close();
		}

		return retval;
	}

	public String getFontName(File ttfFile) throws IOException {
		String retval = null;

		DataStream ds = new RAFDataStream(ttfFile);
		try {
			NamingTable nameTable = parseTTF(ds);
			if(nameTable == null) return null;
			retval = nameTable.getString();
		} finally {
			ds.close();
		}

		return retval;
	}

	public String getFontName(InputStream is) throws IOException {
		String retval = null;

		DataStream ds = new DISDataStream(is);
		try {
			NamingTable nameTable = parseTTF(ds);
			if(nameTable == null) return null;
			retval = nameTable.getString();
		} finally {
			ds.close();
		}

		return retval;
	}

	/**
	 * Reads the 12-byte header, then 16-byte directory entries until the first 'name' tag. The
	 * later seek is absolute, which is why each caller passes a freshly opened stream at file
	 * offset 0.
	 */
	private NamingTable parseTTF(DataStream ds) throws IOException {
		// Offsets

		ds.skipBytes(4); // version 

		int numberOfTables = ds.readUnsignedShort();
		ds.skipBytes(6); // searchRange (2), entrySelector (2), rangeShift (2)

		// Table Directory
		NamingTable table = null;
		for (int i=0;i<numberOfTables;i++) {
			table = readTableDirectory(ds);
			if(table != null) break;
		}

		if(table!= null) {
			// Offsets : Table
			ds.seek(table.getOffset());
			table.initData(ds);
		}

		return table;
	}

	/**
	 * Consumes exactly one 16-byte entry whether or not the tag matches, so the stream stays
	 * aligned on the next entry's tag.
	 */
	private NamingTable readTableDirectory(DataStream ds) throws IOException {
		NamingTable retval = null;

		String tag = ds.readString(4);

		if (tag.equals(NamingTable.TAG)) {
			retval = new NamingTable(languageId);
			retval.setTag(tag);
			retval.setCheckSum(ds.readUnsignedInt());
			retval.setOffset(ds.readUnsignedInt());
			retval.setLength(ds.readUnsignedInt());
		} else
			ds.skipBytes(12); // checkSum (4), offset (4), length (4)

		return retval;
	}
}
