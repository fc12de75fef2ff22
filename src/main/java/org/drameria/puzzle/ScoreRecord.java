/*
 * Plain record that ScoreDbHelper fills and stores column for column, except id, which it never
 * writes. level is set only by queryScore, which leaves the other game fields at their defaults.
 */
package org.drameria.puzzle;

import java.util.Date;

/**
 * One game of a package picture at one grid size, as recorded in the score database.
 */
public final class ScoreRecord {

	/**
	 * Row id; 0 until the record is stored.
	 */
	public int id;
	public String packageCode;
	public int picIndex;
	public int rows;
	public int cols;
	/**
	 * Played time of the last game, in seconds.
	 */
	public long time;
	public int steps;
	/**
	 * Above 0 once the picture is finished at this size; queryScore counts such rows as finished.
	 */
	public long bestTime;
	public int bestSteps;
	public int eyeTimes;
	public int moveTimes;
	public Date date;
	public boolean finished;
	/**
	 * Piece order of an unfinished game, comma separated.
	 */
	public String pieces;
	/**
	 * Highest finished picture index at a grid size (ScoreDbHelper.queryScore only).
	 */
	public int level;

}
