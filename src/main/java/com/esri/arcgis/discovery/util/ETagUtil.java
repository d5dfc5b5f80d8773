package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;

/**
 * A tag file marks the version of a store kept in a directory: writers write a new tag after each change,
 * readers compare it with the tag they last saw. The tag is a number kept as text.
 */
public class ETagUtil
{
    public static boolean eTagExists(String dir, String fileName)
    {
        return new File(dir, fileName).isFile();
    }

    /** Reads the tag. */
    public static long readETag(String dir, String fileName) throws IOException
    {
        String text = FileUtil.readFileAsString(new File(dir, fileName).getPath()).trim();
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Not a tag in " + new File(dir, fileName) + ": " + text, e);
        }
    }

    /**
     * Writes a new tag (the current time in milliseconds, made larger than the tag before it) and returns it.
     */
    public static synchronized long writeETag(String dir, String fileName) throws IOException
    {
        long tag = System.currentTimeMillis();
        if (eTagExists(dir, fileName))
        {
            try
            {
                long previous = readETag(dir, fileName);
                if (tag <= previous)
                {
                    tag = previous + 1;
                }
            }
            catch (IOException e)
            {
                // an unreadable tag is simply replaced
            }
        }
        FileUtil.writeStringToFile(new File(dir, fileName).getPath(), Long.toString(tag), true);
        return tag;
    }

    /** True when the tag file exists and holds the given tag. */
    public static boolean areETagsEqual(String dir, String fileName, long eTag)
    {
        if (!eTagExists(dir, fileName))
        {
            return false;
        }
        try
        {
            return readETag(dir, fileName) == eTag;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
