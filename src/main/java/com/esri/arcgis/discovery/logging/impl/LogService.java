package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The logging service of a machine. The node agent creates it (LogServiceLoader) and registers it on the JMX
 * platform MBean server, one per installation (etc directory); the admin code finds it with
 * getLogServiceMXBean and changes the log settings through it.
 *
 * The loggers of one log directory share one LogConfig (LoggerFactory), so setting the level and the
 * statistics settings on it reaches all of them.
 */
public class LogService implements LogServiceMXBean
{
    private static final Map<ObjectName, LogService> SERVICES = new ConcurrentHashMap<ObjectName, LogService>();

    private final String etcDir;
    private final long startupTime = System.currentTimeMillis();
    private volatile LogConfig config;

    LogService(String etcDir, LogConfig config)
    {
        this.etcDir = etcDir;
        this.config = config == null ? LogConfig.defaultLogConfig() : config;
    }

    /** The logging service of this installation, or null when none runs. */
    public static LogServiceMXBean getLogServiceMXBean()
    {
        return getLogServiceMXBean(null);
    }

    /**
     * The logging service of the installation with that etc directory (null: this installation's), or null
     * when none is registered on the platform MBean server.
     */
    public static LogServiceMXBean getLogServiceMXBean(String etcDir)
    {
        ObjectName name = objectName(etcDir);
        LogService service = SERVICES.get(name);
        if (service == null || !ManagementFactory.getPlatformMBeanServer().isRegistered(name))
        {
            return null;
        }
        return service;
    }

    @Override
    public void configure(LogConfig newConfig)
    {
        if (newConfig == null)
        {
            return;
        }
        apply(PathFinder.getDefaultLogHomeDir(), newConfig);
        if (newConfig.getLogDir() != null)
        {
            apply(newConfig.getLogDir(), newConfig);
        }
        config = newConfig;
    }

    @Override
    public LogConfig getConfiguration()
    {
        return config;
    }

    @Override
    public void resetCurrentLog()
    {
        new File(new File(new File(config.getLogDir() == null ? PathFinder.getDefaultLogHomeDir() : config.getLogDir()),
            AGSIPUtil.getFQLocalHost()), "server").mkdirs();
    }

    @Override
    public long getStartupTime()
    {
        return startupTime;
    }

    /** Sets the level and statistics settings on the LogConfig the loggers of that log directory share. */
    private void apply(String logDir, LogConfig newConfig)
    {
        LogConfig shared = LoggerFactory.getAdminLogger(logDir, etcDir, PathFinder.getDefaultStatsDir()).getConfig();
        if (shared != newConfig)
        {
            shared.setLogLevel(newConfig.getLogLevel());
            shared.setStatConfig(newConfig.getStatConfig());
        }
    }

    static void register(LogService service) throws Exception
    {
        ObjectName name = objectName(service.etcDir);
        // as a standard MBean: LogConfig has no open-type (MXBean) form, so the MBean server hands it on as it is
        ManagementFactory.getPlatformMBeanServer().registerMBean(
            new StandardMBean(service, LogServiceMXBean.class, false), name);
        SERVICES.put(name, service);
    }

    static void unregister(String etcDir) throws Exception
    {
        ObjectName name = objectName(etcDir);
        SERVICES.remove(name);
        if (ManagementFactory.getPlatformMBeanServer().isRegistered(name))
        {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        }
    }

    /** The JMX name of the logging service of an installation: the package name, type and etc directory. */
    static ObjectName objectName(String etcDir)
    {
        String dir = etcDir == null ? PathFinder.getEtcDir(false) : new File(etcDir).getAbsolutePath();
        try
        {
            return new ObjectName(LogService.class.getPackage().getName() + ":type=LogService,etc="
                + ObjectName.quote(dir));
        }
        catch (MalformedObjectNameException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
