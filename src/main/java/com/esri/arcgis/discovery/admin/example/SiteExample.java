package com.esri.arcgis.discovery.admin.example;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.lang.exception.ExceptionUtils;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * Opens a site in a fresh folder, creates a folder, registers this machine, creates a cluster and a service,
 * lists them and prints what comes back.
 * Usage: java -cp ... com.esri.arcgis.discovery.admin.example.SiteExample FOLDER
 */
public class SiteExample
{
    public static void main(String[] args) throws Exception
    {
        File home = new File(args.length > 0 ? args[0] : "site-example").getAbsoluteFile();
        File store = new File(home, "config-store");
        System.setProperty("discovery.home", home.getPath());
        System.setProperty("discovery.configstore", store.getPath());

        // this machine's admin address: a listener on the loopback address for as long as the example runs
        HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        admin.start();
        try
        {
            SiteManager site = SiteManager.createSite("siteadmin", "change.it");
            System.out.println("site open in " + store + ": " + site.isSiteReady());

            // the folder comes first: once a machine is registered, a folder change also clears the REST cache
            // of every machine over HTTP, which can't be sent (README: jobs that hidden strings leave without a result)
            site.getServiceManager().createFolder(new Folder("maps"));
            ServerMachine machine = new ServerMachine(AGSIPUtil.getFQLocalHost());
            machine.setAdminURL("http://127.0.0.1:" + admin.getAddress().getPort() + "/admin");
            site.getServerMachineManager().registerServerMachineLocal(machine);
            site.getClusterManager().createCluster(new Cluster(new ClusterInfo("cluster1")));
            try
            {
                Service service = new Service("MapServer");
                service.setName("roads");
                site.getServiceManager().createService("maps", service, false);
            }
            catch (Exception e)
            {
                System.out.println("service not created: " + ExceptionUtils.getRootCauseMessage(e));
            }

            for (ServerMachine m : site.getServerMachineManager().getAllServerMachines())
                System.out.println("machine " + m.getMachineName() + " " + m.getAdminURL() + " " + m.getConfiguredState());
            for (Cluster c : site.getClusterManager().getAllClusters())
                System.out.println("cluster " + c.getClusterName() + " " + c.getClusterInfo().getConfiguredState());
            for (Folder f : site.getServiceManager().getAllFolders())
                System.out.println("folder " + f.getName());
            try
            {
                for (Service s : site.getServiceManager().getAllServices("maps"))
                    System.out.println("service " + s.getName() + "." + s.getType());
            }
            catch (Exception e)
            {
                System.out.println("services not listed: " + ExceptionUtils.getRootCauseMessage(e));
            }
        }
        finally
        {
            admin.stop(0);
        }
        System.exit(0);
    }
}
