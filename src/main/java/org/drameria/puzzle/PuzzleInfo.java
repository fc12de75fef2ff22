/*
 * Plain record copied field for field to and from a puzzles row by DatabaseHelper2. code is that
 * table's primary key, and afterPuzzleInstall turns an installStatus of "downloading" into
 * "pausing".
 */
package org.drameria.puzzle;

/**
 * One puzzle package as recorded in the packages database.
 */
public final class PuzzleInfo {

	public String code;
	public String name;
	/**
	 * Position in the package lists (see PreferredNameComparator).
	 */
	public int order;
	public int version;
	/**
	 * Version of the package file on the device.
	 */
	public int fileVersion;
	public long fileSize;
	public String iconUrl;
	public String packageUrl;
	/**
	 * "downloaded" once the icon file is fetched, "oldversion" while it is still to fetch.
	 */
	public String iconStatus;
	/**
	 * "installed", "oldversion", "notinstall", "scheduled", "downloading" or "pausing".
	 */
	public String installStatus;

}
