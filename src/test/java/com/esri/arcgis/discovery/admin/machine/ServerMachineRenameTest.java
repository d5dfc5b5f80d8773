/*
 * Renames the local machine of a fresh site, where it belongs to no cluster, through the local
 * rename call. It then checks that the machine list and the stored config both carry the new name.
 * The listener is stopped in finally, so it closes even when an assertion fails.
 */
package com.esri.arcgis.discovery.admin.machine;

import static org.junit.Assert.assertEquals;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * Renaming this machine in a site of its own, where the machine is in no cluster.
 */
public class ServerMachineRenameTest
{
    @Test
    public void renameMachineOutsideEveryCluster() throws Exception
    {
        HttpServer admin = TestSite.startAdminListener();
        try
        {
            SiteManager site = TestSite.open();
            ServerMachineManager machines = site.getServerMachineManager();
            String local = TestSite.registerLocalMachine(site, admin).getMachineName();
            machines.renameServerMachineLocal(local, "renamed.example");
            ServerMachine[] all = machines.getAllServerMachines();
            assertEquals(1, all.length);
            // renamed.example comes back as RENAMED.EXAMPLE, so stored names are upper-cased.
            assertEquals("RENAMED.EXAMPLE", all[0].getMachineName());
            assertEquals("RENAMED.EXAMPLE", machines.getServerMachineConfig("RENAMED.EXAMPLE").getMachineName());
        }
        finally
        {
            admin.stop(0);
        }
    }
}
