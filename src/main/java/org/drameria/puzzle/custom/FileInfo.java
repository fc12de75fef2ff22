package org.drameria.puzzle.custom;

import java.util.Date;

/**
 * Data carrier for a file's path, name and date
 * 
 */

public final class FileInfo {
	
	/**
	 * Public mutable fields with no checks; any of them may be null.
	 */
	public String path;
	public String name;
	public Date date;
	
}
