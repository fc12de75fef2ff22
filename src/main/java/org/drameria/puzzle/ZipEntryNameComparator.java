/*
 * Sorts zip entries by name with String's case-sensitive order. For example, "B.jpg" comes before
 * "a.jpg", and "10.jpg" before "9.jpg".
 */
package org.drameria.puzzle;

import java.util.Comparator;
import java.util.zip.ZipEntry;

public final class ZipEntryNameComparator
    implements Comparator
{

    public ZipEntryNameComparator()
    {
    }

    public final int compare(Object lhs, Object rhs)
    {
        return ((ZipEntry)lhs).getName().compareTo(((ZipEntry)rhs).getName());
    }
}
