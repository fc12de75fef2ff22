/*
 * Accepts names ending in ".chr", case-sensitive; the directory argument is ignored.
 */
package org.drameria.puzzle.custom;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter accepting chr files
 * 
 */

public final class ChrFileFilter implements FilenameFilter {

	@Override
	public final boolean accept(File dir, String filename) {
		return filename.endsWith(".chr");
	}

}
