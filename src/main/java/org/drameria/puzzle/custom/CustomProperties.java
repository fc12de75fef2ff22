package org.drameria.puzzle.custom;

import java.util.Properties;

/** 
 * A static holder of the custom puzzle properties
 * 
 */

public abstract class CustomProperties {

	/**
	 * One process-wide instance; Properties methods are synchronized, and the background delete
	 * task edits it.
	 */
	public static Properties properties = new Properties();
}
