package com.pelnevex.tekview.ttf;

import java.io.IOException;

public class NameRecord {
	private int platformId;
	private int platformEncodingId;
	private int languageId;
	private int nameId;
	private int stringLength;
	private int stringOffset;
	private String string;

	public int getPlatformId() {
		return platformId;
	}

	public int getPlatformEncodingId() {
		return platformEncodingId;
	}

	public int getLanguageId() {
		return languageId;
	}

	public int getNameId() {
		return nameId;
	}

	public int getStringLength() {
		return stringLength;
	}

	/**
	 * Offset of the string from the start of the table's string storage.
	 */
	public int getStringOffset() {
		return stringOffset;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	/**
	 * Reads one 12-byte name record: six unsigned 16-bit big-endian fields.
	 */
	public void initData(DataStream ds) throws IOException {
		platformId = ds.readUnsignedShort();
		platformEncodingId = ds.readUnsignedShort();
		languageId = ds.readUnsignedShort();
		nameId = ds.readUnsignedShort();
		stringLength = ds.readUnsignedShort();
		stringOffset = ds.readUnsignedShort();
	}
}
