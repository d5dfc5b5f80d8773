package com.esri.arcgis.discovery.statistics;

/**
 * The kinds of statistics a machine records: request usage, running instances, and service start/stop events.
 */
public enum StatType
{
    USAGE_STAT,
    INSTANCE_STAT,
    LIFECYCLE_STAT
}
