/*
 * Orders Integer values from largest to smallest by negating their natural comparison.
 */
package org.drameria.puzzle;

import java.util.Comparator;

public final class ReverseIntegerComparator
    implements Comparator
{

    public ReverseIntegerComparator()
    {
    }

    public final int compare(Object lhs, Object rhs)
    {
        return -1 * ((Integer)lhs).compareTo((Integer)rhs);
    }
}
