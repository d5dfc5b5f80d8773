/*
 * Exercises the machine manager on a one-machine site opened once for the class, where the local
 * machine is registered behind a loopback listener and placed in a cluster named default. Tests
 * cover lookup and listing, refusal of duplicate and non-local registrations, edits to the
 * certificate alias and admin URL, stopping and starting, and refusal of renames and remote
 * registrations. All tests share the static site and leave exactly one registered machine, which
 * the counts of one depend on.
 */
package com.esri.arcgis.discovery.admin.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local machine of a one-machine site. Its admin URL points at a loopback
 * listener, so that registration can connect to it.
 */
public class ServerMachineJobsTest
{
    /**
     * Loopback listener the machine's admin URL points at; adminURL builds URLs on its port.
     */
    private static HttpServer admin;
    private static SiteManager site;
    private static ServerMachineManager machines;
    private static String local;

    @BeforeClass
    public static void openSiteAndRegisterLocalMachine() throws Exception
    {
        admin = TestSite.startAdminListener();
        site = TestSite.open();
        machines = site.getServerMachineManager();
        local = TestSite.registerLocalMachine(site, admin).getMachineName();
        // The machine joins a cluster because a machine outside every cluster cannot be started,
        // and stopStartAndStatus starts it.
        Cluster cluster = new Cluster(new ClusterInfo("default"));
        cluster.addMachine(local);
        site.getClusterManager().createCluster(cluster);
    }

    @AfterClass
    public static void closeAdmin()
    {
        admin.stop(0);
    }

    @Test
    public void registerGetAndList() throws Exception
    {
        ServerMachine machine = machines.getServerMachine(local);
        // The check uses startsWith rather than equals because editCertificateAliasAndAdminURL may
        // already have changed the URL to /admin2, which still begins with the /admin URL.
        assertTrue(machine.getAdminURL().startsWith(adminURL("/admin")));
        assertEquals(1, machines.getAllServerMachines().length);
        assertEquals(local, machines.getServerMachineConfig(local).getMachineName());
        try
        {
            // Registering the same name again is refused, and the message names the machine.
            machines.registerServerMachineLocal(new ServerMachine(local));
            fail("registered twice");
        }
        catch (AdminException e)
        {
            assertEquals(AgsadminLogCode.MACHINE_ALREADY_REGISTERED.params(local).message(), reason(e));
        }
        try
        {
            // This address is not a name of this machine, so local registration refuses it; only
            // the start of the message is checked.
            machines.registerServerMachineLocal(new ServerMachine("192.0.2.1"));
            fail("registered another machine as local");
        }
        catch (AdminException e)
        {
            assertTrue(reason(e).startsWith(AgsadminLogCode.NAME_NOT_LOCAL_TO_MACHINE.params("192.0.2.1").message()));
        }
        // Neither refusal added a machine.
        assertEquals(1, machines.getAllServerMachines().length);
    }

    @Test
    public void editCertificateAliasAndAdminURL() throws Exception
    {
        ServerMachine machine = machines.getServerMachine(local);
        // Generates a certificate under the alias edited for this machine, so the alias exists
        // before the config refers to it.
        SSLManager.generateCertificate("edited", "RSA", 2048, "SHA256withRSA", "cn=" + local, 30, machine, false);
        ServerMachineConfig config = machines.getServerMachineConfig(local);
        config.setWebServerCertificateAlias("edited");
        machine.setAdminURL(adminURL("/admin2"));
        // One call applies both the new alias from the config and the new admin URL from the
        // machine.
        machines.editServerMachine(machine, config);
        assertEquals("edited", machines.getServerMachineConfig(local).getWebServerCertificateAlias());
        assertEquals(adminURL("/admin2"), machines.getServerMachine(local).getAdminURL());

        // The same config object is reused with an alias that has no certificate.
        config.setWebServerCertificateAlias("missing");
        try
        {
            machines.editServerMachine(machines.getServerMachine(local), config);
            fail("edited to a certificate that is not there");
        }
        catch (AdminException e)
        {
            assertEquals(AgsadminLogCode.CERTIFICATE_NOT_FOUND.params("missing").message(), reason(e));
        }
        // The refused edit keeps the earlier alias.
        assertEquals("edited", machines.getServerMachineConfig(local).getWebServerCertificateAlias());
    }

    @Test
    public void stopStartAndStatus() throws Exception
    {
        machines.stopServerMachine(local, false);
        // Stopping changes the configured state reported both by the machine record and by its
        // status.
        assertEquals(State.STOPPED, machines.getServerMachine(local).getConfiguredState());
        assertEquals(State.STOPPED, machines.getServerMachineStatus(local).getConfiguredState());

        machines.startServerMachine(local, false);
        assertEquals(State.STARTED, machines.getServerMachine(local).getConfiguredState());
        // Starting records a startup time, so it is positive afterwards.
        assertTrue(machines.getServerMachineConfig(local).getServerStartupTime() > 0);
        Status status = machines.getServerMachineStatus(local);
        assertEquals(State.STARTED, status.getConfiguredState());
        // Besides the configured state, the status carries a real-time state.
        assertNotNull(status.getRealTimeState());
    }

    /**
     * Every host name is refused (validateHostname tests it against a hidden string, "" at run time),
     * so a rename and the registration of another machine end in that refusal.
     */
    @Test
    public void renameAndRemoteRegistrationAreRefused() throws Exception
    {
        try
        {
            machines.renameServerMachine(local, "127.0.0.1");
            fail("renamed");
        }
        catch (AdminException e)
        {
            assertEquals(AgsadminLogCode.HOSTNAME_INVALID.message(), reason(e));
        }
        ServerMachine remote = new ServerMachine("127.0.0.1");
        remote.setAdminURL(adminURL("/admin"));
        try
        {
            machines.registerServerMachine(remote);
            fail("registered");
        }
        catch (AdminException e)
        {
            assertEquals(AgsadminLogCode.HOSTNAME_INVALID.message(), reason(e));
        }
        // Both refusals leave the one local machine registered.
        assertEquals(1, machines.getAllServerMachines().length);
        assertNotNull(machines.getServerMachine(local));
    }

    private static String adminURL(String path)
    {
        return "http://127.0.0.1:" + admin.getAddress().getPort() + path;
    }

    private static String reason(Throwable e)
    {
        // Walks getCause to the innermost throwable and returns its message.
        while (e.getCause() != null)
            e = e.getCause();
        return e.getMessage();
    }
}
