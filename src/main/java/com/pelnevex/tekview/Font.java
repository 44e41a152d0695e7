package com.pelnevex.tekview;

/**
 * A row of table fonts: a font file found in an installed package. The default entry has no
 * package, so its appName stays null.
 */
public class Font {
	private int _id;
	private String appName;
	private String pkgName;
	private String fontPath;
	private String fontName;

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getFontPath() {
		return fontPath;
	}

	public void setFontPath(String fontPath) {
		this.fontPath = fontPath;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
}
