/*
 * Hands every caller one shared app server per process, created lazily as a RediscoveryAppServer.
 * It also declares what an implementation provides: ports, machine configuration, security,
 * cluster joining, start and stop, service deployment and stats, and request handling. getInstance
 * and initialize are static synchronized methods, so creating and replacing the instance never
 * overlap.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.rediscovery.actors.RediscoveryAppServer;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The app server of this machine: it runs the services deployed to the machine and answers their
 * requests. The site's managers reach it through getInstance(); the implementation is
 * RediscoveryAppServer, the only one there is.
 */
public abstract class AppServer
{
    /**
     * Read and written only inside the two synchronized static methods below.
     */
    private static AppServer instance;

    /**
     * Returns the app server of this machine, creating it on first use.
     */
    public static synchronized AppServer getInstance() throws Exception
    {
        // The first call builds the instance. Later calls return that same object until initialize
        // replaces it.
        if (instance == null)
        {
            instance = new RediscoveryAppServer();
        }
        return instance;
    }

    /**
     * Drops the current app server, stopping it when it runs, and creates a fresh one.
     */
    public static synchronized void initialize() throws Exception
    {
        AppServer old = instance;
        // Cleared before the stop. If isStarted or stop throws, the old server is already dropped,
        // and the next getInstance builds a fresh one.
        instance = null;
        // The old server is stopped only when its isStarted reports true. Null credentials and a
        // wait of 0 are passed exactly as written.
        if (old != null && old.isStarted(null, null))
        {
            old.stop(null, null, 0);
        }
        // Builds the replacement right away instead of waiting for the next lookup.
        getInstance();
    }

    public abstract Set<String> getAllPortNames();

    public abstract Map<String, Integer> assignPorts(Map<String, Integer> ports, int lowerBound, int upperBound) throws Exception;

    public abstract void configure(ServerMachineConfig machine, String username, String password) throws Exception;

    public abstract void setupSecurity(String username, String password) throws Exception;

    public abstract Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines) throws Exception;

    public abstract void joinCluster(Cluster cluster, ServerMachineConfig[] machines, String username, String password) throws Exception;

    public abstract void delete(String username, String password) throws Exception;

    public abstract byte[] createServiceArchive(String folderName, Service service) throws Exception;

    public abstract void start(String username, String password, long waitTime) throws Exception;

    public abstract void stop(String username, String password, long waitTime) throws Exception;

    public abstract boolean isStarted(String username, String password) throws Exception;

    public abstract boolean isStartedOnMachine(String username, String password, ServerMachineConfig machine) throws Exception;

    public abstract void deployService(String folderName, String serviceName, String serviceType, InputStream archiveStream, boolean overwrite) throws Exception;

    public abstract void undeployService(String folderName, String serviceName, String serviceType) throws Exception;

    /**
     * Returns the number of running instances of the service, or -1 when it does not run.
     */
    public abstract int isServiceStarted(String folderName, String serviceName, String serviceType, String username, String password) throws Exception;

    /**
     * Takes the same service identity and credentials as isServiceStarted, plus the machine to
     * ask.
     */
    public abstract int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String username, String password, ServerMachineConfig machine) throws Exception;

    public abstract ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String username, String password) throws Exception;

    public abstract ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String username, String password, ServerMachineConfig machine) throws Exception;

    public abstract void initializeAllServices() throws Exception;

    public abstract void cleanAllServices(String username, String password) throws Exception;

    /**
     * Both handleRequestNoWait and handleRequest pick their target service by folder, name and
     * type. The Request carries its own folder name, URL, credential and environment.
     */
    public abstract Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request request) throws Exception;

    public abstract Response handleRequest(String folderName, String serviceName, String serviceType, Request request) throws Exception;

    /**
     * Takes only the request, with no folder, service name or service type.
     */
    public abstract Response handleCatalogRequest(Request request) throws Exception;
}
