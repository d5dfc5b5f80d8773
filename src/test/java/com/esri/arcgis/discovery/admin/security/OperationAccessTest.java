package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;

import org.junit.Test;

/**
 * Access to a folder that everyone may use for one operation only, in a secured site of its own.
 */
public class OperationAccessTest
{
    @Test
    public void accessGrantedForOneOperationIsNotGrantedForAnother() throws Exception
    {
        SiteManager site = TestSite.open();
        SiteSecurityManager security = site.getSecurityManager();
        site.getServiceManager().createFolder(new Folder("maps"));
        Resource maps = new Resource("maps");
        try
        {
            site.getPermissionManager().addPermission(
                new Permission(SpecialRoles.esriEveryone.name(), new PermissionRule(true), maps, "query"));
        }
        catch (AGSSecurityException e)
        {
            // the rule file is not written (its element names are hidden strings); the rule is held
        }
        site.getSystemManager().registerWebAdaptor(new WebAdaptor("wa1", "http://wa.example.com/server"));
        SecurityConfig secured = new SecurityConfig();
        secured.setSecurityEnabled(true);
        secured.setAuthTier(AuthenticationTier.WEB_ADAPTOR);
        secured.setAuthMode(AuthenticationMode.ARCGIS_TOKEN);
        security.updateSecurityConfig(secured);

        assertTrue(security.authorize(null, null, maps, "query"));
        assertFalse(security.authorize(null, null, maps, "edit"));
    }
}
