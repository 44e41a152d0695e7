package com.pelnevex.tekview;

/**
 * A bookmark's row id and file path, read when a folder is renamed or moved.
 */
public class BookmarkInfo {
	private String path;
	private int _id;
	private int offset;

	public BookmarkInfo(String path, int _id, int offset) {
		this.path = path;
		this._id = _id;
		this.offset = offset;
	}

	public int get_id() {
		return _id;
	}

	public String getPath() {
		return path;
	}
}
