package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

import java.util.HashMap;
import java.util.Map;

/**
 * What a log query asks for: records at or above a level, written between two times,
 * that pass a filter (see LogQueryFilter), at most pageLimit of them.
 */
public class LogQueryRequest
{
    private final Level level;
    private final Long startTime;
    private final Long endTime;
    private final String filterString;
    private final Integer pageLimit;

    /**
     * @param level lowest level wanted; null for all
     * @param startTime earliest time in milliseconds since 1970; null for no bound
     * @param endTime latest time in milliseconds since 1970; null for no bound
     * @param filterString filter as JSON text; null for none
     * @param pageLimit most records wanted; null for the default
     */
    public LogQueryRequest(Level level, Long startTime, Long endTime, String filterString, Integer pageLimit)
    {
        this.level = level;
        this.startTime = startTime;
        this.endTime = endTime;
        this.filterString = filterString;
        this.pageLimit = pageLimit;
    }

    public Level getLevel()
    {
        return level;
    }

    public Long getStartTime()
    {
        return startTime;
    }

    public Long getEndTime()
    {
        return endTime;
    }

    public String getFilterString()
    {
        return filterString;
    }

    public Integer getPageLimit()
    {
        return pageLimit;
    }

    /**
     * The request as form fields, for sending to another machine. Fields without a value are left out.
     */
    public Map<String, String> asMap()
    {
        Map<String, String> map = new HashMap<String, String>();
        if (level != null)
        {
            map.put("level", level.name());
        }
        if (startTime != null)
        {
            map.put("startTime", startTime.toString());
        }
        if (endTime != null)
        {
            map.put("endTime", endTime.toString());
        }
        if (filterString != null)
        {
            map.put("filter", filterString);
        }
        if (pageLimit != null)
        {
            map.put("pageSize", pageLimit.toString());
        }
        return map;
    }
}
