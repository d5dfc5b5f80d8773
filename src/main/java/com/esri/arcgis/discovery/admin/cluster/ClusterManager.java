/*
 * Manages clusters of server machines held in a ConfigStore: creating, starting, stopping,
 * restarting and deleting them, moving machines in and out, and picking each cluster's TCP port or
 * UDP multicast address and port so it does not clash with ports already in use. A single shared
 * instance comes from getInstance, and initialize must run first because the cluster operations
 * read the store it saves. Changes take a store lock (per cluster, per cluster-machine pair, site
 * workflow or this host's machine lock), update stored state, start or stop machines through the
 * server machine manager, reset SOAP and REST caches, and release the lock in finally.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.AutoDeployer;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.WritesAsyncMessages;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.webhooks.WebhookEventType;
import com.esri.arcgis.discovery.admin.webhooks.WebhookEvents;
import com.esri.arcgis.discovery.admin.webhooks.WebhooksUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ClusterManager implements ResourceManager
{
    /**
     * Protocol type that validate uses to build a fresh ClusterProtocol when it is given neither a
     * new nor an old protocol, for example from getDefaultCluster.
     */
    private static final ClusterProtocolType defaultProtocolType = ClusterProtocolType.TCP;

    private String defaultName = decodeString(29564, -18103);
    /**
     * Set by initialize and null before it. A cluster operation called earlier throws a
     * NullPointerException from its try body, which the generic catch wraps, while the null checks
     * in the finally blocks keep lock release from throwing a second one.
     */
    private ConfigStore configStore = null;
    /**
     * Admin logger built from the default log, etc and stats directories; the inner task classes
     * write to it through ClusterManager.this.
     */
    private Logger logger = LoggerFactory.getAdminLogger(
        PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
    /**
     * Minutes to wait for machines to start: every use pairs it with TimeUnit.MINUTES, and
     * restartAllClusters adds it to stopTimeout. It is read once when the singleton is built, so
     * Long.parseLong throwing on a missing or non-numeric property stops the instance from being
     * created.
     */
    private long startTimeout = Long.parseLong(AdminProperties.get(decodeString(29547, 5493)));
    /**
     * Minutes to wait for machines to stop, passed with TimeUnit.MINUTES to stopServerMachines and
     * added to startTimeout for the restart budget.
     */
    private long stopTimeout = Long.parseLong(AdminProperties.get(decodeString(29537, -32118)));
    /**
     * Property value multiplied by 60 * 1000, so a value of 5 becomes 300000; this is the wait
     * handed to every acquireClusterLock, acquireClusterMachineLock and acquireServerMachineLock
     * call in this class.
     */
    private long lockTimeout = Long.parseLong(AdminProperties.get(decodeString(29538, -3686))) * 60 * 1000;
    /**
     * Admin user name handed, together with sitePassword, to AppServer.joinCluster when a cluster
     * protocol is applied on this host.
     */
    private String adminUser = AdminProperties.get(decodeString(29567, 29080));
    /**
     * Copied from the store by initialize and passed to joinCluster; null until initialize runs.
     */
    private String sitePassword = null;

    /**
     * Masked strings, one per slot; decodeString unmasks a slot on first use and keeps the result
     * in decodedStrings at the same index.
     */
    private static final String[] encodedStrings;
    /**
     * Lazily filled cache parallel to encodedStrings; a null entry means that slot has not been
     * decoded yet.
     */
    private static final String[] decodedStrings;

    static
    {
        // Both tables have 19 slots, and decodeString reaches them through (id ^ 0x736D) & 0xFFFF,
        // so every id passed to it must map to an index below 19.
        String[] strings = new String[19];
        int count = unpackStrings("", 16, 32, strings, 0);
        // The second literal starts filling at the count the first call returned, so its strings
        // follow the first literal's strings in the table.
        unpackStrings("", 38, 97, strings, count);
        encodedStrings = strings;
        decodedStrings = new String[19];
    }

    /**
     * Keeps the store and caches the site password from it. The cluster operations below all go
     * through this.configStore, so this has to run before any of them.
     */
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException
    {
        Args.checkForNull(new Object[] { configStore });

        this.configStore = configStore;
        this.sitePassword = configStore.getSitePassword();
    }

    /**
     * Leaves the manager unchanged; the no-argument refresh() further down is the one that
     * re-applies stored clusters.
     */
    public void refresh(ConfigStore configStore) throws AdminException
    {
    }

    /**
     * Deletes the stored clusters one after another through deleteCluster, which removes and stops
     * their machines, drops service references and resets caches. The first failure ends the walk:
     * an AdminException is rethrown unchanged and anything else is wrapped, so clusters after the
     * failing one stay in the store.
     */
    public void cleanup() throws AdminException
    {
        int criticalFlag = Cluster.c();

        try
        {
            Cluster[] clusterArray = this.configStore.getAllClusters();
            for (Cluster cluster: clusterArray)
            {
                deleteCluster(cluster.getClusterInfo().getClusterName());
                if (criticalFlag != 0)
                    break;
            }
        }
        catch (AdminException e)
        {
            this.logger.debug(e.getLocalizedMessage());
            throw e;
        }
        catch (Exception e)
        {
            this.logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    public ConfigStore getConfigStore()
    {
        return this.configStore;
    }

    /**
     * Holder idiom: the JVM initializes this nested class once, on the first getInstance call, so
     * the ClusterManager field initializers (property parsing, logger creation) run lazily and
     * only once.
     */
    private static class SingletonHolder
    {
        private static final ClusterManager INSTANCE = new ClusterManager();
    }

    public static ClusterManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Create a cluster
     * @param cluster
     * @throws AdminException
     */
    public void createCluster(Cluster cluster) throws AdminException
    {
        try
        {
            this.logger.log(Level.INFO, 
                AgsadminLogCode.CREATING_CLUSTER.params(cluster.getClusterInfo().getClusterName()), new String[0]);

            // checkExist is true here, so a name that already exists or a machine already in
            // another cluster is rejected and the protocol goes through validate. Any failure, an
            // AdminException included, is logged as CLUSTER_CREATION_FAILED and rewrapped with
            // that code.
            createClusterInternal(cluster, true);

            this.logger.log(Level.INFO, 
                AgsadminLogCode.CLUSTER_CREATED.params(cluster.getClusterInfo().getClusterName()), new String[0]);
        }
        catch (Exception e)
        {
            LogCode logCode = AgsadminLogCode.CLUSTER_CREATION_FAILED.params(cluster.getClusterInfo().getClusterName());
            this.logger.log(Level.SEVERE, logCode, e);
            throw new AdminException(logCode, e);
        }
    }

    /**
     * Auto deploy services to a cluster. The cluster named by an admin property is used if it exists,
     * otherwise the first cluster in the cluster list.
     * @throws AdminException
     */
    public void autodeployServicesToDefaultCluster() throws AdminException
    {
        // The target name comes from an admin property. If no stored cluster has that name, the
        // first stored cluster with a non-null name is used; with no clusters at all the property
        // value is still passed to the deployer unchanged.
        String clusterName = AdminProperties.get(decodeString(29544, -14296));
        if (getCluster(clusterName) == null)
        {
            Cluster[] clusterArray = getAllClusters();
            if (clusterArray.length > 0 && clusterArray[0].getClusterInfo().getClusterName() != null)
                clusterName = clusterArray[0].getClusterInfo().getClusterName();
        }
        // Deploys whatever the auto-deploy directory holds into the cluster chosen above.
        AutoDeployer autoDeployer = new AutoDeployer(PathFinder.getAutoDeployDir(false));
        autoDeployer.deploy(clusterName);
    }

    /**
     * Start cluster with name "clusterName"
     * @param clusterName
     * @throws AdminException
     */
    public void startCluster(String clusterName) throws AdminException
    {
        Args.checkForNull(new Object[] { clusterName });
        try
        {
            // The cluster lock is held through the whole start, including the synchronous machine
            // start, and released in the finally block.
            this.configStore.acquireClusterLock(clusterName, this.lockTimeout);

            ClusterInfo clusterInfo = getClusterInfo(clusterName);
            // The configured state is written to the store before any machine starts, so the store
            // already reads STARTED when starting a machine then fails and the method throws.
            clusterInfo.setConfiguredState(State.STARTED);

            this.configStore.putClusterInfo(clusterInfo);

            // Members are read from the store, not from the ClusterInfo; a cluster with no
            // machines only has its stored state updated.
            String[] clusterMachineNames = this.configStore.getClusterMachineNames(clusterName);
            if (clusterMachineNames.length > 0)
            {
            	//Start machines synchronously
                SiteManager.getInstance().getServerMachineManager().startServerMachines(clusterMachineNames, false, 
                    this.startTimeout, TimeUnit.MINUTES);
            }

            this.logger.log(Level.INFO, 
                AgsadminLogCode.CLUSTER_START_SUCCEEDED.params(clusterInfo.getClusterName()), new String[0]);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            throw new AdminException(
                AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);    
        }
        finally
        {
            // Before initialize, configStore is null: the try body's NullPointerException becomes
            // a wrapped CLUSTER_START_FAILED and this check keeps the finally block quiet.
            if (this.configStore != null && clusterName != null)
                this.configStore.releaseClusterLock(clusterName);
        }
    }

    /**
     * Restart all clusters
     * @throws AdminException
     */
    public void restartAllClusters() throws AdminException
    {
        int criticalFlag = Cluster.c();

        try
        {
            Cluster[] clusterArray = getAllClusters();
            // With no clusters there is nothing to restart and the executor is never called.
            if(clusterArray.length == 0) 
                return;
            
            // One ClusterRestartTask per cluster; CallableUtil.execute runs the list and returns
            // one Future per task.
            List<Callable<Void>> clusterRestartTaskList = new ArrayList<Callable<Void>>();
            for (Cluster cluster: clusterArray)
            {
                clusterRestartTaskList.add(new ClusterRestartTask(cluster));
                if (criticalFlag != 0)
                    break;
            }
            // Timeout passed to the executor is twice the stop plus start timeouts, in minutes:
            // with stopTimeout 5 and startTimeout 10 it is (5 + 10) * 2 = 30.
            List<Future<Void>> clusterRestartTaskResults = CallableUtil.execute(clusterRestartTaskList, (this.stopTimeout + this.startTimeout) * 2, TimeUnit.MINUTES);
            for (Future<Void> clusterRestartTaskResult: clusterRestartTaskResults)
            {
                try
                {
                    // Results are checked in list order; get rethrows a task's failure, which
                    // becomes CLUSTERS_RESTART_TIMEOUT and is then wrapped once more by the outer
                    // catch, so callers find it as a cause.
                    clusterRestartTaskResult.get();
                }
                catch (Exception e)
                {
                    throw new AdminException(AgsadminLogCode.CLUSTERS_RESTART_TIMEOUT.message(), e);
                }
                if (criticalFlag != 0)
                    break;
            }
        }
        catch (Exception e)
        {
            this.logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Restarts one cluster by calling stopCluster and then startCluster on the enclosing manager.
     * Each call takes and releases the cluster lock on its own, so the lock is not held between
     * stop and start, and a stop failure skips the start.
     */
    private class ClusterRestartTask implements Callable<Void>
    {
        private Cluster cluster = null;

        public ClusterRestartTask(Cluster cluster)
        {
            Args.checkForNull(new Object[] { cluster });
            this.cluster = cluster;
        }

        public Void call() throws Exception
        {
            stopCluster(this.cluster.getClusterInfo().getClusterName());
            startCluster(this.cluster.getClusterInfo().getClusterName());
            return null;
        }
    }

    /**
     * Stop cluster with name "clusterName"
     * @param clusterName
     * @throws AdminException
     */
    public void stopCluster(String clusterName) throws AdminException
    {
        Args.checkForNull(new Object[] { clusterName });        
        try
        {
            this.configStore.acquireClusterLock(clusterName, this.lockTimeout);

            ClusterInfo clusterInfo = getClusterInfo(clusterName);
            // As in startCluster, the new state is stored first and machines are stopped
            // afterwards, so STOPPED is recorded even when stopping a machine fails.
            clusterInfo.setConfiguredState(State.STOPPED);
            this.configStore.putClusterInfo(clusterInfo);

            String[] clusterMachineNames = this.configStore.getClusterMachineNames(clusterName);
            if (clusterMachineNames.length > 0)
                //Stop machines synchronously
                SiteManager.getInstance().getServerMachineManager().stopServerMachines(clusterMachineNames, false, this.stopTimeout, TimeUnit.MINUTES);

            this.logger.log(Level.INFO, 
                AgsadminLogCode.CLUSTER_STOP_SUCCEEDED.params(clusterName), new String[0]);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);    
        }
        finally
        {
            if (this.configStore != null && clusterName != null)
                this.configStore.releaseClusterLock(clusterName);
        }
    }

    /**
     * Start all clusters
     * @throws AdminException
     */
    public void startAllClusters() throws AdminException
    {
        int flag = Cluster.b();

        // Tracks the cluster being handled so failure logs and exceptions name it; it stays null
        // when reading the store fails before the first cluster.
        String clusterName = null;
        try
        {
            // Takes the site workflow lock with SiteManager._maxLockWaitTime instead of
            // per-cluster locks, and holds it across the whole walk until the finally block.
            this.configStore.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);

            ClusterInfo[] clusterInfoArray = this.configStore.getAllClusterInfos();
            for (ClusterInfo clusterInfo: clusterInfoArray)
            {
                clusterName = clusterInfo.getClusterName();
                // Confirms the cluster record exists for this ClusterInfo; a missing record aborts
                // the walk with CLUSTER_DOES_NOT_EXIST and later clusters are not started.
                requireCluster(clusterName);
                // Same order as startCluster: state stored first, then machines started
                // synchronously. Clusters handled before a failure keep their new state and
                // running machines.
                clusterInfo.setConfiguredState(State.STARTED);
                this.configStore.putClusterInfo(clusterInfo);
        
                String[] clusterMachineNames = this.configStore.getClusterMachineNames(clusterInfo.getClusterName());
                if (clusterMachineNames.length > 0) 
                {
                    //Start machines synchronously
                    SiteManager.getInstance().getServerMachineManager().startServerMachines(clusterMachineNames, false, 
                        this.startTimeout, TimeUnit.MINUTES);
                }

                this.logger.log(Level.INFO, 
                    AgsadminLogCode.CLUSTER_START_SUCCEEDED.params(clusterName), new String[0]);
                if (flag == 0)
                    break;
            }
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);    
        }
        finally
        {
            if (this.configStore != null)
                this.configStore.releaseSiteWorkflowLock();
        }
    }

    /**
     * Stop all clusters
     * @throws AdminException
     */
    public void stopAllClusters() throws AdminException
    {
        // Mirror of startAllClusters under the same site workflow lock: stored clusters are marked
        // STOPPED in turn and their machines stopped synchronously within stopTimeout minutes, so
        // a failure leaves earlier clusters stopped and later ones untouched.
        int flag = Cluster.b();
        String clusterName = null;
        try
        {
            this.configStore.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);

            ClusterInfo[] clusterInfoArray = this.configStore.getAllClusterInfos();
            for (ClusterInfo clusterInfo: clusterInfoArray)
            {
                clusterName = clusterInfo.getClusterName();
                requireCluster(clusterName);
                clusterInfo.setConfiguredState(State.STOPPED);
                this.configStore.putClusterInfo(clusterInfo);

                String[] clusterMachineNames = this.configStore.getClusterMachineNames(clusterInfo.getClusterName());
                if (clusterMachineNames.length > 0)
                    //Stop machines synchronously
                    SiteManager.getInstance().getServerMachineManager().stopServerMachines(clusterMachineNames, false, this.stopTimeout, TimeUnit.MINUTES);

                this.logger.log(Level.INFO, 
                    AgsadminLogCode.CLUSTER_STOP_SUCCEEDED.params(clusterName), new String[0]);
                if (flag == 0)
                    break;
            }
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);    
        }
        finally
        {
            if (this.configStore != null)
                this.configStore.releaseSiteWorkflowLock();
        }
    }

    /**
     * Edit protocol of cluster
     * @param clusterName
     * @param clusterProtocol
     * @throws AdminException
     */
    public void editProtocol(String clusterName, ClusterProtocol clusterProtocol) throws AdminException
    {
        Args.checkForNull(new Object[] { clusterName });
        try
        {
            ClusterInfo clusterInfo = getClusterInfo(clusterName);
            // A null protocol, or one equal to the current protocol under protocolsMatch, changes
            // nothing and takes no lock.
            if (clusterProtocol != null)
            {
                if (!protocolsMatch(clusterProtocol, clusterInfo.getProtocol()))
                {
                    // validate rejects ports and addresses used elsewhere while letting the
                    // cluster keep values it already owns, and may fill in unset ones. It runs
                    // before the lock is taken, so a rejection throws before anything is stored.
                    clusterInfo.setProtocol(validate(clusterProtocol, clusterInfo.getProtocol()));

                    this.configStore.acquireClusterLock(clusterName, this.lockTimeout);

                    // The new protocol is stored first, then the cluster is stopped and started;
                    // stopCluster and startCluster each acquire this same cluster lock name and
                    // release it in their own finally blocks.
                    this.configStore.putClusterInfo(clusterInfo);

                    stopCluster(clusterInfo.getClusterName());

                    startCluster(clusterInfo.getClusterName());

                    this.logger.log(Level.INFO, 
                        AgsadminLogCode.CLUSTER_PROT_EDIT_SUCCEEDED.params(clusterName), new String[0]);
                }
            }
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);    
        }
        finally
        {
            if (this.configStore != null && clusterName != null)
                this.configStore.releaseClusterLock(clusterName);
        }            
    }

    /**
     * Protocols match when their types agree and, for TCP, the cluster ports are equal, or for UDP
     * multicast, the addresses are equal under case-sensitive equals and the ports are equal. Any
     * other type gives false. Example: TCP port 4000 against TCP port 4001 gives false; two UDP
     * protocols with one address but ports 4001 and 4002 also give false.
     */
    private boolean protocolsMatch(ClusterProtocol cp1, ClusterProtocol cp2)
    {
        Args.checkForNull(new Object[] { cp1, cp2 });

        if (cp1.getType() != cp2.getType())
            return false;

        switch (cp1.getType())
        {
            case TCP:
                if (cp1.getTCPClusterPort() != cp2.getTCPClusterPort())
                    return false;
                else
                    return true;

            case UDP_MULTICAST:
                if (!cp1.getUDPMcastAddress().equals(cp2.getUDPMcastAddress()) ||
                    cp1.getUDPMcastPort() != cp2.getUDPMcastPort())
                    return false;
                else
                    return true;
        }
        return false;
    }

    /**
     * Delete cluster with name "clusterName"
     * @param clusterName
     * @throws AdminException
     */
    public void deleteCluster(String clusterName) throws AdminException
    {
        Args.checkForNull(new Object[] { clusterName });
        try
        {
            // Under the cluster lock, requireCluster rejects an unknown name; members are then
            // removed (which also stops them) before service references and the cluster record are
            // dropped, and the SOAP and REST caches are reset last.
            this.configStore.acquireClusterLock(clusterName, this.lockTimeout);

            Cluster cluster = requireCluster(clusterName);
            // Passes the stored member list; removeServerMachines returns at once for an empty
            // list and otherwise takes each cluster-machine lock while this cluster lock is held.
            removeServerMachines(cluster.getClusterInfo().getClusterName(), cluster.getMachines());
            SiteManager.getInstance().getServiceManager().removeClusterReferences(clusterName);
            this.configStore.removeCluster(clusterName);
            
            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();
            
            this.logger.log(Level.INFO, 
                AgsadminLogCode.CLUSTER_DELETE_SUCCEEDED.params(clusterName), new String[0]);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);    
        }
        finally
        {
            if (this.configStore != null && clusterName != null)
                this.configStore.releaseClusterLock(clusterName);
        }
    }

    /**
     * Delete cluster with name "clusterName" without stopping its machines
     * @param clusterName
     * @throws AdminException
     */
    public void deleteClusterWithoutStoppingMachines(String clusterName) throws AdminException
    {
        Args.checkForNull(new Object[] { clusterName });
        try
        {
            // Same steps as deleteCluster without removing members one by one and without the SOAP
            // and REST cache reset: the record goes through removeCluster and no stop call is made
            // for its machines.
            this.configStore.acquireClusterLock(clusterName, this.lockTimeout);

            requireCluster(clusterName);
            SiteManager.getInstance().getServiceManager().removeClusterReferences(clusterName);
            this.configStore.removeCluster(clusterName);
            
            this.logger.log(Level.INFO, 
                AgsadminLogCode.CLUSTER_DELETE_SUCCEEDED.params(clusterName), new String[0]);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);    
        }
        finally
        {
            if (this.configStore != null && clusterName != null)
                this.configStore.releaseClusterLock(clusterName);
        }
    }

    /**
     * Get default cluster
     * @return Cluster
     * @throws AdminException
     */
    public Cluster getDefaultCluster() throws AdminException
    {
        int flag = Cluster.b();
        Cluster cluster = null;
        try
        {
            // Builds an unsaved cluster holding the registered machines that belong to no stored
            // cluster. Example: machines A, B and C registered and cluster X holding B gives a
            // result with A and C. Nothing is written to the store.
            cluster = new Cluster(new ClusterInfo(""));
            HashSet<String> registeredServerMachineSet = new HashSet<String>();
            ServerMachine[] serverMachineArray = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
            for (ServerMachine serverMachine: serverMachineArray)
            {
                registeredServerMachineSet.add(serverMachine.getMachineName());
                if (flag == 0)
                {
                    AgsadminLogCode.b(AgsadminLogCode.c());
                    break;
                }
            }
            HashSet<String> machineInUseSet = new HashSet<String>();
            Cluster[] clusterArray = getAllClusters();
            for (Cluster currentCluster: clusterArray)
            {
                machineInUseSet.addAll(Arrays.asList(currentCluster.getMachines()));
                if (flag == 0)
                    break;
            }

            // Membership is decided by a linear scan of machineInUseSet; a machine equal to any
            // entry there is left out.
            for (String serverMachineName: registeredServerMachineSet)
            {
                boolean alreadyInCluster = false;
                for (String inClusterMachine: machineInUseSet)
                {
                    if (serverMachineName.equals(inClusterMachine))
                    {
                        alreadyInCluster = true;
                        break;
                    }
                    if (flag == 0)
                        break;
                }
                if (!alreadyInCluster)
                    cluster.addMachine(serverMachineName);
                if (flag == 0)
                    break;
            }
            // validate(null, null) builds a protocol of the default TCP type; if its port is unset
            // (-1) it gets the highest in-use port plus one, or 4000 when no port is in use.
            ClusterProtocol clusterProtocol = validate(null, null);
            cluster.getClusterInfo().setProtocol(clusterProtocol);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE,
                AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
        }
        return cluster;
    }

    /**
     * Get cluster with name "clusterName"
     * @param clusterName
     * @return Cluster
     * @throws AdminException
     */
    public Cluster getCluster(String clusterName) throws AdminException
    {
        Args.checkForNull(new Object[] { clusterName });
        try
        {
            // The store's answer is passed back as is; autodeployServicesToDefaultCluster treats a
            // null result as an absent cluster.
            return this.configStore.getCluster(clusterName);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), e);    
        }
    }

    /**
     * Get all clusters
     * @return Cluster[]
     * @throws AdminException
     */
    public Cluster[] getAllClusters() throws AdminException
    {
        try
        {
            // Store failures are logged with FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS; an
            // AdminException passes through unwrapped, anything else is wrapped with that code.
            return this.configStore.getAllClusters();
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw new AdminException(
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);    
        }
    }

    /**
     * Get cluster for server machine
     * @param serverMachineName
     * @return Cluster
     * @throws AdminException
     */
    public Cluster getClusterForMachine(String serverMachineName) throws AdminException
    {
        Args.checkForNull(new Object[] { serverMachineName });
        try
        {
            // The add methods and createClusterInternal treat a non-null result as the machine
            // already belonging to some cluster.
            return this.configStore.getClusterForMachine(serverMachineName);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(serverMachineName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(serverMachineName), e);
            throw new AdminException(
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(serverMachineName), e);    
        }
    }

    /**
     * Add server machines to a cluster asynchronously.
     * @param clusterName
     * @param machineNames
     * @return job id
     * @throws AdminException
     */
    public String addServerMachinesAsync(String clusterName, String[] machineNames) throws AdminException
    {
        try
        {
            // Hands the work to the async jobs manager and returns its job id. The target is
            // looked up on this class as a public method taking (String, String[]); if getMethod
            // finds none, NoSuchMethodException lands in the generic catch and is wrapped as
            // MACHINE_ADD_TO_CLUSTER_FAILED.
            return SiteManager.getInstance().getAsyncJobsManager().submitOperation(
                decodeString(29545, -13772), this,
                getClass().getMethod(decodeString(29540, -19281), String.class, new String[0].getClass()),
                    clusterName, machineNames);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), new String[0]);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);    
        }
    }

    /**
     * Add server machines to cluster with name "clusterName", deploying services
     * @param clusterName
     * @param machineNames
     * @param viaCommandLineTool
     * @throws AdminException
     */
    public void addServerMachines(String clusterName, String[] machineNames, boolean viaCommandLineTool)
        throws AdminException
    {
        // Overload that always asks for services to be deployed when the machines start.
        addServerMachines(clusterName, machineNames, true, viaCommandLineTool);
    }

    /**
     * Add server machines to cluster with name "clusterName"
     * @param clusterName
     * @param machineNames
     * @param deploy
     * @throws AdminException
     */
    public void addServerMachinesEx(String clusterName, String[] machineNames, boolean deploy)
        throws AdminException
    {
        // Overload that passes deploy through and reports no command-line origin.
        addServerMachines(clusterName, machineNames, deploy, false);
    }

    /**
     * Add server machines to cluster with name "clusterName"
     * @param clusterName
     * @param machineNames
     * @param deployServices
     * @param viaCommandLineTool
     * @throws AdminException
     */
    @WritesAsyncMessages
    public void addServerMachines(String clusterName, String[] machineNames, boolean deployServices, boolean viaCommandLineTool)
        throws AdminException
    {
        int criticalFlag = Cluster.c();
        // Joins registered machines to an existing cluster and starts them. Names are checked and
        // stored one at a time under per-pair locks; only machines whose admin endpoint answers
        // are stored and started, while unreachable ones are gathered into a single error message.
        // Memberships written by this call are rolled back if an exception escapes, except in the
        // partial-success case below.
        Args.checkForNull(new Object[] { clusterName, machineNames });
        // Names stored as members by this call; the catch blocks remove exactly these again, so
        // only names written here may go into it.
        List<String> addedMachineList = new ArrayList<String>();

        // An empty array returns before any lock is taken or any async progress is written.
        if(machineNames.length == 0)
            return;

        try
        {
            // For async jobs, progress is reported as two steps: the first is counted now and the
            // second once machines are about to start. The bookkeeping is skipped when
            // isJobCancelled(true) reports a cancelled job.
            if (AsyncJobsManager.isJobAsync())
            {
                if (!AsyncJobsManager.isJobCancelled(true))
                {
                    //Two high level steps:
                    //1. add machines to cluster in the configstore
                    //2. start machines
                    AsyncJobsManager.writeAsyncJobTotalStepCount(2);
                    AsyncJobsManager.incrementAsyncJobStepCount();
                }
            }

            for (String machineName: machineNames)
            {
                // Locks for all requested pairs are taken before the cluster is read and held
                // until the finally block releases them.
                this.configStore.acquireClusterMachineLock(clusterName, machineName, this.lockTimeout);
                if (criticalFlag != 0)
                    break;
            }
            Cluster cluster = requireCluster(clusterName);

            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            String unreadableMachineList = "";
            int unreadableMachineCount = 0;
            List<String> machineReachable = new ArrayList<String>();
            for(String machineToBeAdded : machineNames)
            {
                if (AsyncJobsManager.isJobAsync())
                    if (!AsyncJobsManager.isJobCancelled(true))
                        AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.MC_VAL_ASYNC_MSG.params(machineToBeAdded).message());

                // With criticalFlag at 0, a name already in this cluster is skipped without
                // storage, start or webhook.
                if (cluster.hasMachine(machineToBeAdded) && criticalFlag == 0)
                    continue;
                // A machine owned by any other cluster aborts the whole call, and the catch block
                // removes the memberships stored earlier in this loop.
                if (null != getClusterForMachine(machineToBeAdded))
                    throw new AdminException(
                        AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machineToBeAdded).message());
                ServerMachine serverMachine = serverMachineManager.getServerMachine(machineToBeAdded);
                if (serverMachine == null)
                    throw new AdminException(
                        AgsadminLogCode.UNREGISTERED_MACHINE.params(machineToBeAdded).message());
    
                // Reachability decides storage: an unreachable machine is never stored but has its
                // message appended and counted, and the webhook below fires for both outcomes.
                boolean adminReachable = serverMachineManager.isAdminReachable(serverMachine);
                if (adminReachable)
                {
                    this.configStore.putClusterMachine(cluster.getClusterInfo().getClusterName(), serverMachine.getMachineName());
                    addedMachineList.add(serverMachine.getMachineName());
                    machineReachable.add(serverMachine.getMachineName());
                }
                if (!adminReachable || criticalFlag != 0)
                {
                    unreadableMachineList = unreadableMachineList + 
                    AgsadminLogCode.UNREADABLE_MACHINE.params(machineToBeAdded).message();
                    unreadableMachineCount++;
                }
                // Webhook payload carries the machine name and the cluster name under two keys
                // taken from the string table.
                Map<String, Object> payload = new HashMap<String, Object>();
                payload.put(decodeString(29548, 26162), machineToBeAdded);
                payload.put(decodeString(29551, 30483), clusterName);
                WebhooksUtil.notify(WebhookEventType.MACHINES, 
                    WebhookEvents.MACHINE_ADDED_TO_CLUSTER, payload);               
                if (criticalFlag != 0)
                    break;
            }

            // With no reachable machine the concatenated unreachable messages are thrown; when all
            // names were already members, nothing is thrown and nothing is logged.
            if (machineReachable.size() == 0)
            {
                if (unreadableMachineCount > 0)
                    throw new AdminException(unreadableMachineList);
            }
            else 
            {
                // Second progress step is counted just before machines start.
                if (AsyncJobsManager.isJobAsync())
                    if (!AsyncJobsManager.isJobCancelled(true))
                        AsyncJobsManager.incrementAsyncJobStepCount();
    
                // A single machine goes through startServerMachine, which takes no timeout here;
                // several go through startServerMachines bounded by startTimeout minutes.
                if (machineReachable.size() == 1)
                    serverMachineManager.startServerMachine(machineReachable.get(0), deployServices);
                if (machineReachable.size() != 1 || criticalFlag != 0)
                    serverMachineManager.startServerMachines(machineReachable.toArray(new String[0]), deployServices, this.startTimeout, TimeUnit.MINUTES);
    
                // Caches are reset only after the machines have started.
                SoapConfigManager.clearSoapCache();
                RestConfigManager.reinitializeRest();
                if(unreadableMachineCount > 0)
                {
                    // the reachable machines joined and started: only the unreachable ones are reported
                    addedMachineList.clear();
                    throw new AdminException(unreadableMachineList);
                }
                this.logger.log(Level.INFO, 
                    AgsadminLogCode.MACHINES_ADDED_TO_CLUSTER.params(clusterName), new String[0]);
            }
        }
        catch (AdminException e)
        {
            // Rollback of the memberships written by this call; in the partial-success case the
            // list is empty, so nothing is undone.
            removeClusterMachines(clusterName, addedMachineList);
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), new String[0]);
            throw e;
        }
        catch (Exception e)
        {
            removeClusterMachines(clusterName, addedMachineList);
            // A cancelled async job is marked CANCELLING before the exception is wrapped and
            // rethrown.
            if(e instanceof AsyncJobCancelledException)
                AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
        }
        finally
        {
            // Releases the pair lock for the requested names whether the call succeeded or failed.
            if (this.configStore != null && clusterName != null)
                for (String machineName: machineNames)
                {
                    this.configStore.releaseClusterMachineLock(clusterName, machineName);
                    if (criticalFlag != 0)
                        break;
                }
        } 
    }

    /**
     * Add server machines to cluster with name "clusterName" without starting them
     * @param clusterName
     * @param machineNames
     * @param deployServices
     * @param viaCommandLineTool
     * @throws AdminException
     */
    @WritesAsyncMessages
    public void addServerMachinesWithoutStarting(String clusterName, String[] machineNames, boolean deployServices, boolean viaCommandLineTool)
        throws AdminException
    {
        int criticalFlag = Cluster.c();
        // Same checks as addServerMachines without the reachability test, start, cache reset or
        // webhook: new registered machines are stored as members and every one of them goes into
        // the rollback list.
        Args.checkForNull(new Object[] { clusterName, machineNames });
        List<String> addedMachineList = new ArrayList<String>();

        if (machineNames.length == 0)
            return;

        try
        {
            if (AsyncJobsManager.isJobAsync())
            {
                if (!AsyncJobsManager.isJobCancelled(true))
                {
                    AsyncJobsManager.writeAsyncJobTotalStepCount(2);
                    AsyncJobsManager.incrementAsyncJobStepCount();
                }
            }

            for (String machineName: machineNames)
            {
                this.configStore.acquireClusterMachineLock(clusterName, machineName, this.lockTimeout);
                if (criticalFlag != 0)
                    break;
            }
            Cluster cluster = requireCluster(clusterName);

            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            String unreadableMachineList = "";
            int unreadableMachineCount = 0;
            List<String> machineReachable = new ArrayList<String>();
            for(String machineToBeAdded : machineNames)
            {
                if (AsyncJobsManager.isJobAsync())
                    if (!AsyncJobsManager.isJobCancelled(true))
                        AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.MC_VAL_ASYNC_MSG.params(machineToBeAdded).message());

                if (cluster.hasMachine(machineToBeAdded) && criticalFlag == 0)
                    continue;
                if (null != getClusterForMachine(machineToBeAdded))
                    throw new AdminException(
                        AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machineToBeAdded).message());
                ServerMachine serverMachine = serverMachineManager.getServerMachine(machineToBeAdded);
                if (serverMachine == null)
                    throw new AdminException(
                        AgsadminLogCode.UNREGISTERED_MACHINE.params(machineToBeAdded).message());
                // Stored without contacting the machine, so an unreachable machine becomes a
                // member here.
                this.configStore.putClusterMachine(cluster.getClusterInfo().getClusterName(), serverMachine.getMachineName());
                addedMachineList.add(serverMachine.getMachineName());
                if (criticalFlag != 0)
                    break;
            }

            // Second progress step is counted even though no machine is started by this method.
            if (AsyncJobsManager.isJobAsync())
                if (!AsyncJobsManager.isJobCancelled(true))
                    AsyncJobsManager.incrementAsyncJobStepCount();
      
            this.logger.log(Level.INFO, 
                AgsadminLogCode.MACHINES_ADDED_TO_CLUSTER.params(clusterName), new String[0]);
        }
        catch (AdminException e)
        {
            removeClusterMachines(clusterName, addedMachineList);
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), new String[0]);
            throw e;
        }
        catch (Exception e)
        {
            removeClusterMachines(clusterName, addedMachineList);
            if (e instanceof AsyncJobCancelledException)
                AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterName), e);
        }
        finally
        {
            if (this.configStore != null && clusterName != null)
            {
                for (String machineName: machineNames)
                {
                    this.configStore.releaseClusterMachineLock(clusterName, machineName);
                    if (criticalFlag != 0)
                        break;
                }
            }
        } 
    }

    /**
     * Rollback helper: a failure removing one machine is logged at debug level with the machine
     * and cluster names and never reaches the caller.
     */
    private void removeClusterMachines(String clusterName, List<String> machineList)
    {
        int flag = Cluster.b();

        for (String machine: machineList)
        {
            try
            {
                this.configStore.removeClusterMachine(clusterName, machine);
            }
            catch (Exception e)
            {
                this.logger.debug(decodeString(29565, -26295) + machine + decodeString(29549, 3191) + clusterName + decodeString(29550, 28710));
                this.logger.debug(e);
            }
            if (flag == 0)
                break;
        }
    }

    /**
     * Remove server machines from cluster with name "clusterName"
     * @param clusterName
     * @param machineNames
     * @throws AdminException
     */
    public void removeServerMachines(String clusterName, String[] machineNames) throws AdminException
    {
        int flag = Cluster.b();

        // Removes named members from a cluster, sends a webhook per name and then stops the
        // removed machines.
        Args.checkForNull(new Object[] { clusterName, machineNames });
        try
        {
            if(machineNames.length == 0)
                return;
            // The cluster is read before the pair locks are taken; the membership checks below use
            // this snapshot of its member list.
            Cluster cluster = requireCluster(clusterName);

            for (String machineName: machineNames)
            {
                this.configStore.acquireClusterMachineLock(clusterName, machineName, this.lockTimeout);
                if (flag == 0)
                    break;
            }

            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            List<String> machineToBeRemoved = new ArrayList<String>();
            for (String machineName: machineNames)
            {
                boolean found = false;
                // Linear scan of the snapshot; a name that is not a member throws
                // SERVER_MACHINE_NONLOCAL.
                for (String machine: cluster.getMachines())
                {
                    if (machine.equals(machineName))
                        found = true;
                    if (flag == 0)
                        break;
                }
                if (!found)
                    throw new AdminException(
                        AgsadminLogCode.SERVER_MACHINE_NONLOCAL.params(machineName, 
                            clusterName).message());
                // Membership is removed and the webhook sent name by name, while stopping waits
                // for the loop to finish; if a later name is rejected, earlier names are already
                // out of the store and no machine has been stopped.
                this.configStore.removeClusterMachine(cluster.getClusterInfo().getClusterName(), machineName);
                machineToBeRemoved.add(machineName);
                Map<String, Object> payload = new HashMap<String, Object>();
                payload.put(decodeString(29542, 564), machineName);
                payload.put(decodeString(29539, 21518), clusterName);
                WebhooksUtil.notify(WebhookEventType.MACHINES, 
                    WebhookEvents.MACHINE_REMOVED_FROM_CLUSTER, payload);               
                if (flag == 0)
                    break;
            }

            // One machine goes through stopServerMachine; several go through stopServerMachines
            // bounded by stopTimeout minutes.
            if(machineToBeRemoved.size() == 1)
                serverMachineManager.stopServerMachine(machineToBeRemoved.get(0), true);
            if (machineToBeRemoved.size() != 1 || flag == 0)
                serverMachineManager.stopServerMachines(machineToBeRemoved.toArray(new String[0]), true, this.stopTimeout, TimeUnit.MINUTES);

            // Caches are reset after the machines are stopped.
            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
        }
        finally
        {
            if (this.configStore != null && clusterName != null)
                for (String machineName: machineNames)
                {
                    this.configStore.releaseClusterMachineLock(clusterName, machineName);
                    if (flag == 0)
                        break;
                }
        }
    }

    /**
     * Remove server machines from cluster with name "clusterName", without stopping machines
     * @param clusterName
     * @param machineNames
     * @throws AdminException
     */
    public void removeServerMachinesFromWithoutStopping(String clusterName, String[] machineNames) throws AdminException
    {
        int flag = Cluster.b();

        // Store-only variant: the same membership check and per-name removal, but no webhook, no
        // stop and no cache reset.
        Args.checkForNull(new Object[] { clusterName, machineNames });
        try
        {
            if(machineNames.length == 0)
                return;
            Cluster cluster = requireCluster(clusterName);

            for (String machineName: machineNames)
            {
                this.configStore.acquireClusterMachineLock(clusterName, machineName, this.lockTimeout);
                if (flag == 0)
                    break;
            }

            for (String machineName: machineNames)
            {
                boolean found = false;
                for (String machine: cluster.getMachines())
                {
                    if (machine.equals(machineName))
                        found = true;
                    if (flag == 0)
                        break;
                }
                if (!found)
                    throw new AdminException(
                        AgsadminLogCode.SERVER_MACHINE_NONLOCAL.params(machineName, 
                            clusterName).message());
                this.configStore.removeClusterMachine(cluster.getClusterInfo().getClusterName(), machineName);
                if (flag == 0)
                    break;
            }
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
            throw new AdminException(
                AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterName), e);
        }
        finally
        {
            if (this.configStore != null && clusterName != null)
                for (String machineName: machineNames)
                {
                    this.configStore.releaseClusterMachineLock(clusterName, machineName);
                    if (flag == 0)
                        break;
                }
        }
    }

    /** 
     * Get Cluster lookup info for all clusters 
     * @return Map<String, Properties>
     * @throws AdminException
     */
    public Map<String, Properties> getClusterLookupInfos() throws AdminException
    {
        int flag = Cluster.b();
        try
        {
            // Maps cluster names to the EJB lookup properties AppServer builds from a cluster and
            // its members' machine configs. A cluster without machines passes an empty config
            // list, and the HashMap gives no particular order.
            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            AppServer appServer = AppServer.getInstance();
            Map<String, Properties> lookupInfoMap = new HashMap<String, Properties>();
            Cluster[] clusterArray = this.configStore.getAllClusters();
            for (Cluster cluster: clusterArray)
            {
                String[] machines = cluster.getMachines();
                List<ServerMachineConfig> machineConfigList = new ArrayList<ServerMachineConfig>();
                for (String machine: machines)
                {
                    machineConfigList.add(serverMachineManager.getServerMachineConfig(machine));
                    if (flag == 0)
                        break;
                }
                Properties initialContext = appServer.getEJBLookupProperties(cluster, machineConfigList);
                lookupInfoMap.put(cluster.getClusterInfo().getClusterName(), initialContext);
                if (flag == 0)
                    break;
            }
            return lookupInfoMap;
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);
            throw e;
        }
        catch (Exception e)
        {
            this.logger.log(Level.SEVERE, 
                AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);    
        }
    }

    /**
     * Locally apply cluster protocol
     * @param cluster
     * @throws AdminException
     */
    public void applyClusterProtocolLocal(Cluster cluster) throws AdminException
    {
        // Joins this host's application server to the given cluster, using the members' stored
        // machine configs and the admin credentials.
        Args.checkForNull(new Object[] { cluster });
        int flag = Cluster.b();
        Args.checkForNull(new Object[] { cluster.getClusterInfo().getProtocol() });
        boolean locked = false;
        String fqLocalHost = null;
        try
        {
            fqLocalHost = AGSIPUtil.getFQLocalHost();

            String[] clusterMachines = cluster.getMachines();

            List<ServerMachineConfig> machinesReachable = new ArrayList<ServerMachineConfig>();
            for (int i = 0; i < clusterMachines.length; i++)
            {
                ServerMachineConfig serverMachineConfig = this.configStore.getServerMachineConfig(clusterMachines[i]);
                // A member with no stored machine config is removed from whichever cluster holds
                // it in the store.
                if (serverMachineConfig == null)
                    removeServerMachineReference(clusterMachines[i]);
                if (serverMachineConfig != null || flag == 0)
                    machinesReachable.add(serverMachineConfig);
                if (flag == 0)
                    break;
            }

            // In a read-only, copy-local site the server-machine lock is skipped; locked records
            // whether it was taken so the finally block releases only a lock this call holds.
            if (!SiteManager.getInstance().isSiteReadOnlyAndCopyLocal())
            {
                this.configStore.acquireServerMachineLock(fqLocalHost, this.lockTimeout);
                locked = true;
            }

            // Receives the configs gathered above, together with adminUser and sitePassword.
            AppServer.getInstance().joinCluster(cluster, machinesReachable.toArray(new ServerMachineConfig[0]), this.adminUser, this.sitePassword);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE,
                AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterInfo().getClusterName()), e);
            throw e;
        }
        catch (Exception e)
        {
            LogCode logCode = AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterInfo().getClusterName());
            this.logger.log(Level.SEVERE, logCode, e);
            throw new AdminException(logCode, e);
        }
        finally
        {
            if (locked)
            {
                if (this.configStore != null && fqLocalHost != null)
                    this.configStore.releaseServerMachineLock(fqLocalHost);
            }
        }
        if (!AgsadminLogCode.b())
            Cluster.b(flag + 1);
    }

    /**
     * Remove reference of a server machine from clusters
     * @param machineName
     * @throws AdminException
     */
    public void removeServerMachineReference(String machineName) throws AdminException
    {
        Args.checkForNull(new Object[] { machineName });
        try
        {
            Cluster foundCluster = getClusterForMachine(machineName);
            // A machine in no cluster needs no change, so nothing is removed and nothing is
            // logged.
            if (foundCluster == null)
                return;
            this.configStore.removeClusterMachine(foundCluster.getClusterInfo().getClusterName(), machineName);
            this.logger.log(Level.INFO, 
                AgsadminLogCode.MACHINE_REMOVED_FROM_CLUSTER.params(machineName), new String[0]);
        }
        catch (AdminException e)
        {
            this.logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(machineName), e);
            throw e;
        }
        catch (Exception e)
        {
            LogCode logCode = AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(machineName);
            this.logger.log(Level.SEVERE, logCode, e);
            throw new AdminException(logCode, e);    
        }
    }

    /**
     * Refresh cluster
     * @throws AdminException
     */
    public void refresh() throws AdminException
    {
        int criticalFlag = Cluster.c();

        try
        {
            // Re-applies stored clusters through createClusterInternal without the existence
            // checks: the stored protocol is kept, info and memberships are written back and the
            // cluster is started. The first failure stops the walk.
            Cluster[] clusterArray = this.configStore.getAllClusters();
            for (Cluster cluster: clusterArray)
            {
                createClusterInternal(cluster, false);
                if (criticalFlag != 0)
                    break;
            }
        }
        catch (AdminException e)
        {
            this.logger.debug(e.getLocalizedMessage());
            throw e;
        }
        catch (Exception e)
        {
            this.logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * checkExist separates creation (reject a known name or a machine in another cluster, validate
     * the protocol) from re-application by refresh (skip both and keep the stored protocol).
     */
    private void createClusterInternal(Cluster cluster, boolean checkExist) throws Exception
    {
        int flag = Cluster.b();

        Args.checkForNull(new Object[] { cluster });
        try
        {
            // Existence is checked before the cluster lock is taken; the message is logged here,
            // and the plain Exception becomes an AdminException in the catch below.
            if ((checkExist) && (this.configStore.existsCluster(cluster.getClusterInfo().getClusterName())))
            {
                String message = AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(cluster.getClusterInfo()
                    .getClusterName()).message();

                this.logger.log(Level.SEVERE, 
                    AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(cluster.getClusterInfo().getClusterName()), new String[0]);

                throw new Exception(message);
            }
            this.configStore.acquireClusterLock(cluster.getClusterInfo().getClusterName(), this.lockTimeout);

            String[] clusterMachineNames = cluster.getMachines();
            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            for (String machine: clusterMachineNames)
            {
                // Machines must be registered even on refresh; an unregistered one aborts before
                // anything is written.
                if (serverMachineManager.getServerMachine(machine) == null)
                {
                    String message = AgsadminLogCode.UNREGISTERED_MACHINE_ADDED.params(machine).message();
                    this.logger.debug(message);
                    throw new Exception(message);
                }
                if ((checkExist) && (null != getClusterForMachine(machine)))
                {
                    String message = AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machine).message();
                    this.logger.debug(message);
                    throw new Exception(message);
                }
                if (flag == 0)
                    break;
            }
            ClusterProtocol clusterProtocol = null;
            if (checkExist)
                clusterProtocol = validate(cluster.getClusterInfo().getProtocol(), null);
            else
                clusterProtocol = cluster.getClusterInfo().getProtocol();
            cluster.getClusterInfo().setProtocol(clusterProtocol);

            // Info is stored before memberships, then startCluster marks the cluster STARTED and
            // starts its members, which is why the memberships must already be in the store.
            this.configStore.putClusterInfo(cluster.getClusterInfo());

            for (String machine: cluster.getMachines())
            {
                this.configStore.putClusterMachine(cluster.getClusterInfo().getClusterName(), machine);
                if (flag == 0)
                    break;
            }

            startCluster(cluster.getClusterInfo().getClusterName());

            SoapConfigManager.clearSoapCache();
            RestConfigManager.reinitializeRest();
        }
        catch (AdminException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
        finally
        {
            if ((this.configStore != null) && (cluster.getClusterInfo().getClusterName() != null))
                this.configStore.releaseClusterLock(cluster.getClusterInfo().getClusterName());
        }
    }

    /**
     * Pushes the cluster's protocol to machines in parallel: null names means all members, and an
     * empty list does nothing. One admin token is generated and shared by all tasks.
     */
    private void applyProtocolToMachines(Cluster cluster, String[] machineNames) throws Exception
    {
        int criticalFlag = Cluster.c();

        if (machineNames == null)
            machineNames = cluster.getMachines();
        if(machineNames.length == 0)
            return;
        
        String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);

        List<Callable<Void>> protocolApplyTaskList = new ArrayList<Callable<Void>>();
        ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();

        // Only the machines this call returns get a task; the second argument is a message built
        // around the cluster name.
        ServerMachine[] machinesToNotify = serverMachineManager.filterNonSuspendedMachinesForChangeNotificationAndMarkSuspendedMachinesSyncTrue( 
            machineNames, decodeString(29546, 2559) + cluster.getClusterName() + decodeString(29541, -13500));

        for (ServerMachine machine: machinesToNotify)
        {
            protocolApplyTaskList.add(new ProtocolApplyTask(machine.getMachineName(), cluster, adminToken));
            if (criticalFlag != 0)
                break;
        }
        // All tasks run under one startTimeout in minutes.
        List<Future<Void>> protocolApplyTaskResultList = CallableUtil.execute(protocolApplyTaskList, this.startTimeout, TimeUnit.MINUTES);
        for (Future<Void> protocolApplyTaskResult: protocolApplyTaskResultList)
        {
            try
            {
                protocolApplyTaskResult.get();
            }
            catch (Exception e)
            {
                // Failures caused by an IOException are passed over; for a remote machine,
                // ProtocolApplyTask has already flagged it for synchronisation and logged a
                // warning. Any other failure aborts with APPLY_PROTOCOL_FAIL and later results are
                // not checked.
                if (!ExceptionUtil.contains(e, IOException.class))
                    throw new AdminException(
                        AgsadminLogCode.APPLY_PROTOCOL_FAIL.message(), e);
            }
            if (criticalFlag != 0)
                break;
        }
    }

    /**
     * Applies a cluster protocol on one machine: in-process when the name is this host, otherwise
     * through that machine's admin URL with the shared admin token.
     */
    private class ProtocolApplyTask implements Callable<Void>
    {
        private String machineName = null;
        private Cluster cluster = null;
        private String adminToken = null;

        private static final String unreachablePrefix;

        static
        {
            // Unmasks a literal in place, XORing char i with 39 ^ masks[i % 7]; for i = 8 the mask
            // is masks[1], so 39 ^ 90 = 125.
            int[] masks = { 99, 90, 123, 78, 30, 122, 98 };
            char[] chars = "".toCharArray();
            int i = 0;
            if (chars.length > 0)
            do
            {
                chars[i] = (char) (chars[i] ^ (39 ^ masks[i % 7]));
                i++;
            }
            while (i < chars.length);
            unreachablePrefix = new String(chars).intern();
        }

        public ProtocolApplyTask(String machineName, Cluster cluster, String adminToken)
        {
            Args.checkForNull(new Object[] { machineName, cluster, adminToken });
            this.machineName = machineName;
            this.cluster = cluster;
            this.adminToken = adminToken;
        }

        public Void call() throws Exception
        {
            // The local host is handled in-process through applyClusterProtocolLocal, with no
            // admin client involved.
            if (IPUtil.isLocalHost(this.machineName))
            {
                ClusterManager.this.applyClusterProtocolLocal(this.cluster);
            }
            else
            {
                ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
                ServerMachine serverMachine = serverMachineManager.getServerMachine(this.machineName);

                // A machine unregistered since the task was built fails with
                // MACHINE_UNREGISTERED_WITH_SITE.
                if (serverMachine == null)
                    throw new AdminException(
                        AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(
                        this.machineName).message());

                AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), this.adminToken);
                try
                {
                    adminClient.applyClusterProtocolLocal(this.cluster);
                }
                catch (AdminClientException e)
                {
                    // With an IOException in the cause chain the machine is flagged for
                    // synchronisation and a warning is logged; the exception is rethrown either
                    // way, and applyProtocolToMachines then skips that case.
                    if (ExceptionUtil.contains(e, IOException.class))
                    {
                        serverMachineManager.setSynchronizeFlag(true, serverMachine.getMachineName());
                        ClusterManager.this.logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(serverMachine.getMachineName()), new String[0]);
                    }
                    throw e;
                }
            }
            return null;
        }
    }

    /**
     * Validate and determine cluster protocol. A TCP port or a multicast address and port
     * that is not set is chosen from the ports and addresses not yet in use.
     * @param newClusterProtocol
     * @param oldClusterProtocol
     * @return ClusterProtocol
     * @throws Exception
     */
    public ClusterProtocol validate(ClusterProtocol newClusterProtocol, ClusterProtocol oldClusterProtocol)
        throws Exception
    {
        int flag = Cluster.b();

        // Early exits: a new protocol matching the old one is returned as is; with no new protocol
        // the old one is returned, or a fresh default-type protocol is built when both are null.
        if ((newClusterProtocol != null) && (oldClusterProtocol != null))
            if (protocolsMatch(newClusterProtocol, oldClusterProtocol))
                return newClusterProtocol;
        if (newClusterProtocol == null)
            if (oldClusterProtocol != null)
                return oldClusterProtocol;
            else
                newClusterProtocol = new ClusterProtocol(defaultProtocolType);

        HashSet<Integer> inUsePorts = new HashSet<Integer>();
        HashSet<String> inUseMcastAddresses = new HashSet<String>();
        // Collects ports from machine configs and ports and addresses from stored cluster
        // protocols, including the old protocol's own values; that is why the checks below let a
        // cluster keep a value equal to its old one.
        collectInUse(inUsePorts, inUseMcastAddresses);
        Integer[] inUsePortArray = inUsePorts.toArray(new Integer[0]);
        Arrays.sort(inUsePortArray);

        // New ports start just above the highest port in use, or at 4000 when none is. Example:
        // in-use {4000, 6080, 8080} sorts to a maximum of 8080, so starterPort is 8081.
        int starterPort = 4000;
        if (inUsePortArray.length != 0)
            starterPort = inUsePortArray[(inUsePortArray.length - 1)].intValue() + 1;
        switch (newClusterProtocol.getType())
        {
            case TCP:
                // -1 means unset; the assigned starterPort is above every in-use port, so it also
                // passes the contains check below.
                if (newClusterProtocol.getTCPClusterPort() == -1)
                {
                    newClusterProtocol.setTCPClusterPort(starterPort);
                    if (flag != 0)
                        return newClusterProtocol;
                }
                if (!inUsePorts.contains(Integer.valueOf(newClusterProtocol.getTCPClusterPort())))
                    return newClusterProtocol;
                // A port already in use is still accepted when it equals the old protocol's port,
                // which is the cluster's own entry.
                if ((oldClusterProtocol != null) &&
                    (oldClusterProtocol.getTCPClusterPort() == newClusterProtocol.getTCPClusterPort()))
                    return newClusterProtocol;
                throw new Exception(AgsadminLogCode.TCP_PORT_IN_USE.params(
                    Integer.valueOf(newClusterProtocol.getTCPClusterPort())).message());

            case UDP_MULTICAST:
                // A set UDP port already in use is rejected unless the old protocol has the same
                // port; with no old protocol it is always rejected.
                if ((newClusterProtocol.getUDPMcastPort() != -1) && (
                    inUsePorts.contains(Integer.valueOf(newClusterProtocol.getUDPMcastPort()))))
                {
                    if (oldClusterProtocol == null)
                    {
                        throw new Exception(AgsadminLogCode.UDP_PORT_IN_USE.params(
                            Integer.valueOf(newClusterProtocol.getUDPMcastPort())).message());
                    }
                    if (oldClusterProtocol.getUDPMcastPort() != newClusterProtocol.getUDPMcastPort())
                    {
                        throw new Exception(AgsadminLogCode.UDP_PORT_IN_USE.params(
                            Integer.valueOf(newClusterProtocol.getUDPMcastPort())).message());
                    }

                }
                // An address already in use follows the same rule, compared with the old address
                // ignoring case.
                if ((newClusterProtocol.getUDPMcastAddress() != null) &&
                    (inUseMcastAddresses.contains(newClusterProtocol.getUDPMcastAddress())))
                {
                    if (oldClusterProtocol == null)
                    {
                        throw new Exception(
                            AgsadminLogCode.UDP_ADDR_IN_USE.params(
                            newClusterProtocol.getUDPMcastAddress()).message());
                    }
                    if (!oldClusterProtocol.getUDPMcastAddress().equalsIgnoreCase(newClusterProtocol.getUDPMcastAddress()))
                    {
                        throw new Exception(
                            AgsadminLogCode.UDP_ADDR_IN_USE.params(
                            newClusterProtocol.getUDPMcastAddress()).message());
                    }

                }
                // With both address and port given, the pair is also probed through
                // IPUtil.isMulticastIPInUse, and a pair found in use there fails with
                // MCAST_ADDR_PORT_IN_USE even if no stored cluster uses it.
                if ((newClusterProtocol.getUDPMcastPort() != -1) &&
                    (newClusterProtocol.getUDPMcastAddress() != null))
                {
                    if (!IPUtil.isMulticastIPInUse(newClusterProtocol.getUDPMcastAddress(),
                        newClusterProtocol.getUDPMcastPort()))
                        return newClusterProtocol;
                    throw new Exception(AgsadminLogCode.MCAST_ADDR_PORT_IN_USE.message());
                }

                // With the address or the port unset, both are searched for: start at a base
                // address from the string table, step past addresses held by stored clusters with
                // IPUtil.getNextIP, then try ports from starterPort to 65535 on that address. The
                // first free pair replaces both fields, including a value the caller set; if
                // starterPort exceeds 65535 no port is tried.
                String startTestIP = decodeString(29536, 14911);
                while (true)
                {
                    if (inUseMcastAddresses.contains(startTestIP))
                    {
                        startTestIP = IPUtil.getNextIP(startTestIP, decodeString(29543, 26844));
                        if (flag != 0)
                            continue;
                    }
                    for ( int port = starterPort; port <= 65535; ++port)
                    {
                        if (!IPUtil.isMulticastIPInUse(startTestIP, port))
                        {
                            newClusterProtocol.setUDPMcastAddress(startTestIP);
                            newClusterProtocol.setUDPMcastPort(port);
                            return newClusterProtocol;
                        }
                        if (flag == 0)
                        {
                            break;
                        }
                    }

                    if (flag == 0)
                        break;
                }
        }

        // Reached for protocol types without a case above, or when the multicast search leaves its
        // loop without a result.
        throw new Exception(AgsadminLogCode.VALID_PROTOCOL_NOT_FOUND.message());
    }

    /**
     * Fills ports with the ports listed in machine configs and those of stored cluster protocols,
     * and addresses with their multicast addresses. A TCP cluster can fall through into the
     * multicast case, adding its multicast port and address as well.
     */
    private void collectInUse(Set<Integer> ports, Set<String> addresses)
        throws Exception
    {
        Args.checkForNull(new Object[] { ports, addresses });
        int flag = Cluster.b();

        ServerMachine[] serverMachines = this.configStore.getAllServerMachines();
        for (ServerMachine sm: serverMachines)
        {
            ports.addAll(this.configStore.getServerMachineConfig(sm.getMachineName()).getAllPorts().values());
            if (flag == 0)
                break;
        }

        Cluster[] clusterArray = this.configStore.getAllClusters();
        for (Cluster cluster : clusterArray)
        {
            ClusterProtocol clusterProtocol = cluster.getClusterInfo().getProtocol();
            switch (clusterProtocol.getType())
            {
                case TCP:
                    ports.add(Integer.valueOf(clusterProtocol.getTCPClusterPort()));
                    if (flag != 0)
                        break;
                    // falls through
                case UDP_MULTICAST:
                    ports.add(Integer.valueOf(clusterProtocol.getUDPMcastPort()));
                    addresses.add(clusterProtocol.getUDPMcastAddress());
            }
            if (flag == 0)
                break;
        }
    }

    private Cluster requireCluster(String clusterName) throws AdminException
    {
        // Turns a missing cluster into an AdminException with CLUSTER_DOES_NOT_EXIST, so callers
        // never receive null.
        Cluster cluster = this.configStore.getCluster(clusterName);
        if (cluster == null)
        {
            throw new AdminException(
                AgsadminLogCode.CLUSTER_DOES_NOT_EXIST.params(clusterName).message());
        }
        return cluster;
    }

    /**
     * Get the cluster config info for cluster with name "clusterName"
     * @param clusterName
     * @return ClusterInfo
     * @throws AdminException
     */
    public ClusterInfo getClusterInfo(String clusterName) throws AdminException
    {
        // Same rule as requireCluster but for the info record: a missing one throws
        // CLUSTER_DOES_NOT_EXIST instead of returning null.
        ClusterInfo clusterInfo = this.configStore.getClusterInfo(clusterName);
        if (clusterInfo == null)
        {
            throw new AdminException(AgsadminLogCode.CLUSTER_DOES_NOT_EXIST.params(clusterName).message());
        }
        return clusterInfo;
    }

    // Splits a packed literal into length-prefixed chunks and unmasks each one
    private static int unpackStrings(String packed, int firstLength, int mask, String[] target, int count)
    {
        // The first chunk is firstLength chars long; after each chunk one char holds the next
        // chunk's length. Each char is XORed with mask ^ masks[i % 7]: with mask 32 and i = 1 that
        // is 32 ^ 112 = 80. The returned count is the next free slot, so another call can continue
        // filling target.
        int[] masks = { 12, 112, 32, 41, 59, 112, 112 };
        int length = firstLength;
        int offset = 0;
        // With no chunks, target is left untouched and count comes back as given.
        if (packed.isEmpty()) return count;
        while (true)
        {
            char[] chars = packed.substring(offset, offset + length).toCharArray();
            int i = 0;
            do
            {
                chars[i] = (char) (chars[i] ^ (mask ^ masks[i % 7]));
                i++;
            }
            while (i < chars.length);
            target[count++] = new String(chars).intern();
            offset += length;
            // Stops once the offset reaches the end, so the last chunk carries no trailing length
            // char.
            if (offset >= packed.length())
                return count;
            length = packed.charAt(offset);
            offset++;
        }
    }

    private static String decodeString(int id, int key)
    {
        // Slot index is id XOR 0x736D kept to 16 bits: id 29564 (0x737C) gives 0x11, which is 17,
        // inside the 19 slots.
        int index = (id ^ 0x736D) & 0xFFFF;
        // A missing or zero-length slot returns at once without touching the cache.
        if (encodedStrings[index] == null || encodedStrings[index].isEmpty()) return "";
        // Each slot is decoded once and the interned result cached; two threads racing on a first
        // lookup both compute and store the same string.
        if (decodedStrings[index] == null)
        {
            char[] chars = encodedStrings[index].toCharArray();
            int seed;
            // Seed is chosen from the low byte of the first encoded char through a fixed 256-way
            // table: cases 0 to 254 are listed and the default covers 255.
            switch (chars[0] & 0xFF)
            {
                case 0: seed = 87; break;
                case 1: seed = 41; break;
                case 2: seed = 210; break;
                case 3: seed = 105; break;
                case 4: seed = 61; break;
                case 5: seed = 37; break;
                case 6: seed = 26; break;
                case 7: seed = 9; break;
                case 8: seed = 167; break;
                case 9: seed = 71; break;
                case 10: seed = 170; break;
                case 11: seed = 77; break;
                case 12: seed = 137; break;
                case 13: seed = 173; break;
                case 14: seed = 194; break;
                case 15: seed = 83; break;
                case 16: seed = 251; break;
                case 17: seed = 97; break;
                case 18: seed = 233; break;
                case 19: seed = 15; break;
                case 20: seed = 152; break;
                case 21: seed = 216; break;
                case 22: seed = 34; break;
                case 23: seed = 255; break;
                case 24: seed = 219; break;
                case 25: seed = 225; break;
                case 26: seed = 196; break;
                case 27: seed = 190; break;
                case 28: seed = 169; break;
                case 29: seed = 35; break;
                case 30: seed = 19; break;
                case 31: seed = 49; break;
                case 32: seed = 229; break;
                case 33: seed = 32; break;
                case 34: seed = 227; break;
                case 35: seed = 54; break;
                case 36: seed = 211; break;
                case 37: seed = 13; break;
                case 38: seed = 25; break;
                case 39: seed = 180; break;
                case 40: seed = 236; break;
                case 41: seed = 175; break;
                case 42: seed = 145; break;
                case 43: seed = 197; break;
                case 44: seed = 149; break;
                case 45: seed = 72; break;
                case 46: seed = 150; break;
                case 47: seed = 206; break;
                case 48: seed = 113; break;
                case 49: seed = 106; break;
                case 50: seed = 199; break;
                case 51: seed = 5; break;
                case 52: seed = 3; break;
                case 53: seed = 44; break;
                case 54: seed = 202; break;
                case 55: seed = 162; break;
                case 56: seed = 247; break;
                case 57: seed = 134; break;
                case 58: seed = 244; break;
                case 59: seed = 193; break;
                case 60: seed = 59; break;
                case 61: seed = 228; break;
                case 62: seed = 120; break;
                case 63: seed = 28; break;
                case 64: seed = 136; break;
                case 65: seed = 76; break;
                case 66: seed = 33; break;
                case 67: seed = 218; break;
                case 68: seed = 132; break;
                case 69: seed = 181; break;
                case 70: seed = 248; break;
                case 71: seed = 46; break;
                case 72: seed = 62; break;
                case 73: seed = 108; break;
                case 74: seed = 188; break;
                case 75: seed = 151; break;
                case 76: seed = 7; break;
                case 77: seed = 183; break;
                case 78: seed = 118; break;
                case 79: seed = 103; break;
                case 80: seed = 234; break;
                case 81: seed = 191; break;
                case 82: seed = 110; break;
                case 83: seed = 223; break;
                case 84: seed = 73; break;
                case 85: seed = 241; break;
                case 86: seed = 230; break;
                case 87: seed = 144; break;
                case 88: seed = 40; break;
                case 89: seed = 212; break;
                case 90: seed = 140; break;
                case 91: seed = 126; break;
                case 92: seed = 231; break;
                case 93: seed = 215; break;
                case 94: seed = 240; break;
                case 95: seed = 60; break;
                case 96: seed = 128; break;
                case 97: seed = 160; break;
                case 98: seed = 131; break;
                case 99: seed = 101; break;
                case 100: seed = 27; break;
                case 101: seed = 155; break;
                case 102: seed = 48; break;
                case 103: seed = 243; break;
                case 104: seed = 65; break;
                case 105: seed = 53; break;
                case 106: seed = 70; break;
                case 107: seed = 208; break;
                case 108: seed = 203; break;
                case 109: seed = 168; break;
                case 110: seed = 67; break;
                case 111: seed = 163; break;
                case 112: seed = 29; break;
                case 113: seed = 157; break;
                case 114: seed = 79; break;
                case 115: seed = 185; break;
                case 116: seed = 66; break;
                case 117: seed = 250; break;
                case 118: seed = 12; break;
                case 119: seed = 55; break;
                case 120: seed = 58; break;
                case 121: seed = 207; break;
                case 122: seed = 252; break;
                case 123: seed = 164; break;
                case 124: seed = 172; break;
                case 125: seed = 142; break;
                case 126: seed = 200; break;
                case 127: seed = 31; break;
                case 128: seed = 139; break;
                case 129: seed = 99; break;
                case 130: seed = 127; break;
                case 131: seed = 178; break;
                case 132: seed = 119; break;
                case 133: seed = 57; break;
                case 134: seed = 43; break;
                case 135: seed = 42; break;
                case 136: seed = 213; break;
                case 137: seed = 78; break;
                case 138: seed = 204; break;
                case 139: seed = 89; break;
                case 140: seed = 86; break;
                case 141: seed = 30; break;
                case 142: seed = 161; break;
                case 143: seed = 235; break;
                case 144: seed = 56; break;
                case 145: seed = 174; break;
                case 146: seed = 23; break;
                case 147: seed = 18; break;
                case 148: seed = 20; break;
                case 149: seed = 17; break;
                case 150: seed = 148; break;
                case 151: seed = 176; break;
                case 152: seed = 24; break;
                case 153: seed = 90; break;
                case 154: seed = 75; break;
                case 155: seed = 232; break;
                case 156: seed = 102; break;
                case 157: seed = 115; break;
                case 158: seed = 114; break;
                case 159: seed = 4; break;
                case 160: seed = 130; break;
                case 161: seed = 80; break;
                case 162: seed = 16; break;
                case 163: seed = 14; break;
                case 164: seed = 217; break;
                case 165: seed = 39; break;
                case 166: seed = 116; break;
                case 167: seed = 224; break;
                case 168: seed = 222; break;
                case 169: seed = 186; break;
                case 170: seed = 253; break;
                case 171: seed = 91; break;
                case 172: seed = 92; break;
                case 173: seed = 198; break;
                case 174: seed = 133; break;
                case 175: seed = 182; break;
                case 176: seed = 238; break;
                case 177: seed = 254; break;
                case 178: seed = 98; break;
                case 179: seed = 36; break;
                case 180: seed = 38; break;
                case 181: seed = 112; break;
                case 182: seed = 11; break;
                case 183: seed = 117; break;
                case 184: seed = 100; break;
                case 185: seed = 6; break;
                case 186: seed = 74; break;
                case 187: seed = 52; break;
                case 188: seed = 51; break;
                case 189: seed = 184; break;
                case 190: seed = 156; break;
                case 191: seed = 214; break;
                case 192: seed = 177; break;
                case 193: seed = 0; break;
                case 194: seed = 85; break;
                case 195: seed = 147; break;
                case 196: seed = 159; break;
                case 197: seed = 104; break;
                case 198: seed = 249; break;
                case 199: seed = 93; break;
                case 200: seed = 221; break;
                case 201: seed = 138; break;
                case 202: seed = 189; break;
                case 203: seed = 143; break;
                case 204: seed = 81; break;
                case 205: seed = 1; break;
                case 206: seed = 245; break;
                case 207: seed = 226; break;
                case 208: seed = 88; break;
                case 209: seed = 195; break;
                case 210: seed = 171; break;
                case 211: seed = 8; break;
                case 212: seed = 94; break;
                case 213: seed = 122; break;
                case 214: seed = 187; break;
                case 215: seed = 135; break;
                case 216: seed = 242; break;
                case 217: seed = 158; break;
                case 218: seed = 165; break;
                case 219: seed = 179; break;
                case 220: seed = 64; break;
                case 221: seed = 68; break;
                case 222: seed = 154; break;
                case 223: seed = 153; break;
                case 224: seed = 95; break;
                case 225: seed = 45; break;
                case 226: seed = 22; break;
                case 227: seed = 246; break;
                case 228: seed = 107; break;
                case 229: seed = 109; break;
                case 230: seed = 63; break;
                case 231: seed = 96; break;
                case 232: seed = 84; break;
                case 233: seed = 220; break;
                case 234: seed = 69; break;
                case 235: seed = 47; break;
                case 236: seed = 111; break;
                case 237: seed = 209; break;
                case 238: seed = 205; break;
                case 239: seed = 192; break;
                case 240: seed = 124; break;
                case 241: seed = 121; break;
                case 242: seed = 201; break;
                case 243: seed = 2; break;
                case 244: seed = 239; break;
                case 245: seed = 21; break;
                case 246: seed = 146; break;
                case 247: seed = 50; break;
                case 248: seed = 10; break;
                case 249: seed = 141; break;
                case 250: seed = 123; break;
                case 251: seed = 82; break;
                case 252: seed = 125; break;
                case 253: seed = 237; break;
                case 254: seed = 129; break;
                default: seed = 166; break;
            }
            int[] masks = new int[2];
            // Two masks come from the key's low and second bytes, each minus the seed and wrapped
            // into 0..255: key 0x1234 with seed 32 gives 0x34 - 32 = 20 and 0x12 - 32 = -14, plus
            // 256 = 242. The key's upper 16 bits are ignored.
            masks[0] = (key & 0xFF) - seed;
            if (masks[0] < 0)
                masks[0] += 256;
            masks[1] = ((key & 0xFFFF) >>> 8) - seed;
            if (masks[1] < 0)
                masks[1] += 256;
            // Even positions use masks[0] and odd ones masks[1]; after each char that mask is
            // rotated right by three bits within a byte and XORed with the decoded char, so each
            // char depends on earlier chars of the same parity. Example: mask 20 (00010100)
            // rotates to 130 (10000010) before that XOR.
            for (int i = 0; i < chars.length; ++i)
            {
                chars[i] = (char) (chars[i] ^ masks[i & 1]);
                masks[i & 1] = ((masks[i & 1] >>> 3 | masks[i & 1] << 5) ^ chars[i]) & 0xFF;
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
