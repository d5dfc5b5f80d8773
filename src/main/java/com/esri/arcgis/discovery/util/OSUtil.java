/*
 * Tells whether the JVM runs on Windows, judged by os.name.
 */
package com.esri.arcgis.discovery.util;

/**
 * Operating system checks.
 */
public class OSUtil
{
    public static boolean isWindows()
    {
        // Without os.name the check sees an empty name and answers false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
