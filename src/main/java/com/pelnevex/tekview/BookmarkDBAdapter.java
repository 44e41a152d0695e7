/*
 * Stores bookmarks in a SQLite table named "bookmark", with columns path, title, offset and
 * length, through a singleton whose helper and database handle are static and shared. open must be
 * called first, and every query or change reopens the handle if it has been closed. Each add,
 * update and single-file or single-row delete starts a background thread that rewrites a
 * gzip-compressed, tab-separated backup file in Constrants.BACKUP_DIR. restoreBookmark reads that
 * file back into the table on its own thread. The fetch methods turn rows into BookmarkGroup
 * objects, one per path, each holding BookmarkChild entries; close clears all static state so that
 * the next open builds everything again.
 */
package com.pelnevex.tekview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BookmarkDBAdapter {

	/**
	 * A null value means the adapter is not open, so the next open creates a new helper and
	 * database handle.
	 */
	private static BookmarkDBAdapter dbAdapter;
	private static BookmarkDBHelper dbHelper;
	/**
	 * This one handle is shared by every method and by the backup and restore threads, and it is
	 * replaced whenever a method finds it closed.
	 */
	private static SQLiteDatabase database;
	private static final int DATABASE_VERSION = 1;

	private BookmarkDBAdapter() {
	}

	/**
	 * The context is used only when no adapter exists, and later calls return the same instance.
	 * If opening throws SQLiteException, the helper is closed and the open is tried once more; a
	 * second failure propagates to the caller.
	 */
	public static BookmarkDBAdapter open(Context context) throws SQLException {
		if (dbAdapter == null) {
			dbHelper = new BookmarkDBHelper(context);
			try {
				database = dbHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				try {
					dbHelper.close();
				} catch (Exception e1) {
					// do nothing
				}
				database = dbHelper.getWritableDatabase();
			}
			dbAdapter = new BookmarkDBAdapter();
		}
		return dbAdapter;
	}

	public void close() {
		try {
			if (dbHelper != null) {
				dbHelper.close();
			}
		} catch (Exception e) {
			// do nothing
		}
		// Clearing the statics lets the next open start fresh, so callers must not use this
		// adapter after close because database is then null.
		database = null;
		dbHelper = null;
		dbAdapter = null;
	}

	/**
	 * Returns the _id of the first row matching both path and offset, or -1 when no row matches.
	 */
	public int getBookmarkId(String path, int offset) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		int _id = -1;
		Cursor cur = database.query("bookmark", new String[] { "_id" }, "path=? and offset=?", new String[] { path, String.valueOf(offset) }, null, null, null);
		if (cur != null) {
			if (cur.moveToNext()) {
				_id = cur.getInt(cur.getColumnIndex("_id"));
			}
			cur.close();
		}
		return _id;
	}

	/**
	 * Returns the highest _id stored for path. An aggregate always yields one row, so the 0
	 * default covers only the case where the cursor has no row at all.
	 */
	public int getBookmarkMaxId(String path) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		int _id = 0;
		Cursor cur = database.query("bookmark", new String[] { "max(_id)" }, "path=?", new String[] { path }, null, null, null);
		if (cur != null) {
			if (cur.moveToNext()) {
				_id = cur.getInt(0);
			}
			cur.close();
		}
		return _id;
	}

	/**
	 * Counts the bookmarks across all paths.
	 */
	public int getBookmarkCount() {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		int count = 0;
		Cursor cur = database.query("bookmark", new String[] { "count(_id)" }, null, null, null, null, null);
		if (cur != null) {
			if (cur.moveToNext()) {
				count = cur.getInt(0);
			}
			cur.close();
		}
		return count;
	}

	public int getBookmarkCount(String path) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		int count = 0;
		Cursor cur = database.query("bookmark", new String[] { "count(_id)" }, "path=?", new String[] { path }, null, null, null);
		if (cur != null) {
			if (cur.moveToNext()) {
				count = cur.getInt(0);
			}
			cur.close();
		}
		return count;
	}

	/**
	 * Rows are sorted by path and then offset, so all rows for a path are adjacent and a new group
	 * starts whenever the path changes. For example, the rows a/1, a/5 and b/2 give two groups,
	 * [a: 1, 5] and [b: 2]. An empty table gives an empty list.
	 */
	public List<BookmarkGroup> fetchBookmarks() {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		List<BookmarkGroup> list = new ArrayList<BookmarkGroup>();
		BookmarkGroup group = null;
		String prePath = null;
		Cursor cur = database.query("bookmark", new String[] { "_id", "path", "title", "offset", "length" }, null, null, null, null, "path asc, offset asc");
		while (cur.moveToNext()) {
			int _id = cur.getInt(cur.getColumnIndex("_id"));
			String path = cur.getString(cur.getColumnIndex("path"));
			String title = cur.getString(cur.getColumnIndex("title"));
			int offset = cur.getInt(cur.getColumnIndex("offset"));
			int length = cur.getInt(cur.getColumnIndex("length"));

			// prePath starts as null, so the first row always opens a group and group is never
			// null when addChild runs.
			if (!path.equals(prePath)) {
				prePath = path;
				group = new BookmarkGroup(path);
				list.add(group);
			}
			group.addChild(new BookmarkChild(_id, title, offset, length));
		}
		cur.close();
		return list;
	}

	/**
	 * Returns at most one group, with its children sorted by offset. The list is empty when the
	 * path has no bookmarks.
	 */
	public List<BookmarkGroup> fetchBookmarks(String path) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		List<BookmarkGroup> list = new ArrayList<BookmarkGroup>();
		Cursor cur = database.query("bookmark", new String[] { "_id", "title", "offset", "length" }, "path=?", new String[] { path }, null, null, "offset asc");
		BookmarkGroup group = new BookmarkGroup(path);
		while (cur.moveToNext()) {
			int _id = cur.getInt(cur.getColumnIndex("_id"));
			String title = cur.getString(cur.getColumnIndex("title"));
			int offset = cur.getInt(cur.getColumnIndex("offset"));
			int length = cur.getInt(cur.getColumnIndex("length"));

			group.addChild(new BookmarkChild(_id, title, offset, length));
		}
		cur.close();
		if (group.getChildSize() > 0) {
			list.add(group);
		}
		return list;
	}

	/**
	 * Returns a flat list of _id, path and offset for bookmarks under dir. updateBookmarkDir
	 * relies on this list.
	 */
	public List<BookmarkInfo> fetchBookmarkInfos(String dir) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		List<BookmarkInfo> list = new ArrayList<BookmarkInfo>();
		// Only paths inside dir: "/sdcard/a" matches "/sdcard/a/x.txt", not "/sdcard/ab/x.txt".
		Cursor cur = database.query("bookmark", new String[] { "_id", "path", "offset" }, "substr(path, 1, length(?)) = ?", new String[] { dir + "/", dir + "/" }, null, null, null);
		while (cur.moveToNext()) {
			int _id = cur.getInt(cur.getColumnIndex("_id"));
			String path = cur.getString(cur.getColumnIndex("path"));
			int offset = cur.getInt(cur.getColumnIndex("offset"));

			list.add(new BookmarkInfo(path, _id, offset));
		}
		cur.close();
		return list;
	}

	/**
	 * _id is assigned by the table's autoincrement. The backup is started after the insert so that
	 * it captures the new row.
	 */
	public void addBookmark(String path, String title, int offset, int length) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("title", title);
		values.put("offset", offset);
		values.put("length", length);
		database.insert("bookmark", null, values);
		backupBookmark();
	}

	/**
	 * Changes only the title and length; the stored offset is kept.
	 */
	public void updateBookmark(int _id, String title, int length) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("length", length);
		database.update("bookmark", values, "_id=?", new String[] { String.valueOf(_id) });
		backupBookmark();
	}

	public void updateBookmark(int _id, String title, int offset, int length) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("offset", offset);
		values.put("length", length);
		database.update("bookmark", values, "_id=?", new String[] { String.valueOf(_id) });
		backupBookmark();
	}

	/**
	 * Moves every bookmark of one file to newPath with a single update.
	 */
	public void updateBookmarkPath(String path, String newPath) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("path", newPath);
		database.update("bookmark", values, "path=?", new String[] { path });
		backupBookmark();
	}

	/**
	 * Paths are rewritten one row at a time by _id, and a single backup is started after the loop
	 * rather than one per row.
	 */
	public void updateBookmarkDir(String dir, String newDir) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		List<BookmarkInfo> list = fetchBookmarkInfos(dir);
		for (BookmarkInfo info : list) {
			int _id = info.get_id();
			String path = info.getPath();
			// Only the leading dir is replaced: with dir "/a" and newDir "/z", "/a/x/a/y.txt"
			// becomes "/z/x/a/y.txt".
			String newPath = newDir + path.substring(dir.length());

			ContentValues values = new ContentValues();
			values.put("path", newPath);
			database.update("bookmark", values, "_id=?", new String[] { String.valueOf(_id) });
		}
		backupBookmark();
	}

	/**
	 * Removes a single bookmark by _id and then starts a backup.
	 */
	public void deleteBookmark(int _id) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		database.delete("bookmark", "_id=?", new String[] { String.valueOf(_id) });
		backupBookmark();
	}

	/**
	 * Removes every bookmark of one file.
	 */
	public void deleteFileBookmark(String path) {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		database.delete("bookmark", "path=?", new String[] { path });
		backupBookmark();
	}

	/**
	 * The backup file is deleted rather than rewritten, so no backup remains for restoreBookmark
	 * to restore from.
	 */
	public void deleteAllBookmark() {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		database.delete("bookmark", null, null);
		File bookmark = new File(Constrants.BACKUP_DIR, "bookmark");
		bookmark.delete();
	}

	/**
	 * Each call starts a new thread that writes every row as one UTF-8 line inside a gzip stream:
	 * path, title, offset and length separated by tabs. _id is queried but not written, so a
	 * restore gives rows new ids.
	 */
	private void backupBookmark() {
		new Thread() {
			@Override
			public void run() {
				// One backup at a time, so two threads never write the file together.
				synchronized (BookmarkDBAdapter.class) {
					File bookmark = new File(Constrants.BACKUP_DIR, "bookmark");
					Cursor cur = null;
					PrintWriter pw = null;
					try {
						cur = database.query("bookmark", new String[] { "_id", "path", "title", "offset", "length" }, null, null, null, null, null);

						// FileOutputStream truncates the existing file, so each backup replaces
						// the previous one completely.
						pw = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(bookmark)), "utf-8"), true);

						while (cur.moveToNext()) {
							String path = cur.getString(cur.getColumnIndex("path"));
							String title = cur.getString(cur.getColumnIndex("title"));
							int offset = cur.getInt(cur.getColumnIndex("offset"));
							int length = cur.getInt(cur.getColumnIndex("length"));
							pw.println(path + "\t" + title + "\t" + offset + "\t" + length);
						}
						pw.flush();
					} catch (Exception e) {
						// Errors are only printed; the table itself is not affected.
						e.printStackTrace();
					} finally {
						if (pw != null) {
							pw.close();
						}
						if (cur != null) {
							cur.close();
						}
						// remove an empty backup file
						if (bookmark.length() == 0) {
							bookmark.delete();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Returns before the restore finishes. The table is emptied only once the backup is open, so a
	 * missing or unreadable file leaves it as it was.
	 */
	public void restoreBookmark() {
		// database is used with asynchronous thread
		if (!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}

		new Thread() {
			@Override
			public void run() {
				// Reads the same gzip, tab-separated format that backupBookmark writes.
				File bookmark = new File(Constrants.BACKUP_DIR, "bookmark");
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(bookmark)), "utf-8"), 1024);
					database.delete("bookmark", null, null);

					String line;
					while ((line = br.readLine()) != null) {
						// A bad line is skipped on its own: too few fields raises an index error,
						// and a non-numeric offset or length raises NumberFormatException. For
						// example, "a\tb\tx\t3" is dropped while the following lines are still
						// read.
						try {
							String[] arr = line.split("\t");
							ContentValues values = new ContentValues();
							values.put("path", arr[0]);
							values.put("title", arr[1]);
							values.put("offset", Integer.parseInt(arr[2]));
							values.put("length", Integer.parseInt(arr[3]));
							// Rows are inserted without _id, so autoincrement gives them new ids.
							database.insert("bookmark", null, values);
						} catch (Exception e) {
							// do nothing
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException e) {
						// do nothing
					}
				}
			}
		}.start();
	}

	/**
	 * Opens the database file named "data" at DATABASE_VERSION. An upgrade drops and recreates the
	 * table, which discards all stored bookmarks.
	 */
	private static class BookmarkDBHelper extends SQLiteOpenHelper {

		BookmarkDBHelper(Context context) {
			super(context, "data", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every data column is not null, so a row needs all four values.
			db.execSQL("create table bookmark (_id integer primary key autoincrement, path text not null, title text not null, offset integer not null, length integer not null);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS bookmark");
			onCreate(db);
		}
	}
}
