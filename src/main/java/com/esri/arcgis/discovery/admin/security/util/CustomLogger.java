package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The admin log, with a level of its own for an identity store: records below the store's level
 * are dropped before they reach the admin log (which applies its own level as well). Without a
 * level, or with a name that is no level, every record is handed on.
 */
public class CustomLogger
{
    private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private final Level threshold;

    public CustomLogger()
    {
        this.threshold = null;
    }

    /**
     * @param level name of a log level (e.g. "debug", "info"), in any case
     */
    public CustomLogger(String level)
    {
        Level parsed = null;
        if (level != null)
        {
            for (Level candidate : Level.values())
            {
                if (candidate.name().equalsIgnoreCase(level.trim()))
                {
                    parsed = candidate;
                    break;
                }
            }
        }
        this.threshold = parsed;
    }

    public void log(Level level, LogCode code)
    {
        if (level.isLoggable(threshold))
        {
            logger.log(level, code);
        }
    }

    public void log(Level level, LogCode code, String message)
    {
        if (level.isLoggable(threshold))
        {
            if (message == null)
            {
                logger.log(level, code);
            }
            else
            {
                logger.log(level, code, message);
            }
        }
    }

    public void debug(String message)
    {
        if (Level.DEBUG.isLoggable(threshold))
        {
            logger.debug(message);
        }
    }

    public void debug(Exception e)
    {
        if (Level.DEBUG.isLoggable(threshold))
        {
            logger.debug(e);
        }
    }
}
