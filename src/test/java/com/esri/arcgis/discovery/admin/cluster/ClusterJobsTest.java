/*
 * Exercises the cluster manager on one site opened once for the class. It covers creation with
 * automatic TCP port assignment, refusal of duplicate clusters and unregistered machines, protocol
 * edits and port conflicts, and adding, stopping, starting and removing the local machine. The
 * static fields are shared by every test, so each test deletes the clusters it creates;
 * createGetListAndDelete counts all clusters and depends on that. Expected refusals are compared
 * with AgsadminLogCode messages, mostly taken from the innermost cause through reason.
 */
package com.esri.arcgis.discovery.admin.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clusters of a one-machine site. The local machine is registered with an admin URL
 * on a loopback listener.
 */
public class ClusterJobsTest
{
    /**
     * Loopback HTTP listener at the local machine's admin URL; it must be running before
     * registration and is stopped once after the class.
     */
    private static HttpServer admin;
    private static ClusterManager clusters;
    private static ServerMachineManager machines;
    /**
     * Machine name as the site registered it, used as the key for cluster and machine lookups.
     */
    private static String local;

    @BeforeClass
    public static void openSiteAndRegisterLocalMachine() throws Exception
    {
        // The listener starts first because registerLocalMachine reads its bound port to build the
        // admin URL.
        admin = TestSite.startAdminListener();
        SiteManager site = TestSite.open();
        clusters = site.getClusterManager();
        machines = site.getServerMachineManager();
        local = TestSite.registerLocalMachine(site, admin).getMachineName();
    }

    @AfterClass
    public static void closeAdmin()
    {
        admin.stop(0);
    }

    @Test
    public void createGetListAndDelete() throws Exception
    {
        clusters.createCluster(new Cluster(new ClusterInfo("c1")));
        clusters.createCluster(new Cluster(new ClusterInfo("c2")));
        // Ports are handed out in creation order: c1 gets 4000, and c2 gets 4001 because 4000 is
        // already taken.
        assertEquals(4000, clusters.getCluster("c1").getProtocol().getTCPClusterPort());
        assertEquals(4001, clusters.getCluster("c2").getProtocol().getTCPClusterPort());
        assertEquals(State.STARTED, clusters.getClusterInfo("c1").getConfiguredState());
        // This holds only while no other test leaves a cluster behind.
        assertEquals(2, clusters.getAllClusters().length);
        try
        {
            clusters.createCluster(new Cluster(new ClusterInfo("c1")));
            fail("created twice");
        }
        catch (AdminException e)
        {
            // The manager wraps the refusal; reason unwraps it to the root cause, whose message
            // names the duplicate cluster.
            assertEquals(AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params("c1").message(), reason(e));
        }
        Cluster withStranger = new Cluster(new ClusterInfo("c3"));
        // This address is not registered with the site, so creation must be refused.
        withStranger.addMachine("192.0.2.1");
        try
        {
            clusters.createCluster(withStranger);
            fail("created with an unregistered machine");
        }
        catch (AdminException e)
        {
            assertEquals(AgsadminLogCode.UNREGISTERED_MACHINE_ADDED.params("192.0.2.1").message(), reason(e));
        }
        // A refused creation stores nothing.
        assertNull(clusters.getCluster("c3"));

        clusters.deleteCluster("c2");
        assertNull(clusters.getCluster("c2"));
        clusters.deleteCluster("c1");
        // With both clusters deleted, the site is left empty for later tests.
        assertEquals(0, clusters.getAllClusters().length);
    }

    @Test
    public void editProtocol() throws Exception
    {
        clusters.createCluster(new Cluster(new ClusterInfo("p1")));
        clusters.createCluster(new Cluster(new ClusterInfo("p2")));
        ClusterProtocol tcp = new ClusterProtocol(ClusterProtocolType.TCP);
        // An explicit port replaces the one assigned at creation.
        tcp.setTCPClusterPort(4100);
        clusters.editProtocol("p1", tcp);
        assertEquals(4100, clusters.getCluster("p1").getProtocol().getTCPClusterPort());
        assertEquals(State.STARTED, clusters.getClusterInfo("p1").getConfiguredState());

        // Reading p2's port keeps the conflict valid whatever port p2 was given.
        int portOfP2 = clusters.getCluster("p2").getProtocol().getTCPClusterPort();
        ClusterProtocol taken = new ClusterProtocol(ClusterProtocolType.TCP);
        taken.setTCPClusterPort(portOfP2);
        try
        {
            clusters.editProtocol("p1", taken);
            fail("took the port of another cluster");
        }
        catch (AdminException e)
        {
            assertEquals(AgsadminLogCode.TCP_PORT_IN_USE.params(portOfP2).message(), reason(e));
        }
        // A refused edit leaves p1 on its earlier port.
        assertEquals(4100, clusters.getCluster("p1").getProtocol().getTCPClusterPort());
        clusters.deleteCluster("p1");
        clusters.deleteCluster("p2");
    }

    /**
     * addServerMachines first asks whether the machine's admin URL answers (HttpUtil.isURLAlive), which
     * can never send with the hidden strings "" and so refuses every machine; the machine is added without
     * starting it instead, and the cluster's start and stop then start and stop it.
     */
    @Test
    public void addRemoveStartAndStopMachines() throws Exception
    {
        clusters.createCluster(new Cluster(new ClusterInfo("m")));
        try
        {
            clusters.addServerMachines("m", new String[] { local }, false);
            fail("added");
        }
        catch (AdminException e)
        {
            // This message is compared on the exception itself, not on its root cause.
            assertEquals(AgsadminLogCode.UNREADABLE_MACHINE.params(local).message(), e.getMessage());
        }
        // The failed add leaves the cluster with no machines.
        assertEquals(0, clusters.getCluster("m").getMachines().length);

        clusters.addServerMachinesWithoutStarting("m", new String[] { local }, false, false);
        assertEquals("m", clusters.getClusterForMachine(local).getClusterName());
        clusters.stopCluster("m");
        assertEquals(State.STOPPED, clusters.getClusterInfo("m").getConfiguredState());
        // A cluster stop also sets the configured state of each member machine.
        assertEquals(State.STOPPED, machines.getServerMachine(local).getConfiguredState());
        clusters.startCluster("m");
        assertEquals(State.STARTED, clusters.getClusterInfo("m").getConfiguredState());
        assertEquals(State.STARTED, machines.getServerMachine(local).getConfiguredState());

        clusters.removeServerMachines("m", new String[] { local });
        assertNull(clusters.getClusterForMachine(local));
        // Removal detaches the machine and leaves it stopped.
        assertEquals(State.STOPPED, machines.getServerMachine(local).getConfiguredState());
        try
        {
            // A machine outside every cluster cannot be started, and the error message carries no
            // parameters.
            machines.startServerMachine(local, false);
            fail("started a machine of no cluster");
        }
        catch (AdminException e)
        {
            assertEquals(AgsadminLogCode.START_MACHINE_ERROR.message(), e.getMessage());
        }
        // Deleted last, so no cluster remains for other tests.
        clusters.deleteCluster("m");
    }

    /**
     * Follows getCause to the innermost throwable and returns its message; a throwable with no
     * cause returns its own message.
     */
    private static String reason(Throwable e)
    {
        while (e.getCause() != null)
            e = e.getCause();
        return e.getMessage();
    }
}
