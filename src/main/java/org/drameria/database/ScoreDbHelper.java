/*
 * Maps ScoreRecord to and from rows of the scores table, with static queries on a database the
 * caller opens and closes. findScore looks a game up by package, picture and grid size;
 * insertScore stores it once and updateScore rewrites it by id. queryScore reduces a package's
 * finished rows at one size to the highest picture index. deleteScores drops every row of a
 * package.
 */
package org.drameria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.drameria.puzzle.ScoreRecord;

/**
 * Database of the games of package pictures, one row per package, picture index and grid size.
 * The name given is the absolute path of the database file.
 */
public class ScoreDbHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;

	/**
	 * readScore reads by position; keep this order in step with its indices 0 to 13.
	 */
	private static final String[] COLUMNS = { "id", "code", "pic_index", "grid_rows", "grid_cols",
			"time", "steps", "best_time", "best_steps", "eye_times", "move_times", "date", "finished",
			"pieces" };

	public ScoreDbHelper(Context context, String path) {
		super(context, path, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE scores (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT,"
				+ " pic_index INTEGER, grid_rows INTEGER, grid_cols INTEGER, time INTEGER,"
				+ " steps INTEGER, best_time INTEGER, best_steps INTEGER, eye_times INTEGER,"
				+ " move_times INTEGER, date INTEGER, finished INTEGER, pieces TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static ScoreRecord readScore(Cursor cursor) {
		ScoreRecord rec = new ScoreRecord();
		rec.id = cursor.getInt(0);
		rec.packageCode = cursor.getString(1);
		rec.picIndex = cursor.getInt(2);
		rec.rows = cursor.getInt(3);
		rec.cols = cursor.getInt(4);
		rec.time = cursor.getLong(5);
		rec.steps = cursor.getInt(6);
		rec.bestTime = cursor.getLong(7);
		rec.bestSteps = cursor.getInt(8);
		rec.eyeTimes = cursor.getInt(9);
		rec.moveTimes = cursor.getInt(10);
		rec.date = new Date(cursor.getLong(11));
		rec.finished = cursor.getInt(12) == 1;
		rec.pieces = cursor.getString(13);
		return rec;
	}

	/**
	 * id is left out: on insert AUTOINCREMENT assigns it, and on update it stays. rec.date must be
	 * set, or getTime throws.
	 */
	private static ContentValues toValues(ScoreRecord rec) {
		ContentValues values = new ContentValues();
		values.put("code", rec.packageCode);
		values.put("pic_index", rec.picIndex);
		values.put("grid_rows", rec.rows);
		values.put("grid_cols", rec.cols);
		values.put("time", rec.time);
		values.put("steps", rec.steps);
		values.put("best_time", rec.bestTime);
		values.put("best_steps", rec.bestSteps);
		values.put("eye_times", rec.eyeTimes);
		values.put("move_times", rec.moveTimes);
		values.put("date", rec.date.getTime());
		values.put("finished", rec.finished ? 1 : 0);
		values.put("pieces", rec.pieces);
		return values;
	}

	/**
	 * The first record of the selection, or null when there is none.
	 */
	private static ScoreRecord queryFirst(String selection, String[] args, SQLiteDatabase db) {
		ScoreRecord rec = null;
		// There is no ORDER BY: if several rows match, the one returned is whichever SQLite yields
		// first.
		Cursor cursor = db.query("scores", COLUMNS, selection, args, null, null, null);
		if (cursor.moveToFirst()) {
			rec = readScore(cursor);
		}
		cursor.close();
		return rec;
	}

	/**
	 * A record whose level is the highest finished picture index of the package at this grid
	 * size, or null when no picture is finished at that size. A best time is kept once a picture
	 * is finished, also while it is replayed, so it tells a finished picture.
	 */
	public static ScoreRecord queryScore(String code, int rows, int cols, SQLiteDatabase db) {
		ScoreRecord rec = null;
		// MAX always yields one row, NULL when nothing matches, hence the isNull check. The
		// arguments go in as text, and the INTEGER affinity of the columns makes them compare as
		// numbers. With pictures 0 to 2 finished at 4x4 and picture 3 started but never finished,
		// level is 2.
		Cursor cursor = db.query("scores", new String[] { "MAX(pic_index)" },
				"code = ? AND grid_rows = ? AND grid_cols = ? AND (finished = 1 OR best_time > 0)",
				new String[] { code, String.valueOf(rows), String.valueOf(cols) }, null, null, null);
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			rec = new ScoreRecord();
			rec.packageCode = code;
			rec.rows = rows;
			rec.cols = cols;
			rec.level = cursor.getInt(0);
		}
		cursor.close();
		return rec;
	}

	public static ScoreRecord queryScoreRecord(int id, SQLiteDatabase db) {
		return queryFirst("id = ?", new String[] { String.valueOf(id) }, db);
	}

	/**
	 * The finished games of one picture, largest grid first (as AreaComparator orders them).
	 */
	public static List<ScoreRecord> queryScores(String code, int picIndex, SQLiteDatabase db) {
		List<ScoreRecord> scores = new ArrayList<ScoreRecord>();
		// Ties on area go to more rows: a 5x4 game comes before a 4x5, and both come before a 4x4.
		Cursor cursor = db.query("scores", COLUMNS, "code = ? AND pic_index = ? AND finished = 1",
				new String[] { code, String.valueOf(picIndex) }, null, null,
				"grid_rows * grid_cols DESC, grid_rows DESC");
		while (cursor.moveToNext()) {
			scores.add(readScore(cursor));
		}
		cursor.close();
		return scores;
	}

	/**
	 * Nothing in the table makes package, picture and size unique; the first matching row is
	 * returned.
	 */
	public static ScoreRecord findScore(String code, int picIndex, int rows, int cols, SQLiteDatabase db) {
		return queryFirst("code = ? AND pic_index = ? AND grid_rows = ? AND grid_cols = ?",
				new String[] { code, String.valueOf(picIndex), String.valueOf(rows), String.valueOf(cols) }, db);
	}

	/**
	 * Stores a new record; the database gives it its id (findScore reads it back).
	 */
	public static void insertScore(ScoreRecord rec, SQLiteDatabase db) {
		// The new row id is not written back, so rec.id stays 0 after this call.
		db.insert("scores", null, toValues(rec));
	}

	public static void updateScore(ScoreRecord rec, SQLiteDatabase db) {
		// A record with id 0 matches no row, since AUTOINCREMENT ids start at 1, so updating an
		// unstored record changes nothing.
		db.update("scores", toValues(rec), "id = ?", new String[] { String.valueOf(rec.id) });
	}

	public static void deleteScores(String code, SQLiteDatabase db) {
		// Drops every picture and grid size of the package.
		db.delete("scores", "code = ?", new String[] { code });
	}
}
