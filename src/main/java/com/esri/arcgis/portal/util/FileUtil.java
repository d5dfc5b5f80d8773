package com.esri.arcgis.portal.util;

import java.io.File;

/**
 * File helpers of the portal side.
 */
public class FileUtil
{
    /** Deletes the given files; missing ones are skipped. Returns true when all are gone. */
    public static boolean deleteFiles(String[] paths)
    {
        boolean all = true;
        for (String path : paths)
        {
            File file = new File(path);
            if (file.exists() && !file.delete())
            {
                all = false;
            }
        }
        return all;
    }
}
