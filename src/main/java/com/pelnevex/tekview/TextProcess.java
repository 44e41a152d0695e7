/*
 * Holds the text-processing options for one file, which TextProcessDBAdapter stores and reads back
 * as a single row keyed by filename. Its getters and setters are plain and do no checking. Because
 * it is Serializable, an instance can be put into an Intent or a Bundle.
 */
package com.pelnevex.tekview;

import java.io.Serializable;

public class TextProcess implements Serializable {
	private String filename;
	private boolean ln_remove;
	private boolean ln_space;
	private boolean remove_indent;
	private boolean char_wrap;
	/**
	 * This is the only numeric option; the adapter stores it in an integer column, while each
	 * boolean goes in as the text true or false.
	 */
	private int ln_edit;
	private boolean ln_add;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public boolean isLn_remove() {
		return ln_remove;
	}

	public void setLn_remove(boolean ln_remove) {
		this.ln_remove = ln_remove;
	}

	public boolean isLn_space() {
		return ln_space;
	}

	public void setLn_space(boolean ln_space) {
		this.ln_space = ln_space;
	}

	public boolean isRemove_indent() {
		return remove_indent;
	}

	public void setRemove_indent(boolean remove_indent) {
		this.remove_indent = remove_indent;
	}

	public boolean isChar_wrap() {
		return char_wrap;
	}

	public void setChar_wrap(boolean char_wrap) {
		this.char_wrap = char_wrap;
	}

	public int getLn_edit() {
		return ln_edit;
	}

	public void setLn_edit(int ln_edit) {
		this.ln_edit = ln_edit;
	}

	public boolean isLn_add() {
		return ln_add;
	}

	public void setLn_add(boolean ln_add) {
		this.ln_add = ln_add;
	}
}
