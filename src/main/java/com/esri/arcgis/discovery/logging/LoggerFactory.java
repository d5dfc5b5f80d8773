package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out loggers. All loggers writing under one log directory share one LogConfig,
 * so a change of level reaches every one of them.
 */
public final class LoggerFactory
{
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();
    private static final Map<String, LogConfig> CONFIGS = new ConcurrentHashMap<String, LogConfig>();
    private static volatile String machine;

    private LoggerFactory()
    {
    }

    /** The logger of the administration component. */
    public static Logger getAdminLogger(String logDir, String etcDir, String statsDir)
    {
        return getLogger("Admin", logDir, etcDir, statsDir);
    }

    /** The logger of the server (request processing) component. */
    public static Logger getServerLogger(String logDir, String etcDir, String statsDir)
    {
        return getLogger("Server", logDir, etcDir, statsDir);
    }

    /**
     * The logger of a named source, for example a service. The etc directory is not used.
     */
    public static Logger getLogger(String source, String logDir, String etcDir, String statsDir)
    {
        String key = source + '\n' + logDir + '\n' + statsDir;
        return LOGGERS.computeIfAbsent(key, k -> new Logger(source, localMachine(), statsDir,
            CONFIGS.computeIfAbsent(String.valueOf(logDir), d -> new LogConfig(logDir, null))));
    }

    private static String localMachine()
    {
        if (machine == null)
        {
            machine = AGSIPUtil.getFQLocalHost();
        }
        return machine;
    }
}
