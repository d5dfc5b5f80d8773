package com.esri.arcgis.discovery.nodeagent.impl;

import java.time.LocalDateTime;

/**
 * Writes the node agent's messages of start and stop to its console, for the time before (and after)
 * the logging service runs: plain messages to standard output, failures with their stack trace to
 * standard error.
 */
public final class StartupLogger
{
    private StartupLogger()
    {
    }

    public static void sysout(String message)
    {
        System.out.println(LocalDateTime.now() + " " + message);
    }

    public static void error(String message, Throwable t)
    {
        System.err.println(LocalDateTime.now() + " " + message);
        if (t != null)
        {
            t.printStackTrace();
        }
    }
}
