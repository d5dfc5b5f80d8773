package com.esri.arcgis.discovery.admin;

import java.io.File;
import java.nio.file.Files;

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
}
