/*
 * Holds one file path, split into a directory and a file name, together with that file's bookmark
 * children, kept in a synchronized list in the order they were added.
 */
package com.pelnevex.tekview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkGroup implements Serializable {
	private String path;
	private String file;
	private String dir;
	private List<BookmarkChild> childs;

	public BookmarkGroup() {
		childs = Collections.synchronizedList(new ArrayList<BookmarkChild>());
	}

	public BookmarkGroup(String path) {
		childs = Collections.synchronizedList(new ArrayList<BookmarkChild>());
		setPath(path);
	}

	/**
	 * Splits at the last slash, so "/sdcard/a/b.txt" gives dir "/sdcard/a" and file "b.txt". A
	 * path without a slash gives an empty dir and the whole path as file.
	 */
	public void setPath(String path) {
		this.path = path;
		int idx = path.lastIndexOf("/");
		if (idx == -1) {
			dir = "";
			file = path;
		} else {
			dir = path.substring(0, idx);
			file = path.substring(idx + 1);
		}
	}

	public String getPath() {
		return path;
	}

	public String getFile() {
		return file;
	}

	public String getDir() {
		return dir;
	}

	public void addChild(BookmarkChild child) {
		childs.add(child);
	}

	public BookmarkChild getChild(int childPosition) {
		return childs.get(childPosition);
	}

	public int getChildSize() {
		return childs.size();
	}

}
