/*
 * Keeps a process-wide single adapter over the SQLite database "data2", whose one table "fonts"
 * stores an app name, package name, font path and font name per row. open builds the helper and
 * opens the database only while no adapter exists, so later calls return the same instance and
 * ignore their context. close clears all three static fields, so the next open starts over.
 * fetchFonts, addFont and deleteAllFonts reopen the database through the helper if it was closed,
 * which requires open to have been called first.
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

public class FontDBAdapter {
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, discarding every stored
	 * font row.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private static SQLiteDatabase database;
	private static FontDBAdapter dbAdapter;
	private static FontDBHelper dbHelper;
	
	private static class FontDBHelper extends SQLiteOpenHelper {
		FontDBHelper(Context context) {
			super(context, "data2", null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every text column is NOT NULL, so an insert with a null value fails.
			db.execSQL("create table fonts (_id integer primary key autoincrement, appName text not null, pkgName text not null, fontPath text not null, fontName text not null);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS fonts");
			onCreate(db);
		}
	}
	
	private FontDBAdapter() {}
	
	public static FontDBAdapter open(Context context) throws SQLException {
		if(dbAdapter == null) {
			dbHelper = new FontDBHelper(context);
			
			try {
				database = dbHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				try {
					dbHelper.close();
				} catch (Exception e1) {}
				
				database = dbHelper.getWritableDatabase();
			}
			dbAdapter = new FontDBAdapter();
		}
		
		return dbAdapter;
	}
	
	public void close() {
		try {
			dbHelper.close();
		} catch (Exception e) {}
		
		database = null;
		dbHelper = null;
		dbAdapter = null;
	}
	
	public List<Font> fetchFonts() {
		if(!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
		
		final List<Font> list = new ArrayList<Font>();
		
		// Rows come sorted by font name, then app name for equal font names.
		final Cursor cur = database.query("fonts", new String[] {"_id", "appName", "pkgName", "fontPath", "fontName"}, null, null, null, null, "fontName asc, appName asc");
		
		while(cur.moveToNext()) {
			final int _id = cur.getInt(cur.getColumnIndex("_id"));
			final String appName = cur.getString(cur.getColumnIndex("appName"));
			final String pkgName = cur.getString(cur.getColumnIndex("pkgName"));
			final String fontPath = cur.getString(cur.getColumnIndex("fontPath"));
			final String fontName = cur.getString(cur.getColumnIndex("fontName"));
			
			final Font font = new Font();
			font.set_id(_id);
			font.setAppName(appName);
			font.setPkgName(pkgName);
			font.setFontPath(fontPath);
			font.setFontName(fontName);
			list.add(font);
		}
		
		cur.close();
		
		return list;
	}
	
	public long addFont(String appName, String pkgName, String fontPath, String fontName) {
		if(!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
		
		final ContentValues values = new ContentValues();
		
		values.put("appName", appName);
		values.put("pkgName", pkgName);
		values.put("fontPath", fontPath);
		values.put("fontName", fontName);
		
		// Returns the new row's id, or -1 if the insert fails.
		return database.insert("fonts", null, values);
	}
	
	public boolean deleteAllFonts() {
		if(!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
		
		// True only if at least one row was removed; an empty table gives false.
		return database.delete("fonts", null, null) > 0;
	}
}
