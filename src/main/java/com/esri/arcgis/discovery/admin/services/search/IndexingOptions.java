package com.esri.arcgis.discovery.admin.services.search;

/**
 * Settings of a search service's indexing runs. Start times are 24-hour "HH:mm".
 */
public class IndexingOptions
{
    private static final String DEFAULT_START_TIME = "00:00";

    private IndexingOptions()
    {
    }

    public static String getDefaultStartTime()
    {
        return DEFAULT_START_TIME;
    }

    /**
     * @return true if the value is a 24-hour time of day "H:mm" or "HH:mm"
     */
    public static boolean validateStartTime(String startTime)
    {
        return startTime != null && startTime.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]");
    }
}
