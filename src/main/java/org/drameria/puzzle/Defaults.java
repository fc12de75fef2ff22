/*
 * Holds one shared, changeable static value: the number of crop hints left, starting at 2.
 */
package org.drameria.puzzle;

public abstract class Defaults
{

    public Defaults()
    {
    }

    public static int cropHintsLeft = 2;
}
