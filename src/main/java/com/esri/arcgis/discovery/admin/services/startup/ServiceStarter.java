package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.ConfigFactoryProcessor;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts one service: records it as started in the config store and deploys it to the machines
 * it runs on, directly on this machine and through their admin URL on the others. The machines
 * are those given, else those of the service's cluster. A machine that cannot be reached is marked
 * unsynchronized and skipped; any other failure fails the start. ServiceManager runs several
 * starters side by side and reads each one's result afterwards.
 */
public class ServiceStarter implements Callable<Object>
{
    private final FQServiceName fqServiceName;

    private final String oldName;

    private Service service;

    private ServerMachine[] machines = null;

    private ServiceStartupResult startupResult;

    /**
     * @param oldName the service's name before the current edit, or null; the configuration
     *            processors see it while the service starts
     * @throws AdminException if the service is not in the config store
     */
    public ServiceStarter(FQServiceName fqServiceName, String oldName) throws AdminException
    {
        this.fqServiceName = fqServiceName;
        this.service = ServiceManager.getInstance().getService(fqServiceName.getFolderName(),
            fqServiceName.getServiceName(), fqServiceName.getServiceType());
        if (this.service == null)
        {
            throw new AdminException(AgsadminLogCode.SERVICE_NOT_FOUND.params(fqServiceName).message());
        }
        this.oldName = oldName;
        this.startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.FAILED, null);
    }

    public void setMachines(ServerMachine[] machines)
    {
        this.machines = machines;
    }

    public FQServiceName getFQServiceName()
    {
        return fqServiceName;
    }

    public ServiceStartupResult getStartupResult()
    {
        return startupResult;
    }

    @Override
    public Object call() throws Exception
    {
        String folderName = fqServiceName.getFolderName();
        try
        {
            ServiceManager serviceManager = ServiceManager.getInstance();
            ConfigStore configStore = serviceManager.getConfigStore();
            ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();

            service.setConfiguredState(State.STARTED);
            configStore.putService(folderName, service);
            // Set after the store write, so only the configuration processors see it.
            if (oldName != null)
            {
                service.setOldName(oldName);
            }
            ConfigFactoryProcessor.getInstance().beforeStart(folderName, service);

            List<FQServiceName> services = new ArrayList<FQServiceName>();
            services.add(fqServiceName);
            for (ServerMachine machine : getMachines(machineManager))
            {
                try
                {
                    if (IPUtil.isLocalHost(machine.getMachineName()))
                    {
                        serviceManager.deployServicesLocal(services, true);
                    }
                    else
                    {
                        AdminClient client = new AdminClient(machine.getAdminURL(),
                            AdminTokenUtil.generateAdminToken(configStore));
                        client.deployServicesLocal(services);
                    }
                }
                catch (Exception e)
                {
                    if (!ExceptionUtil.contains(e, IOException.class))
                    {
                        throw e;
                    }
                    machineManager.setSynchronizeFlag(true, machine.getMachineName());
                }
            }

            ConfigFactoryProcessor.getInstance().onStart(folderName, service);
            startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.STARTED, null);
        }
        catch (Exception e)
        {
            startupResult = new ServiceStartupResult(fqServiceName, ServiceStartupState.FAILED,
                AgsadminLogCode.SERVICE_CANNOT_BE_STARTED.params(fqServiceName).message() + " "
                    + e.getLocalizedMessage());
            throw e;
        }
        return startupResult;
    }

    /** Lets go of the service and machines once the result has been read. */
    public void cleanUp()
    {
        service = null;
        machines = null;
    }

    private List<ServerMachine> getMachines(ServerMachineManager machineManager) throws Exception
    {
        if (machines != null)
        {
            return Arrays.asList(machines);
        }
        List<ServerMachine> list = new ArrayList<ServerMachine>();
        String clusterName = service.getClusterName();
        Cluster cluster = clusterName == null || clusterName.equals("")
            ? null : SiteManager.getInstance().getClusterManager().getCluster(clusterName);
        if (cluster != null)
        {
            for (String machineName : cluster.getMachines())
            {
                ServerMachine machine = machineManager.getServerMachine(machineName);
                if (machine != null)
                {
                    list.add(machine);
                }
            }
        }
        return list;
    }
}
