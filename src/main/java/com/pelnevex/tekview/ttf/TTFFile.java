/*
 * Holds a font file's path with its font name, both set once in the constructor and only read
 * afterwards.
 */
package com.pelnevex.tekview.ttf;

public class TTFFile {
	private String path;
	private String fontName;

	public TTFFile(String path, String fontName) {
		this.path = path;
		this.fontName = fontName;
	}

	public String getPath() {
		return path;
	}

	public String getFontName() {
		return fontName;
	}
}
