package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.HashMap;

/**
 * Log settings: where logs are written, the lowest level written, and the usage-statistics settings.
 */
public class LogConfig
{
    /** Level of a new configuration. */
    private static final Level DEFAULT_LEVEL = Level.WARNING;

    private static final String KEY_LOG_DIR = "logDir";
    private static final String KEY_LOG_LEVEL = "logLevel";
    private static final String KEY_STAT_CONFIG = "statisticsConfig";

    private String logDir;
    private Level logLevel = DEFAULT_LEVEL;
    private StatConfig statConfig;

    public LogConfig(String logDir, Level logLevel)
    {
        this.logDir = logDir;
        this.logLevel = logLevel == null ? DEFAULT_LEVEL : logLevel;
    }

    /**
     * Settings of a new site: logs under the default log directory, level WARNING.
     */
    public static LogConfig defaultLogConfig()
    {
        return new LogConfig(PathFinder.getDefaultLogHomeDir(), DEFAULT_LEVEL);
    }

    public String getLogDir()
    {
        return logDir;
    }

    public Level getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(Level logLevel)
    {
        this.logLevel = logLevel;
    }

    public StatConfig getStatConfig()
    {
        return statConfig;
    }

    public void setStatConfig(StatConfig statConfig)
    {
        this.statConfig = statConfig;
    }

    /**
     * The directory that holds the error reports of a machine: logDir/MACHINE/errorreports.
     */
    public String getErrorReportsDirOnMachine(String machineName)
    {
        return new File(new File(logDir, machineName), "errorreports").getPath();
    }

    /**
     * Tells whether a directory can hold logs: an absolute path that is a writable directory,
     * or that does not exist yet and whose nearest existing parent is a writable directory.
     */
    public static boolean isValidLogDir(String dir)
    {
        if (dir == null || dir.trim().isEmpty())
        {
            return false;
        }
        File f = new File(dir);
        if (!f.isAbsolute())
        {
            return false;
        }
        while (f != null && !f.exists())
        {
            f = f.getParentFile();
        }
        return f != null && f.isDirectory() && f.canWrite();
    }

    /**
     * The settings as form fields, for sending to another machine; fromJSONString reads them back.
     */
    public HashMap<String, String> toPropertiesHash()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_LOG_DIR, logDir == null ? "" : logDir);
        map.put(KEY_LOG_LEVEL, logLevel.name());
        if (statConfig != null)
        {
            map.put(KEY_STAT_CONFIG, statConfig.toJSON().toString());
        }
        return map;
    }

    /**
     * Reads settings written as JSON, with the names toPropertiesHash uses.
     */
    public static LogConfig fromJSONString(String json)
    {
        JSONObject obj = new JSONObject(json);
        LogConfig config = new LogConfig(obj.optString(KEY_LOG_DIR, null),
                Level.valueOf(obj.optString(KEY_LOG_LEVEL, DEFAULT_LEVEL.name())));
        Object stat = obj.opt(KEY_STAT_CONFIG);
        if (stat instanceof JSONObject)
        {
            config.setStatConfig(StatConfig.fromJSON((JSONObject) stat));
        }
        else if (stat instanceof String && !((String) stat).isEmpty())
        {
            config.setStatConfig(StatConfig.fromJSON(new JSONObject((String) stat)));
        }
        return config;
    }
}
