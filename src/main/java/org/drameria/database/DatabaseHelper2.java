/*
 * Maps PuzzleInfo to and from rows of the puzzles table through two private converters that share
 * one column order. Its static reads and writes work on a database the caller opens and closes.
 * Code is the primary key, so a package is inserted once and then rewritten whole by updatePuzzle.
 * afterPuzzleInstall resets interrupted downloads in a single statement.
 */
package org.drameria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import org.drameria.puzzle.PuzzleInfo;

/**
 * Database of the puzzle packages, one row per package code. The name given is the absolute path
 * of the database file.
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {

	private static final int VERSION = 1;

	/**
	 * readPuzzleInfo reads by position, so this order must match its indices 0 to 9.
	 */
	private static final String[] COLUMNS = { "code", "name", "sort_order", "version", "file_version",
			"file_size", "icon_url", "package_url", "icon_status", "install_status" };

	public DatabaseHelper2(Context context, String path) {
		super(context, path, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE puzzles (code TEXT PRIMARY KEY, name TEXT, sort_order INTEGER,"
				+ " version INTEGER, file_version INTEGER, file_size INTEGER, icon_url TEXT,"
				+ " package_url TEXT, icon_status TEXT, install_status TEXT)");
	}

	/**
	 * Not run while VERSION is 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static PuzzleInfo readPuzzleInfo(Cursor cursor) {
		PuzzleInfo info = new PuzzleInfo();
		info.code = cursor.getString(0);
		info.name = cursor.getString(1);
		info.order = cursor.getInt(2);
		info.version = cursor.getInt(3);
		info.fileVersion = cursor.getInt(4);
		info.fileSize = cursor.getLong(5);
		info.iconUrl = cursor.getString(6);
		info.packageUrl = cursor.getString(7);
		info.iconStatus = cursor.getString(8);
		info.installStatus = cursor.getString(9);
		return info;
	}

	/**
	 * Includes code, so an update also rewrites the key with the same value.
	 */
	private static ContentValues toValues(PuzzleInfo info) {
		ContentValues values = new ContentValues();
		values.put("code", info.code);
		values.put("name", info.name);
		values.put("sort_order", info.order);
		values.put("version", info.version);
		values.put("file_version", info.fileVersion);
		values.put("file_size", info.fileSize);
		values.put("icon_url", info.iconUrl);
		values.put("package_url", info.packageUrl);
		values.put("icon_status", info.iconStatus);
		values.put("install_status", info.installStatus);
		return values;
	}

	/**
	 * Every package, keyed by code, in no particular order.
	 */
	public static Map<String, PuzzleInfo> getAllPuzzles(SQLiteDatabase db) {
		Map<String, PuzzleInfo> puzzles = new HashMap<String, PuzzleInfo>();
		// The result is a HashMap, so a caller wanting list order sorts by PuzzleInfo.order.
		Cursor cursor = db.query("puzzles", COLUMNS, null, null, null, null, null);
		while (cursor.moveToNext()) {
			PuzzleInfo info = readPuzzleInfo(cursor);
			puzzles.put(info.code, info);
		}
		cursor.close();
		return puzzles;
	}

	/**
	 * The package with this code, or null when there is none.
	 */
	public static PuzzleInfo queryPuzzleInfo(String code, SQLiteDatabase db) {
		PuzzleInfo info = null;
		Cursor cursor = db.query("puzzles", COLUMNS, "code = ?", new String[] { code }, null, null, null);
		// code is unique, so at most one row matches.
		if (cursor.moveToFirst()) {
			info = readPuzzleInfo(cursor);
		}
		cursor.close();
		return info;
	}

	public static void insertPuzzleInfo(PuzzleInfo info, SQLiteDatabase db) {
		// A code already present breaks the primary key. insert then returns -1 without throwing
		// and the row stays as it was, so an existing package goes through updatePuzzle.
		db.insert("puzzles", null, toValues(info));
	}

	/**
	 * Writes every field of the package's row; returns the number of rows changed.
	 */
	public static int updatePuzzle(PuzzleInfo info, SQLiteDatabase db) {
		// 0 means no row has info.code; nothing is inserted in that case.
		return db.update("puzzles", toValues(info), "code = ?", new String[] { info.code });
	}

	/**
	 * A download cut off by the end of the process is left "downloading": it becomes "pausing",
	 * so it can be resumed.
	 */
	public static void afterPuzzleInstall(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("install_status", "pausing");
		// Every downloading row changes, including one whose download is still running in this
		// process.
		db.update("puzzles", values, "install_status = ?", new String[] { "downloading" });
	}
}
