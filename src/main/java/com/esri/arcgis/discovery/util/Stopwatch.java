package com.esri.arcgis.discovery.util;

/**
 * Measures elapsed time in milliseconds.
 */
public class Stopwatch
{
    private long start = -1L;
    private long stop = -1L;

    public void startMillis()
    {
        start = System.currentTimeMillis();
        stop = -1L;
    }

    public void stopMillis()
    {
        stop = System.currentTimeMillis();
    }

    /** Milliseconds from start to stop (to now while running); 0 when never started. */
    public long elapsedTime()
    {
        if (start < 0)
        {
            return 0L;
        }
        return (stop < 0 ? System.currentTimeMillis() : stop) - start;
    }
}
