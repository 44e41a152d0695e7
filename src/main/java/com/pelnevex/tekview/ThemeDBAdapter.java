/*
 * Stores theme rows in a SQLite table named themes inside the database file data3, and converts
 * them to and from ThemeInfo objects. open() creates the nested helper and a writable database
 * once. It keeps them, with the adapter itself, in static fields, so every caller shares one
 * connection until close() clears all three. Each data method first reopens the database if it is
 * no longer open, then runs one query, insert or delete. The helper builds the table for a new
 * file, and when DATABASE_VERSION is above the stored version it runs onUpgrade to add the columns
 * that version lacks.
 */
package com.pelnevex.tekview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ThemeDBAdapter {
	/**
	 * Passed to the helper. SQLiteOpenHelper compares it with the version stored in the file and
	 * calls onCreate for a new file or onUpgrade for an older one; onUpgrade handles stored
	 * versions 1 to 4.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * These three statics are shared by all callers: open() fills them and close() sets every one
	 * of them back to null.
	 */
	private static ThemeDBAdapter dbAdapter;
	private static ThemeDBHelper dbHelper;
	private static SQLiteDatabase database;

	/**
	 * Private, so the only way to get an instance is through open().
	 */
	private ThemeDBAdapter() {
	}
	
	/**
	 * Only the first call, or the first call after close(), builds anything; later calls return
	 * the cached adapter and ignore their context.
	 */
	public static ThemeDBAdapter open(Context context) throws SQLException {
		if (dbAdapter == null) {

			dbHelper = new ThemeDBHelper(context);

			try {
				database = dbHelper.getWritableDatabase();
			}
		    catch (SQLiteException e) {
		        // If the first open fails, the helper is closed, any error from that close is
		        // ignored, and the open is tried once more. A second SQLiteException leaves open()
		        // with dbAdapter still null, so the next call starts over with a new helper.
		        try
		        {
			        dbHelper.close();
		        }
		        catch (Exception ex) {
		        	;
		        }
			    database = dbHelper.getWritableDatabase();  
		    }
			// Created only after a writable database was obtained, so a non-null dbAdapter means
			// database was set.
			dbAdapter = new ThemeDBAdapter();
		}

		return dbAdapter;
	}
	
	/**
	 * Clears the statics even when closing the helper throws, so the next open() rebuilds the
	 * helper and the connection.
	 */
	public void close() {
		try
		{
			dbHelper.close();
		}
		catch(Exception ex) {
			;
		}
		database = null;
		dbHelper = null;
		dbAdapter = null;
		
	}
	
	/**
	 * Returns every row ordered by _id ascending, one ThemeInfo per row, or an empty list for an
	 * empty table. Columns are looked up by name, so the array order need not match the cursor
	 * reads, but the constructor arguments must follow ThemeInfo's parameter order.
	 */
	public List<ThemeInfo> fetchThemes() {
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
		
		List<ThemeInfo> list = new ArrayList<ThemeInfo>();
		ThemeInfo themeInfo;
		String[] columns = new String[] {
				"_id",
				"text_size",
				"line_height",
				"text_color",
				"bg_color",
				"bg_image",
				"bright",
				"font_face",
				"font_scan",
				"title_bar",
				"full_screen",
				"line_color",
				"line_type",
				"margin_left",
				"margin_right",
				"margin_top",
				"margin_bottom",
				"text_shadow",
				"shadow_color",
				"title_bar_bg",
				"title_color",
				"title_text_size",
				};
	
		Cursor cur = database.query(
				"themes",
				columns,
				null,
				null,
				null,
				null,
				"_id asc");
		
		while (cur.moveToNext()) {
			themeInfo = new ThemeInfo(
				cur.getInt(cur.getColumnIndex("_id")),
				cur.getInt(cur.getColumnIndex("text_size")),
				cur.getInt(cur.getColumnIndex("line_height")),
				cur.getInt(cur.getColumnIndex("text_color")),
				cur.getInt(cur.getColumnIndex("bg_color")),
				cur.getString(cur.getColumnIndex("bg_image")),
				cur.getInt(cur.getColumnIndex("bright")),
				cur.getString(cur.getColumnIndex("font_face")),
				cur.getString(cur.getColumnIndex("font_scan")),
				cur.getString(cur.getColumnIndex("title_bar")),
				cur.getString(cur.getColumnIndex("full_screen")),
				cur.getInt(cur.getColumnIndex("line_color")),
				cur.getInt(cur.getColumnIndex("line_type")),
				cur.getInt(cur.getColumnIndex("margin_left")),
				cur.getInt(cur.getColumnIndex("margin_right")),
				cur.getInt(cur.getColumnIndex("margin_top")),
				cur.getInt(cur.getColumnIndex("margin_bottom")),
				cur.getString(cur.getColumnIndex("text_shadow")),
				cur.getInt(cur.getColumnIndex("shadow_color")),
				cur.getString(cur.getColumnIndex("title_bar_bg")),
				cur.getInt(cur.getColumnIndex("title_color")),
				cur.getInt(cur.getColumnIndex("title_text_size")));
			list.add(themeInfo);
		}
		cur.close();
		
		return list;
	}
	
	/**
	 * _id is not put, so the autoincrement key assigns it and the passed object keeps its old id.
	 * insert returns the new row id, or -1 on failure. title_bar and full_screen are not null
	 * columns, so a null in either makes the insert fail.
	 */
	public long addTheme(ThemeInfo themeInfo) {
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("text_size", themeInfo.getText_size());
		values.put("line_height", themeInfo.getLine_height());
		values.put("text_color", themeInfo.getText_color());
		values.put("bg_color", themeInfo.getBg_color());
		values.put("bg_image", themeInfo.getBg_image());
		values.put("bright", themeInfo.getBright());
		values.put("font_face", themeInfo.getFont_face());
		values.put("font_scan", themeInfo.getFont_scan());
		values.put("title_bar", themeInfo.getTitle_bar());
		values.put("full_screen", themeInfo.getFull_screen());
		values.put("line_color", themeInfo.getLine_color());
		values.put("line_type", themeInfo.getLine_type());
		values.put("margin_left", themeInfo.getMargin_left());
		values.put("margin_right", themeInfo.getMargin_right());
		values.put("margin_top", themeInfo.getMargin_top());
		values.put("margin_bottom", themeInfo.getMargin_bottom());
		values.put("text_shadow", themeInfo.getText_shadow());
		values.put("shadow_color", themeInfo.getShadow_color());
		values.put("title_bar_bg", themeInfo.getTitle_bar_bg());
		values.put("title_color", themeInfo.getTitle_color());
		values.put("title_text_size", themeInfo.getTitle_text_size());

		return database.insert(
				"themes", 
				null, 
				values);
	}

	/**
	 * The id is bound as a string argument to the _id=? placeholder; the result is true only when
	 * a row with that id was removed.
	 */
	public boolean deleteTheme(int _id) {
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		return database.delete(
				"themes",
				"_id=?",
				new String[]{String.valueOf(_id)}
				)
			> 0;
	}
	
	public boolean deleteAllThemes() {
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		// A null where clause removes every row in the table.
		return database.delete(
				"themes",
				null,
				null
				)
			> 0;
	}
	
	/**
	 * Opens the file data3 with the default cursor factory. The schema it creates and the upgrades
	 * it runs must stay in step with the column lists used above.
	 */
	private static class ThemeDBHelper extends SQLiteOpenHelper {

		ThemeDBHelper(Context context) {
			super(context, 
					"data3",
					null,
					DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
	        // Full current schema for a new file, so a fresh install never runs onUpgrade. The
	        // seven columns marked not null must be given values by every insert; the rest may be
	        // null.
	        db.execSQL("create table themes (" +
		        "_id integer primary key autoincrement, " +
				"text_size integer not null, " +
				"line_height integer not null, " +
				"text_color integer not null, " +
				"bg_color integer not null, " +
				"bg_image text null, " +
				"bright integer not null, " +
				"font_face text null, " +
				"font_scan text null, " +
				"title_bar text not null, " +
				"full_screen text not null, " +
				"line_color integer null, " +
				"line_type integer null, " +
				"margin_left integer null, " +
				"margin_right integer null, " +
				"margin_top integer null, " +
				"margin_bottom integer null," +
	        	"text_shadow text null," +
				"shadow_color integer null," +
				"title_bar_bg text null," +
				"title_color integer null," +
				"title_text_size integer null" +	
				")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each branch matches one exact stored version and adds, in one step, every column
			// that version lacks instead of falling through to later branches. The version 1
			// branch therefore adds eleven columns and the version 4 branch adds one, so a new
			// version means adding its column to every branch. A stored version outside 1 to 4
			// runs nothing.
			if (oldVersion == 4) {
				db.execSQL("alter table themes add column title_text_size integer");
			}
			else if (oldVersion == 3) {
				db.execSQL("alter table themes add column title_bar_bg text");
				db.execSQL("alter table themes add column title_color integer");	// 标题颜色
				db.execSQL("alter table themes add column title_text_size integer");
				
				// old values
				db.execSQL("update themes set title_bar_bg='0'"   + "," +
														"title_color=-1");// ARGB(255,255,255,255)
			}
			else if (oldVersion == 2) {
				db.execSQL("alter table themes add column text_shadow text");
				db.execSQL("alter table themes add column shadow_color integer");
				db.execSQL("alter table themes add column title_bar_bg text");
				db.execSQL("alter table themes add column title_color integer");	// 标题颜色
				db.execSQL("alter table themes add column title_text_size integer");
				
				// old values
				db.execSQL("update themes set text_shadow='false'" + ","
					+ "shadow_color=-16777216" + ","					// ARGB(255,0,0,0)
					+ "title_bar_bg='0'"   + ","
					+ "title_color=-1");// ARGB(255,255,255,255)
			}
			else if (oldVersion == 1) {
				db.execSQL("alter table themes add column line_color integer");		// 行间颜色
				db.execSQL("alter table themes add column line_type integer");		// 线形:0,不显示;1,实线;2,短虚线;3,长虚线
				db.execSQL("alter table themes add column margin_left integer");	// 绘图界面左边距
				db.execSQL("alter table themes add column margin_right integer");	// 绘图界面右边距
				db.execSQL("alter table themes add column margin_top integer");		// 绘图界面上边距
				db.execSQL("alter table themes add column margin_bottom integer");	// 绘图界面下边距
				db.execSQL("alter table themes add column text_shadow text");
				db.execSQL("alter table themes add column shadow_color integer");
				db.execSQL("alter table themes add column title_bar_bg text");
				db.execSQL("alter table themes add column title_color integer");	// 标题颜色
				db.execSQL("alter table themes add column title_text_size integer");
				
				// old values
				db.execSQL("update themes set line_color=-8132966"    + "," 
																+ "line_type=0"				+ ","
																+ "margin_left=0"			+ ","
																+ "margin_top=0"			+ ","
																+ "margin_bottom=0"			+ ","
																+ "text_shadow='false'"		+ ","
																+ "shadow_color=-16777216"  + ","	// ARGB(255,0,0,0)
																+ "title_bar_bg='0'"              + ","
																+ "title_color=-1");// ARGB(255,255,255,255)
			}
		}
		
	}
	
}
