package org.drameria.puzzle;

import java.util.Comparator;

public final class ReverseIntegerComparator
    implements Comparator
{

    public ReverseIntegerComparator()
    {
    }

    /**
     * Orders Integers largest first. Both arguments must be non-null Integers.
     */
    public final int compare(Object obj, Object obj1)
    {
        return -1 * ((Integer)obj).compareTo((Integer)obj1);
    }
}
