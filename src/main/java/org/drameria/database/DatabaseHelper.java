/*
 * Opens the custom pictures database and wraps the fileinfo table in static calls that take an
 * open database from the caller, who also closes it. A row is written per imported picture, read
 * back as the list of original paths, and removed by file name.
 */
package org.drameria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.drameria.puzzle.custom.FileInfo;

/**
 * Database of the custom pictures: the file name in the pictures folder, the date it was saved and
 * the path of the original image. The name given is the absolute path of the database file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String path) {
		super(context, path, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE fileinfo (name TEXT, date INTEGER, path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static void insertFileInfo(FileInfo fileInfo, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("name", fileInfo.name);
		// Stored as epoch milliseconds; fileInfo.date must not be null.
		values.put("date", fileInfo.date.getTime());
		values.put("path", fileInfo.path);
		db.insert("fileinfo", null, values);
	}

	/**
	 * Original paths of every imported picture.
	 */
	public static List<String> getOriginalPaths(SQLiteDatabase db) {
		List<String> paths = new ArrayList<String>();
		Cursor cursor = db.query("fileinfo", new String[] { "path" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			paths.add(cursor.getString(0));
		}
		cursor.close();
		return paths;
	}

	public static void deleteByFileName(String name, SQLiteDatabase db) {
		// Removes every row with that name, however many there are.
		db.delete("fileinfo", "name = ?", new String[] { name });
	}
}
