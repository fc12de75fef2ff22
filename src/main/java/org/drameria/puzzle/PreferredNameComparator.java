package org.drameria.puzzle;

import java.util.Comparator;

public class PreferredNameComparator
    implements Comparator
{

    public PreferredNameComparator(String s)
    {
        preferredName = s;
    }

    /**
     * An entry whose name matches preferredName, ignoring case, sorts first. All others sort by
     * ascending order.
     */
    public int compare(Object obj, Object obj1)
    {
        PuzzleInfo puzzleinfo = (PuzzleInfo)obj;
        PuzzleInfo puzzleinfo1 = (PuzzleInfo)obj1;
        return puzzleinfo.name.equalsIgnoreCase(preferredName) ? -1 : puzzleinfo1.name.equalsIgnoreCase(preferredName) ? 1 : Integer.valueOf(puzzleinfo.order).compareTo(Integer.valueOf(puzzleinfo1.order));
    }

    private static final String TAG;
    private String preferredName;

    static
    {
        String s = PreferredNameComparator.class.getName();
        TAG = s;
    }
}
