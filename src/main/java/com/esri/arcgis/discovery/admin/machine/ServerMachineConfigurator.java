package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the configuration of this machine in a file of the etc directory and hands it to the app server.
 */
public class ServerMachineConfigurator
{
    private static final String CONFIG_FILE = "serverMachineConfig.json";

    private ServerMachineConfigurator()
    {
    }

    private static File configFile()
    {
        return new File(PathFinder.getEtcDir(false), CONFIG_FILE);
    }

    /**
     * The configuration of this machine as last written; a new one for this machine when none has been written.
     */
    public static synchronized ServerMachineConfig getServerMachineConfig() throws AdminException
    {
        File file = configFile();
        if (!file.isFile())
            return new ServerMachineConfig(AGSIPUtil.getFQLocalHost());
        try
        {
            return ServerMachineConfig.fromJSONString(FileUtil.readFileAsString(file.getPath()));
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    public static synchronized void writeMachineConfig(ServerMachineConfig config) throws AdminException
    {
        try
        {
            FileUtil.writeStringToFile(configFile().getPath(), ServerMachineConfig.toJSON(config).toString(), true);
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    public static synchronized void deleteMachineConfig()
    {
        File file = configFile();
        if (file.exists())
            file.delete();
    }

    /**
     * Moves every port of the configuration that is in use elsewhere (portsInUse) to the next free
     * port, then writes the configuration as this machine's.
     */
    public static void configure(ServerMachineConfig config, Set<Integer> portsInUse) throws AdminException
    {
        Set<Integer> taken = new HashSet<Integer>(portsInUse);
        Map<String, Integer> ports = config.getAllPorts();
        for (Map.Entry<String, Integer> port : ports.entrySet())
        {
            int value = port.getValue();
            while (taken.contains(value) && value < 65535)
                value++;
            port.setValue(value);
            taken.add(value);
        }
        writeMachineConfig(config);
    }

    /**
     * Configures the app server of this machine with the given configuration and credentials.
     */
    public static void initializeAppServer(ServerMachineConfig config, String key, String password) throws Exception
    {
        AppServer.getInstance().configure(config, key, password);
    }
}
