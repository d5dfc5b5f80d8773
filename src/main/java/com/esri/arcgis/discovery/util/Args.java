package com.esri.arcgis.discovery.util;

/**
 * Argument checks.
 */
public class Args
{
    /**
     * Throws IllegalArgumentException when the array or any of its elements is null.
     */
    public static void checkForNull(Object... args)
    {
        if (args == null)
        {
            throw new IllegalArgumentException("Argument must not be null");
        }
        for (int i = 0; i < args.length; i++)
        {
            if (args[i] == null)
            {
                throw new IllegalArgumentException("Argument " + (i + 1) + " of " + args.length + " must not be null");
            }
        }
    }
}
