/*
 * Sorts PuzzleSize values by area (rows times cols), largest first. On equal area, more rows comes
 * first: 6x4 and 4x6 both have area 24, and 6x4 sorts ahead.
 */
package org.drameria.puzzle;

import java.util.Comparator;

public final class AreaComparator
    implements Comparator
{

    public AreaComparator()
    {
    }

    public final int compare(Object lhs, Object rhs)
    {
        PuzzleSize first = (PuzzleSize)lhs;
        PuzzleSize second = (PuzzleSize)rhs;
        int i = Integer.valueOf(first.rows * first.cols).compareTo(Integer.valueOf(second.rows * second.cols));
        if(i == 0)
            i = Integer.valueOf(first.rows).compareTo(Integer.valueOf(second.rows));
        return -i;
    }
}
