/*
 * Checks that a site opened by TestSite in a new temporary folder comes up configured and ready,
 * with its config store and managers, and that it recovers after a reinitialize fails on a broken
 * token-manager file.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.esri.arcgis.discovery.util.FileUtil;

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

    @Test
    public void opensAgainAfterAFailedOpen() throws Exception
    {
        SiteManager site = TestSite.open();
        File tokenManagerConfig = new File(System.getProperty("discovery.configstore"), "site/token-manager.json");
        // An unterminated JSON object makes the token-manager config unreadable for the
        // reinitialize that follows.
        FileUtil.writeStringToFile(tokenManagerConfig.getPath(), "{", true);
        site.reinitialize();
        assertFalse(site.isSiteReady());

        tokenManagerConfig.delete();
        // Queried through the shared instance, readiness returns once the broken file is gone.
        assertTrue(SiteManager.getInstance().isSiteReady());
    }
}
