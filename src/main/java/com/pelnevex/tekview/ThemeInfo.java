/*
 * Holds one row of the themes table as plain fields, with a getter and setter for each.
 * ThemeDBAdapter.fetchThemes builds instances through the constructor from a cursor, and addTheme
 * reads them back through the getters into insert values, so the field set must match the table's
 * columns. It implements Serializable, so instances can be written out with Java object
 * serialization, including their String fields.
 */
package com.pelnevex.tekview;

import java.io.Serializable;

public class ThemeInfo implements Serializable {
	
	/**
	 * Row key assigned by the table's autoincrement. addTheme never writes it and does not update
	 * it after an insert, so a newly built object keeps whatever id it was given.
	 */
	private int _id;

	private int text_size;
	private int line_height;
	/**
	 * Colors are signed 32-bit ARGB ints; the upgrade code writes -1 for opaque white and
	 * -16777216, which is 0xFF000000, for opaque black.
	 */
	private int text_color;
	private int bg_color;
	private String bg_image;
	private int bright;
	private String font_face;
	private String font_scan;
	/**
	 * title_bar and full_screen map to text columns declared not null, so they must be non-null
	 * when the object is passed to addTheme.
	 */
	private String title_bar;
	private String full_screen;
	private int line_color;
	/**
	 * Per the upgrade comment, 0 hides the lines and 1 to 3 select solid, short dash and long
	 * dash; ThemeTextView.setLineType maps the Constrants values to those styles.
	 */
	private int line_type;
	private int margin_left;
	private int margin_right;
	private int margin_top;
	private int margin_bottom;
	/**
	 * Kept as text rather than a boolean: rows upgraded from versions 1 and 2 get 'false' here,
	 * and title_bar_bg gets '0'.
	 */
	private String text_shadow;
	private int shadow_color;
	private String title_bar_bg;
	private int title_color;
	private int title_text_size;
	
	/**
	 * Parameter order is the column order read by fetchThemes. Many neighbouring parameters share
	 * a type, so swapped arguments still compile.
	 */
	public ThemeInfo(
	int _id,
	int text_size,
	int line_height,
	int text_color,
	int bg_color,
	String bg_image,
	int bright,
	String font_face,
	String font_scan,
	String title_bar,
	String full_screen,
	int line_color,
	int line_type,
	int margin_left,
	int margin_right,
	int margin_top,
	int margin_bottom,
	String text_shadow,
	int shadow_color,
	String title_bar_bg,
	int title_color,
	int title_text_size) {
		
		this._id = _id;
		
		this.text_size = text_size;
		this.line_height = line_height;
		this.text_color = text_color;
		this.bg_color = bg_color;
		this.bg_image = bg_image;
		this.bright = bright;
		this.font_face = font_face;
		this.font_scan = font_scan;
		this.title_bar = title_bar;
		this.full_screen = full_screen;
		this.line_color = line_color;
		this.line_type = line_type;
		this.margin_left = margin_left;
		this.margin_right = margin_right;
		this.margin_top = margin_top;
		this.margin_bottom = margin_bottom;
		this.text_shadow = text_shadow;
		this.shadow_color = shadow_color;
		this.title_bar_bg = title_bar_bg;
		this.title_color = title_color;
		this.title_text_size = title_text_size;
					
	}
	
	/**
	 * Each getter and setter only reads or writes its field; none validates or copies its
	 * argument.
	 */
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	
	public int getText_size() {
		return text_size;
	}
	public void setText_size(int text_size) {
		this.text_size = text_size;
	}
	public int getLine_height() {
		return line_height;
	}
	public void setLine_height(int line_height) {
		this.line_height = line_height;
	}
	public int getText_color() {
		return text_color;
	}
	public void setText_color(int text_color) {
		this.text_color = text_color;
	}
	public int getBg_color() {
		return bg_color;
	}
	public void setBg_color(int bg_color) {
		this.bg_color = bg_color;
	}
	public String getBg_image() {
		return bg_image;
	}
	public void setBg_image(String bg_image) {
		this.bg_image = bg_image;
	}
	public int getBright() {
		return bright;
	}
	public void setBright(int bright) {
		this.bright = bright;
	}
	public String getFont_face() {
		return font_face;
	}
	public void setFont_face(String font_face) {
		this.font_face = font_face;
	}
	public String getFont_scan() {
		return font_scan;
	}
	public void setFont_scan(String font_scan) {
		this.font_scan = font_scan;
	}
	public String getTitle_bar() {
		return title_bar;
	}
	public void setTitle_bar(String title_bar) {
		this.title_bar = title_bar;
	}
	public String getFull_screen() {
		return full_screen;
	}
	public void setFull_screen(String full_screen) {
		this.full_screen = full_screen;
	}	
	public int getLine_color() {
		return line_color;
	}
	public void setLine_color(int line_color) {
		this.line_color = line_color;
	}
	public int getLine_type() {
		return line_type;
	}
	public void setLine_type(int line_type) {
		this.line_type = line_type;
	}
	public int getMargin_left() {
		return margin_left;
	}
	public void setMargin_left(int margin_left) {
		this.margin_left = margin_left;
	}
	public int getMargin_right() {
		return margin_right;
	}
	public void setMargin_right(int margin_right) {
		this.margin_right = margin_right;
	}
	public int getMargin_top() {
		return margin_top;
	}
	public void setMargin_top(int margin_top) {
		this.margin_top = margin_top;
	}
	public int getMargin_bottom() {
		return margin_bottom;
	}
	public void setMargin_bottom(int margin_bottom) {
		this.margin_bottom = margin_bottom;
	}
	public String getText_shadow() {
		return text_shadow;
	}
	public void setText_shadow(String text_shadow) {
		this.text_shadow = text_shadow;
	}
	public int getShadow_color() {
		return shadow_color;
	}
	public void setShadow_color(int shadow_color) {
		this.shadow_color = shadow_color;
	}
	public String getTitle_bar_bg() {
		return title_bar_bg;
	}
	public void setTitle_bar_bg(String title_bar_bg) {
		this.title_bar_bg = title_bar_bg;
	}
	public int getTitle_color() {
		return title_color;
	}
	public void setTitle_color(int title_color) {
		this.title_color = title_color;
	}
	public int getTitle_text_size() {
		return title_text_size;
	}
	public void setTitle_text_size(int title_text_size) {
		this.title_text_size = title_text_size;
	}


	
}
