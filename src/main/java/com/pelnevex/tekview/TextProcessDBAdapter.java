/*
 * Persists TextProcess options in a SQLite table with one row per filename, through one shared
 * adapter whose helper and database handle are static fields. open must be called first: it builds
 * the helper and opens a writable database once, and later calls return the same adapter until
 * close clears all three statics. Each read or write first reopens the handle if it was closed,
 * then maps fields to columns, storing booleans as the strings true and false. The nested helper
 * creates the table and migrates a version 1 schema by adding ln_space.
 */
package com.pelnevex.tekview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class TextProcessDBAdapter {
	private static final int DATABASE_VERSION = 2; // increase when alter table

	private static TextProcessDBAdapter dbAdapter;
	private static TextProcessDBHelper dbHelper;
	private static SQLiteDatabase database;

	private TextProcessDBAdapter() {
	}

	public static TextProcessDBAdapter open(Context context) throws SQLException {
		if (dbAdapter == null) {
			dbHelper = new TextProcessDBHelper(context);

			try {
				// A failed open is retried once after closing the helper; a second SQLiteException
				// propagates to the caller with dbAdapter still null, so the next open starts
				// over.
				database = dbHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				// Failed to open the database; close the helper and retry once.
				try {
					dbHelper.close();
				} catch (Exception e2) {
				}

				database = dbHelper.getWritableDatabase();
			}
			dbAdapter = new TextProcessDBAdapter();
		}

		return dbAdapter;
	}

	public void close() {
		try {
			dbHelper.close();
		} catch (Exception e) {
		}

		// Clearing the statics lets the next open build a fresh helper and adapter; calling
		// another method on this adapter after close fails with a NullPointerException because
		// database is null.
		database = null;
		dbHelper = null;
		dbAdapter = null;
	}

	public TextProcess getTextProcess(String filename) {
		TextProcess textProcess = null;

		// All instances share one database field, so the handle is reopened through the helper
		// when it has been closed elsewhere.
		if (!database.isOpen())
			database = dbHelper.getWritableDatabase();

		Cursor cur = database.query(
				TextProcessDBHelper.TABLE_NAME,
				new String[]{
						TextProcessDBHelper.CL_FILENAME,
						TextProcessDBHelper.CL_LN_REMOVE,
						TextProcessDBHelper.CL_LN_SPACE,
						TextProcessDBHelper.CL_REMOVE_INDENT,
						TextProcessDBHelper.CL_CHAR_WRAP,
						TextProcessDBHelper.CL_LN_EDIT,
						TextProcessDBHelper.CL_LN_ADD
				},
				TextProcessDBHelper.CL_FILENAME + "=?",
				new String[]{filename},
				null,
				null,
				null);

		// filename is the primary key, so at most one row matches; with none, null is returned.
		// Boolean.valueOf gives true only for the text true in any letter case, so null or other
		// text reads as false.
		if (cur.moveToNext()) {
			textProcess = new TextProcess();
			textProcess.setFilename(cur.getString(cur.getColumnIndex(TextProcessDBHelper.CL_FILENAME)));
			textProcess.setLn_remove(Boolean.valueOf(cur.getString(cur.getColumnIndex(TextProcessDBHelper.CL_LN_REMOVE))));
			// If reading ln_space throws, the flag keeps its default false and the rest of the row
			// still loads.
			try {
				textProcess.setLn_space(Boolean.valueOf(cur.getString(cur.getColumnIndex(TextProcessDBHelper.CL_LN_SPACE))));
			} catch (Exception e) {
			}
			textProcess.setRemove_indent(Boolean.valueOf(cur.getString(cur.getColumnIndex(TextProcessDBHelper.CL_REMOVE_INDENT))));
			textProcess.setChar_wrap(Boolean.valueOf(cur.getString(cur.getColumnIndex(TextProcessDBHelper.CL_CHAR_WRAP))));
			textProcess.setLn_edit(cur.getInt(cur.getColumnIndex(TextProcessDBHelper.CL_LN_EDIT)));
			textProcess.setLn_add(Boolean.valueOf(cur.getString(cur.getColumnIndex(TextProcessDBHelper.CL_LN_ADD))));
		}

		cur.close();

		return textProcess;
	}

	public boolean insertTextProcess(TextProcess textProcess) {
		if (!database.isOpen())
			database = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(TextProcessDBHelper.CL_FILENAME, textProcess.getFilename());
		values.put(TextProcessDBHelper.CL_LN_REMOVE, String.valueOf(textProcess.isLn_remove()));
		values.put(TextProcessDBHelper.CL_LN_SPACE, String.valueOf(textProcess.isLn_space()));
		values.put(TextProcessDBHelper.CL_REMOVE_INDENT, String.valueOf(textProcess.isRemove_indent()));
		values.put(TextProcessDBHelper.CL_CHAR_WRAP, String.valueOf(textProcess.isChar_wrap()));
		values.put(TextProcessDBHelper.CL_LN_EDIT, textProcess.getLn_edit());
		values.put(TextProcessDBHelper.CL_LN_ADD, String.valueOf(textProcess.isLn_add()));

		// insert returns the new row id, or -1 on failure, so a filename that already has a row
		// breaks the primary key and yields false; existing rows go through updateTextProcess.
		return database.insert(TextProcessDBHelper.TABLE_NAME, null, values) > 0;
	}

	public boolean updateTextProcess(TextProcess textProcess) {
		if (!database.isOpen())
			database = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		// filename is left out of the values because it selects the row; the result is false when
		// no row has that filename.
		values.put(TextProcessDBHelper.CL_LN_REMOVE, String.valueOf(textProcess.isLn_remove()));
		values.put(TextProcessDBHelper.CL_LN_SPACE, String.valueOf(textProcess.isLn_space()));
		values.put(TextProcessDBHelper.CL_REMOVE_INDENT, String.valueOf(textProcess.isRemove_indent()));
		values.put(TextProcessDBHelper.CL_CHAR_WRAP, String.valueOf(textProcess.isChar_wrap()));
		values.put(TextProcessDBHelper.CL_LN_EDIT, textProcess.getLn_edit());
		values.put(TextProcessDBHelper.CL_LN_ADD, String.valueOf(textProcess.isLn_add()));

		return database.update(TextProcessDBHelper.TABLE_NAME,
				values, TextProcessDBHelper.CL_FILENAME + "=?",
				new String[]{textProcess.getFilename()}) > 0;
	}

	public boolean deleteTextProcess(String filename) {
		if (!database.isOpen())
			database = dbHelper.getWritableDatabase();

		// True only when a row with that filename existed and was removed.
		return database.delete(TextProcessDBHelper.TABLE_NAME,
				TextProcessDBHelper.CL_FILENAME + "=?", new String[]{filename}) > 0;
	}

	private static class TextProcessDBHelper extends SQLiteOpenHelper {
		public final static String TABLE_NAME = "text_process";
		final static String CL_FILENAME = "filename";
		final static String CL_LN_REMOVE = "ln_remove";
		final static String CL_LN_SPACE = "ln_space"; // added in database version 2
		final static String CL_REMOVE_INDENT = "remove_indent";
		final static String CL_CHAR_WRAP = "char_wrap";
		final static String CL_LN_EDIT = "ln_edit";
		final static String CL_LN_ADD = "ln_add";

		TextProcessDBHelper(Context context) {
			// Opens or creates the database file data4; SQLiteOpenHelper calls onCreate for a new
			// file and onUpgrade when the stored version is below DATABASE_VERSION.
			super(context, "data4", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "create table " + TABLE_NAME + " ("
					+ CL_FILENAME + " text primary key, "
					+ CL_LN_REMOVE + " text, "
					+ CL_LN_SPACE + " text, "
					+ CL_REMOVE_INDENT + " text, "
					+ CL_CHAR_WRAP + " text, "
					+ CL_LN_EDIT + " integer, "
					+ CL_LN_ADD + " text)";

			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a version 1 database is migrated: the ln_space column is added and set to false
			// on existing rows, the same text form the adapter writes for booleans.
			if (oldVersion == 1) {
				db.execSQL("alter table " + TABLE_NAME + " add column " + CL_LN_SPACE + " text");
				db.execSQL("update " + TABLE_NAME + " set " + CL_LN_SPACE + "='false'");
			}
		}
	}
}
