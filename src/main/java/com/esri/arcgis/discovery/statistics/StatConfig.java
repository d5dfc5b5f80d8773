package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Where machines keep their statistics and how often they take a sample.
 */
public class StatConfig
{
    private static final String STATISTICS_DIR = "statisticsDir";
    private static final String SAMPLING_INTERVAL = "samplingInterval";

    /** Minutes between samples when nothing else is set. */
    private static final int DEFAULT_SAMPLING_INTERVAL = 1;

    private String statisticsDir;
    private int samplingInterval = DEFAULT_SAMPLING_INTERVAL;

    private StatConfig(String statisticsDir, int samplingInterval)
    {
        this.statisticsDir = statisticsDir;
        this.samplingInterval = samplingInterval;
    }

    /**
     * The settings that apply when none are stored: the given folder and the default sampling interval.
     */
    public static StatConfig defaultStatConfig(String statisticsDir)
    {
        return new StatConfig(statisticsDir, DEFAULT_SAMPLING_INTERVAL);
    }

    public String getStatisticsDir()
    {
        return statisticsDir;
    }

    public void setStatisticsDir(String statisticsDir)
    {
        this.statisticsDir = statisticsDir;
    }

    /**
     * Minutes between two samples.
     */
    public int getSamplingInterval()
    {
        return samplingInterval;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.putOpt(STATISTICS_DIR, statisticsDir);
        json.put(SAMPLING_INTERVAL, samplingInterval);
        return json;
    }

    public static StatConfig fromJSON(JSONObject json)
    {
        int interval = json.optInt(SAMPLING_INTERVAL, DEFAULT_SAMPLING_INTERVAL);
        return new StatConfig(json.optString(STATISTICS_DIR, null), interval > 0 ? interval : DEFAULT_SAMPLING_INTERVAL);
    }
}
