package com.pelnevex.tekview;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * A row of the file list. Storage roots carry a label that is shown instead of the file name;
 * folders carry the number of .txt files directly inside them, counted once when the row is made.
 * Names starting with "." are not counted, as the list leaves them out by default.
 */
public class FileInfo {
	private String filename;
	private File file;
	private boolean isChecked;
	private int txtCount;

	public FileInfo(String filename, File file) {
		this.filename = filename;
		this.file = file;
	}

	public FileInfo(File file) {
		this.file = file;
		if (!file.getName().equals("..") && file.isDirectory()) {
			File[] files = file.listFiles(new FileFilter() {
				public boolean accept(File f) {
					String name = f.getName();
					return !name.startsWith(".") && name.toLowerCase(Locale.KOREA).endsWith(".txt") && f.isFile();
				}
			});
			// listFiles returns null for a folder that can't be read; it shows no count.
			if (files != null) {
				txtCount = files.length;
			}
		}
	}

	public File getFile() {
		return file;
	}

	public String getFilename() {
		return filename;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getTxtCount() {
		return txtCount;
	}
}
