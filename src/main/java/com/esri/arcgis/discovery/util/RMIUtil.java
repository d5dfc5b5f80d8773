package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The RMI service of a machine and its settings file.
 *
 * The settings are kept in the properties file "rmi.properties" of the etc directory given, as key = port.
 * Java 17 has no activation daemon, so the service started here is an RMI registry (java.rmi.registry) on
 * the port, inside this JVM. "Running" means that something answers as an RMI registry on that port.
 */
public class RMIUtil
{
    /** Name of the settings file in the etc directory. */
    private static final String RMI_PROPERTIES_FILE = "rmi.properties";

    private static final int CONNECT_TIMEOUT_MILLIS = 2000;
    private static final Map<Integer, Registry> REGISTRIES = new HashMap<Integer, Registry>();

    /** The settings of the etc directory; empty when the file does not exist. */
    public static Properties readRMIProperties(String etcDir) throws IOException
    {
        return FileUtil.readProperties(new File(etcDir, RMI_PROPERTIES_FILE));
    }

    /** Sets key = port in the settings of the etc directory, keeping the other settings. */
    public static void writePortToRMIProperties(String key, int port, String etcDir) throws IOException
    {
        Properties properties = readRMIProperties(etcDir);
        properties.setProperty(key, Integer.toString(port));
        FileUtil.writeProperties(new File(etcDir, RMI_PROPERTIES_FILE), properties);
    }

    /** True when an RMI registry answers on the port of this machine. */
    public static boolean isRMIDRunning(int port)
    {
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress("localhost", port), CONNECT_TIMEOUT_MILLIS);
        }
        catch (IOException e)
        {
            return false;
        }
        try
        {
            LocateRegistry.getRegistry("localhost", port).list();
            return true;
        }
        catch (RemoteException e)
        {
            return false;
        }
    }

    /**
     * Starts an RMI registry on the port in this JVM. The policy file, home directory, class path and policy
     * checker of an activation daemon have no part in a registry; they are accepted and not used.
     */
    public static void startRMID(int port, String policyFile, String homeDir, String classPath, String policyCheckerClass) throws RemoteException
    {
        synchronized (REGISTRIES)
        {
            if (REGISTRIES.containsKey(port))
            {
                return;
            }
            REGISTRIES.put(port, LocateRegistry.createRegistry(port));
        }
    }

    /**
     * Stops the RMI registry that this JVM runs on the port; a registry of another process is left alone.
     * The policy file, home directory and class path are accepted and not used.
     */
    public static void stopRMID(int port, String policyFile, String homeDir, String classPath)
    {
        Registry registry;
        synchronized (REGISTRIES)
        {
            registry = REGISTRIES.remove(port);
        }
        if (registry != null)
        {
            try
            {
                UnicastRemoteObject.unexportObject(registry, true);
            }
            catch (NoSuchObjectException e)
            {
                // already gone
            }
        }
    }
}
