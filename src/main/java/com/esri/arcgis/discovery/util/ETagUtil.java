package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;

/**
 * A tag file marks the version of a store kept in a directory: writers write a new tag after each change,
 * readers compare it with the tag they last saw. The tag is a number kept as text.
 * <p/>
 * The tag named (dir, name) is kept in the file name + {@link #SUFFIX} inside dir, a file of its own:
 * it never is the directory itself nor a file of the store, whatever the name (an empty name too).
 */
public class ETagUtil
{
    /** Ending of every tag file. */
    private static final String SUFFIX = ".etag";

    /** The file that keeps the tag (dir, name). */
    private static File getETagFile(String dir, String fileName)
    {
        return new File(dir, (fileName == null ? "" : fileName) + SUFFIX);
    }

    public static boolean eTagExists(String dir, String fileName)
    {
        return getETagFile(dir, fileName).isFile();
    }

    /** Reads the tag. */
    public static long readETag(String dir, String fileName) throws IOException
    {
        File file = getETagFile(dir, fileName);
        String text = FileUtil.readFileAsString(file.getPath()).trim();
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Not a tag in " + file + ": " + text, e);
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
        FileUtil.writeStringToFile(getETagFile(dir, fileName).getPath(), Long.toString(tag), true);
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
