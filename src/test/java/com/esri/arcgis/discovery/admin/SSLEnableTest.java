package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * Turning SSL on across a site of its own: this machine, and a second machine that fails the request.
 */
public class SSLEnableTest
{
    @Test
    public void enablingSslFailsWhenAnotherMachineFails() throws Exception
    {
        HttpServer admin = TestSite.startAdminListener();
        try
        {
            SiteManager site = TestSite.open();
            TestSite.registerLocalMachine(site, admin);
            // the second machine's admin URL is the listener, which serves no admin requests
            ServerMachine other = new ServerMachine("OTHER.INVALID");
            other.setAdminURL("http://127.0.0.1:" + admin.getAddress().getPort() + "/admin");
            site.getConfigStore().putServerMachine(other);
            site.getConfigStore().putServerMachineConfig(new ServerMachineConfig("OTHER.INVALID"));
            try
            {
                SSLManager.enableSSL(true, true);
                fail("SSL was enabled while a machine failed");
            }
            catch (AdminException expected)
            {
            }
        }
        finally
        {
            admin.stop(0);
        }
    }
}
