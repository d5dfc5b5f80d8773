package com.esri.arcgis.discovery.logging;

/**
 * Log levels, from the most detailed to the most severe. A logger set to a level writes the
 * records of that level and of every level after it. STAT marks usage-statistics records;
 * they are always written, to the statistics directory.
 */
public enum Level
{
    DEBUG,
    VERBOSE,
    FINE,
    INFO,
    WARNING,
    SEVERE,
    STAT;

    /**
     * Tells whether a record of this level is written by a logger set to the given level.
     */
    public boolean isLoggable(Level threshold)
    {
        return threshold == null || compareTo(threshold) >= 0;
    }
}
