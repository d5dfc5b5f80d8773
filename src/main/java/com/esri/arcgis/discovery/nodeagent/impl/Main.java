package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The node agent program of a machine.
 *
 *   java -cp ... com.esri.arcgis.discovery.nodeagent.impl.Main [start | install | upgrade | uninstall]
 *
 * start (the default) starts the node agent and runs it until the JVM is asked to end (for example with
 * Ctrl-C or SIGTERM), then stops it. install and upgrade first run the install or upgrade step of the
 * plug-ins, then start. uninstall runs the uninstall step and ends.
 *
 * The install root is the one of PathFinder (system property discovery.home). The node agent's settings
 * are read from the file nodeagent.properties of the etc directory when there is one.
 */
public final class Main
{
    /** Name of the node agent's settings file in the etc directory. */
    public static final String PROPERTIES_FILE = "nodeagent.properties";

    private Main()
    {
    }

    /** The etc directory of the installation; the same one that PathFinder gives. */
    public static String getEtcDir()
    {
        return PathFinder.getEtcDir(false);
    }

    public static void main(String[] args) throws Exception
    {
        String command = args.length > 0 ? args[0] : "start";
        if (!command.equals("start") && !command.equals("install") && !command.equals("upgrade")
            && !command.equals("uninstall"))
        {
            System.err.println("Usage: Main [start | install | upgrade | uninstall]");
            System.exit(2);
        }
        StartupLogger.sysout("Node agent, install root " + PathFinder.getArcGISHomeDir());
        Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), getEtcDir(),
            PathFinder.getDefaultStatsDir());
        NodeAgent agent = new NodeAgent(logger, readProperties());
        if (command.equals("uninstall"))
        {
            agent.uninstall();
            return;
        }
        try
        {
            if (command.equals("install"))
            {
                agent.install();
            }
            else if (command.equals("upgrade"))
            {
                agent.upgrade();
            }
            agent.start();
        }
        catch (Exception e)
        {
            StartupLogger.error("The node agent could not start", e);
            agent.stop();
            System.exit(1);
        }
        agent.awaitStop();
    }

    private static Map<String, String> readProperties() throws IOException
    {
        Map<String, String> map = new HashMap<String, String>();
        Properties properties = FileUtil.readProperties(new File(getEtcDir(), PROPERTIES_FILE));
        for (String name : properties.stringPropertyNames())
        {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }
}
