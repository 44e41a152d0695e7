package com.pelnevex.tekview;

import java.io.Serializable;
import java.util.Locale;

/**
 * One bookmark of a file: its text offset and the length of the whole text when it was saved.
 */
public class BookmarkChild implements Serializable {
	private int _id;
	private String title;
	private int offset;
	private int length;

	public BookmarkChild(int _id, String title, int offset, int length) {
		this._id = _id;
		this.title = title;
		this.offset = offset;
		this.length = length;
	}

	public int get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Where the bookmark lies in the file, as a percent of the text, for example "12.5%". An empty
	 * text counts as its start.
	 */
	public String getPosition() {
		float percent = length > 0 ? offset * 100f / length : 0f;
		return String.format(Locale.KOREA, "%.1f%%", percent);
	}
}
