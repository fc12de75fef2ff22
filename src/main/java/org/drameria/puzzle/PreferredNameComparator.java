/*
 * Sorts PuzzleInfo items so that one whose name equals preferredName, ignoring case, comes ahead.
 * All other items go by their ascending order field.
 */
package org.drameria.puzzle;

import java.util.Comparator;

public class PreferredNameComparator
    implements Comparator
{

    public PreferredNameComparator(String preferredName)
    {
        this.preferredName = preferredName;
    }

    public int compare(Object lhs, Object rhs)
    {
        PuzzleInfo first = (PuzzleInfo)lhs;
        PuzzleInfo second = (PuzzleInfo)rhs;
        // Checks the first item's name, then the second's, then falls back to order. For example,
        // with preferred "cars": "Cars" first gives -1, "cars" second gives 1, and orders 2 and 5
        // give a negative result.
        return first.name.equalsIgnoreCase(preferredName) ? -1 : second.name.equalsIgnoreCase(preferredName) ? 1 : Integer.valueOf(first.order).compareTo(Integer.valueOf(second.order));
    }

    private static final String TAG = PreferredNameComparator.class.getName();
    private String preferredName;
}
