/*
 * Reads a TrueType naming table from a stream positioned at its start, keeps only records with
 * name ID 1 or 4, decodes each kept string by platform and encoding, and settles on one string for
 * the requested language. setOffset must come before initData, because string positions are
 * computed from the table's absolute offset. initData can run only once per instance, since it
 * ends by setting the record list to null.
 */
package com.pelnevex.tekview.ttf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NamingTable {
	private static final int LANG_ENG = 0x0409;
	public static final String TAG = "name";

	private long checkSum;
	private long length;
	private long offset;
	private String tag;

	private List<NameRecord> nameRecords = new ArrayList<NameRecord>();

	private String string = null;

	/**
	 * Orders by language ID, then by name ID. Within one language the ID 4 record therefore
	 * follows ID 1 and, being matched later, wins the selection below. For example, (0x0412,4),
	 * (0x0409,4), (0x0409,1) sorts to 0x0409/1, 0x0409/4, 0x0412/4.
	 */
	private Comparator<NameRecord> languageSort = new Comparator<NameRecord>() {
		@Override
		public int compare(NameRecord nr1, NameRecord nr2) {
			int langId = nr1.getLanguageId()-nr2.getLanguageId();
			int nameId = nr1.getNameId()-nr2.getNameId();
			return langId==0?nameId:langId;
		}
	};

	private int languageId;

	public NamingTable(int languageId) {
		this.languageId = languageId;
	}

	public long getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(long checkSumValue) {
		checkSum = checkSumValue;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long lengthValue) {
		length = lengthValue;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offsetValue) {
		offset = offsetValue;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tagValue) {
		tag = tagValue;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public void initData(DataStream ds) throws IOException {
		ds.skipBytes(2); // format selector

		int numberOfNameRecords = ds.readUnsignedShort();
		int storageOffset = ds.readUnsignedShort();

		for (int i=0;i<numberOfNameRecords;i++) {
			NameRecord nr = new NameRecord();
			nr.initData(ds);

			if(nr.getNameId()==1 || nr.getNameId()==4) 
				nameRecords.add(nr);
		}

		Collections.sort(nameRecords, languageSort);
		for(NameRecord nr: nameRecords) {
			// Strings start at the storage offset from the table start; in format 0 that is right
			// after the 6-byte header and 12-byte records, e.g. 3 records give 6+36.
			ds.seek(getOffset()+storageOffset+nr.getStringOffset());

			int platform = nr.getPlatformId();
			int encoding = nr.getPlatformEncodingId();
			byte [] buf;
			String charset = "ISO-8859-1"; // default charset is ISO Latin-1
			// With no byte-order mark present, Java's UTF-16 decoder reads big-endian.
			if (platform == 3 || platform == 0)
				charset = "UTF-16";
			else if (platform == 2) {
				if (encoding == 0)
					charset = "US-ASCII";
				else if (encoding == 1)
					charset = "UTF-16";
			}
			buf = ds.read(nr.getStringLength());
			String str;
			if(platform == 3 && encoding == 5) {
				// keep only the low byte of each 16-bit unit and decode as MS949
				byte [] tmp = new byte[buf.length/2];

				int j = 0;
				// Odd indices are the second byte of each pair: a 6-byte buffer keeps bytes 1, 3
				// and 5, and an odd trailing byte is dropped.
				for(int i =0;i<buf.length;i++) {
					if((i%2)==1) tmp[j++] = buf[i];
				}
				str = new String(tmp, "MS949");
			} else {
				str = new String(buf, charset);
			}

			nr.setString(str);
		}

		// If the requested ID sorts below the English ID, the loop stops at the first later
		// language once a match exists, and otherwise continues through English; for other
		// requests it stops at the first language past the request. The last match wins: for
		// request 0x0412 with records 0x0409/4, 0x0412/4, 0x0804/4 the result is 0x0412/4, or the
		// English string if 0x0412 is absent.
		boolean isPrevLangId = languageId > 0 && languageId < LANG_ENG;
		for(NameRecord nr: nameRecords) {
			if(isPrevLangId) {
				if(string != null && nr.getLanguageId()>languageId)
					break;
				if(nr.getLanguageId()>LANG_ENG) break;
			} else {
				if(nr.getLanguageId()>languageId) 
					break;
			}
			if(nr.getLanguageId()==0 || nr.getLanguageId()==LANG_ENG || nr.getLanguageId()==languageId) {
				string = nr.getString();
			}
		}
		// With no match, such as only 0x0411 records for request 0x0409, the lowest-sorted record
		// is used; with no kept records the string stays null.
		if(string==null && nameRecords.size()>0) string = nameRecords.get(0).getString();

		nameRecords.clear();
		nameRecords = null;
	}
}
