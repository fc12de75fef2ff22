package org.drameria.puzzle;

import java.util.Comparator;

public final class AreaComparator
    implements Comparator
{

    public AreaComparator()
    {
    }

    /**
     * Largest area first; equal areas put the wider size first, so 5x4 comes before 4x5.
     */
    public final int compare(Object obj, Object obj1)
    {
        PuzzleSize puzzlesize = (PuzzleSize)obj;
        PuzzleSize puzzlesize1 = (PuzzleSize)obj1;
        int i = Integer.valueOf(puzzlesize.rows * puzzlesize.cols).compareTo(Integer.valueOf(puzzlesize1.rows * puzzlesize1.cols));
        if(i == 0)
            i = Integer.valueOf(puzzlesize.rows).compareTo(Integer.valueOf(puzzlesize1.rows));
        return -i;
    }
}
