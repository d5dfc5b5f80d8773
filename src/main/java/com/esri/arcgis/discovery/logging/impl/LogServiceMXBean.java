package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

/**
 * Management interface of the logging service of a machine, registered on the JMX platform MBean server.
 */
public interface LogServiceMXBean
{
    /** Applies log settings (level, statistics) to the loggers of the machine. */
    void configure(LogConfig config);

    /** The log settings in force. */
    LogConfig getConfiguration();

    /** Starts the current log anew, after its files were deleted. */
    void resetCurrentLog();

    /** When the logging service started (milliseconds since 1970). */
    long getStartupTime();
}
