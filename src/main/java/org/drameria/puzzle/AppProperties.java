/*
 * Holds one static Properties table that other classes read and change directly.
 */
package org.drameria.puzzle;

import java.util.Properties;

public abstract class AppProperties
{
    
    public static Properties properties = new Properties();
     
}
