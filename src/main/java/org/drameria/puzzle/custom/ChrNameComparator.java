/*
 * Orders chr file names by their first, then second, underscore-separated part after removing
 * ".chr" and "custom_"; e.g. custom_a_2.chr against a_10.chr compares "a", then "2" with "10" as
 * strings, so "10" sorts first. Both arguments must be Strings.
 */
package org.drameria.puzzle.custom;

import java.util.Comparator;

/**
 * Comparator to sort chr file names by their name parts
 * 
 */

public final class ChrNameComparator implements Comparator {

	@Override
	public final int compare(Object lhs, Object rhs) {

		String fileName1 = (String)lhs;
		String fileName2 = (String)rhs;
		
		
		
		fileName1 = fileName1.replace(".chr", "");
		fileName1 = fileName1.replace("custom_", "");

		fileName2 = fileName2.replace(".chr", "");
		fileName2 = fileName2.replace("custom_", "");

		
		String[] parts1 = fileName1.split("_");
		String[] parts2 = fileName2.split("_");

		int result = 0;
		result = parts1[0].compareTo(parts2[0]);
		if(result==0){
			
			if(parts1.length>=2 && parts2.length>=2){
				result = parts1[1].compareTo(parts2[1]);
			}
			else if(parts1.length>=2){
				return 1;
			}
			else if(parts2.length>=2){
				return -1;
			}
		}
		
		
		return result;
	}

}
