/*
 * Plain mutable holder of one rows-by-columns size with its best steps and time, all set by the
 * constructor.
 */
package org.drameria.puzzle;

/**
 * Best steps and time of one grid size.
 */
public final class PuzzleSize {

	public int rows;
	public int cols;
	public int steps;
	public long time;

	public PuzzleSize(int rows, int cols, int steps, long time) {
		this.rows = rows;
		this.cols = cols;
		this.steps = steps;
		this.time = time;
	}

}
