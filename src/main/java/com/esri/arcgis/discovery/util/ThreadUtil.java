package com.esri.arcgis.discovery.util;

/**
 * Thread helpers.
 */
public class ThreadUtil
{
    /** The calling thread's stack, one frame a line. */
    public static String getStackTrace()
    {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        // frames[0] is getStackTrace of Thread, frames[1] this method
        for (int i = 2; i < frames.length; i++)
        {
            sb.append("\tat ").append(frames[i]).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
