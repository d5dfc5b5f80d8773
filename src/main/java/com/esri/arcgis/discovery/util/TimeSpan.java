package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A span of time from a start to an end, both in milliseconds since the epoch.
 */
public class TimeSpan
{
    private final long startTime;
    private final long endTime;

    public TimeSpan(long startTime, long endTime)
    {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long startTime()
    {
        return startTime;
    }

    public long endTime()
    {
        return endTime;
    }

    /** Length of the span in milliseconds. */
    public long size()
    {
        return endTime - startTime;
    }

    /** True when the two spans share some time (a span's end is not part of it). */
    public boolean overlaps(TimeSpan other)
    {
        return startTime < other.endTime && other.startTime < endTime;
    }

    /**
     * Cuts the span into consecutive spans of the given number of minutes, from the start on; the last one
     * ends at the end of this span and may be shorter.
     */
    public TimeSpan[] splitByMinutes(int minutes)
    {
        long step = minutes * 60000L;
        if (step <= 0)
        {
            throw new IllegalArgumentException("Minutes must be more than 0: " + minutes);
        }
        List<TimeSpan> spans = new ArrayList<TimeSpan>();
        for (long from = startTime; from < endTime; from += step)
        {
            spans.add(new TimeSpan(from, Math.min(from + step, endTime)));
        }
        return spans.toArray(new TimeSpan[0]);
    }
}
