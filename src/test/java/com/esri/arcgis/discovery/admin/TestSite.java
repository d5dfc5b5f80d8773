package com.esri.arcgis.discovery.admin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.sun.net.httpserver.HttpServer;

/**
 * Opens a site in a fresh folder for a test class: an install root of its own (discovery.home)
 * with the config store inside it (discovery.configstore), and its primary site administrator.
 */
public final class TestSite
{
    /** The primary site administrator of the test site. */
    public static final String ADMIN = "siteadmin";
    public static final String ADMIN_PASSWORD = "siteadmin-secret";

    private TestSite()
    {
    }

    public static SiteManager open() throws Exception
    {
        File home = Files.createTempDirectory("discovery-test").toFile();
        File store = new File(home, "config-store");
        System.setProperty("discovery.home", home.getAbsolutePath());
        System.setProperty("discovery.configstore", store.getAbsolutePath());
        return SiteManager.createSite(ADMIN, ADMIN_PASSWORD);
    }

    /** A listener on the loopback address, started, that stands at a machine's admin URL. */
    public static HttpServer startAdminListener() throws IOException
    {
        HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        admin.start();
        return admin;
    }

    /** Registers this machine with the site, its admin URL at /admin on that listener. */
    public static ServerMachine registerLocalMachine(SiteManager site, HttpServer admin) throws Exception
    {
        ServerMachine machine = new ServerMachine(AGSIPUtil.getFQLocalHost());
        machine.setAdminURL("http://127.0.0.1:" + admin.getAddress().getPort() + "/admin");
        site.getServerMachineManager().registerServerMachineLocal(machine);
        return machine;
    }
}
