package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SiteManagerTest
{
    @Test
    public void opensSiteOnFreshFolder() throws Exception
    {
        SiteManager site = TestSite.open();
        assertTrue(site.isSiteConfigured());
        assertTrue(site.isSiteReady());
        assertNotNull(site.getConfigStore());
        assertNotNull(site.getAdminTokenManager());
        assertNotNull(site.getPermissionManager());
    }
}
