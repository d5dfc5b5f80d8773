/*
 * Drives SiteSecurityManager through one test site: issuing and validating tokens, the token
 * lifetime, switching the security configuration's tier, mode and SSL, and replacing, disabling
 * and resetting the primary site administrator. open() runs once and adds user tina to the user
 * store, and later tests log in as tina. Every test shares the static site and manager, so state a
 * test leaves behind (the five-minute lifetime, security and SSL settings, the replaced
 * administrator) is seen by any test that runs after it.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tokens, the site's security configuration and its primary site
 * administrator, run through the site as a program would.
 */
public class SiteSecurityConfigJobsTest
{
    private static SiteManager site;
    private static SiteSecurityManager security;

    @BeforeClass
    public static void open() throws Exception
    {
        site = TestSite.open();
        security = site.getSecurityManager();
        User user = new User("tina");
        user.setPassword("tina-pw");
        security.getUserStore().addUser(user);
    }

    @Test
    public void generateToken() throws Exception
    {
        // Arguments are user, password, a request address and two nulls; validating through the
        // site's admin token manager must give back the same user name.
        Token token = security.generateToken("tina", "tina-pw", "requestip", null, null);
        assertEquals("tina", site.getAdminTokenManager().validateToken(token.getToken(), null).getUsername());
        try
        {
            security.generateToken("tina", "wrong", "requestip", null, null);
            fail("a token was issued for a wrong password");
        }
        catch (AdminException expected)
        {
            // A wrong password must be refused with HTTP 401, not merely any error.
            assertEquals(401, expected.getHttpErrorCode());
        }
    }

    @Test
    public void updateTokenConfig() throws Exception
    {
        // The builtin token manager gets a five-minute lifetime under the constant's key.
        security.updateTokenConfig(new TokenManagerConfig("BUILTIN",
            Collections.singletonMap(com.esri.arcgis.discovery.admin.security.impl.AdminTokenManager.TOKEN_EXPIRATION_MINUTES, "5")));
        // The store is read back under the literal property name, so the stored key must equal
        // that name.
        assertEquals("5", site.getConfigStore().getTokenManagerConfig().getAllProperties().get("tokenExpirationMinutes"));
        try
        {
            security.updateTokenConfigLocal();
            fail("the web applications were redeployed");
        }
        catch (AdminException expected)
        {
            // the token manager takes the new lifetime; redeploying the web applications then fails on
            // their hidden file names (every path is the install root itself)
        }
        Token token = security.generateToken("tina", "tina-pw", "requestip", null, null);
        // Expiry is read as epoch milliseconds from the validated token.
        long expires = Long.parseLong(site.getAdminTokenManager().validateToken(token.getToken(), null).getExpires());
        // A token issued after the update must expire within 5 * 60000 = 300000 ms of now; now is
        // taken after issuing, so elapsed time only makes the gap smaller.
        assertTrue(expires - System.currentTimeMillis() <= 5 * 60000L);
    }

    @Test
    public void securityConfiguration() throws Exception
    {
        SecurityConfig config = security.getSecurityConfig();
        // Expects a fresh site, with security and SSL both off.
        assertFalse(config.isSecurityEnabled());
        assertFalse(config.isSslEnabled());

        SecurityConfig secured = new SecurityConfig();
        secured.setSecurityEnabled(true);
        secured.setAuthTier(AuthenticationTier.WEB_ADAPTOR);
        secured.setAuthMode(AuthenticationMode.ARCGIS_TOKEN);
        try
        {
            security.updateSecurityConfig(secured);
            fail("web adaptor tier accepted without a web adaptor key");
        }
        catch (AdminException expected)
        {
            // The refused update must not have turned security on.
            assertFalse(security.getSecurityConfig().isSecurityEnabled());
        }
        // With web adaptor wa1 registered, the same config is accepted.
        site.getSystemManager().registerWebAdaptor(new WebAdaptor("wa1", "http://wa.example.com/server"));
        security.updateSecurityConfig(secured);
        config = security.getSecurityConfig();
        assertTrue(config.isSecurityEnabled());
        assertEquals(AuthenticationTier.WEB_ADAPTOR, config.getAuthTier());
        assertEquals(AuthenticationMode.ARCGIS_TOKEN, config.getAuthMode());
        // A client built with no arguments reads this site's config, where a token is now
        // required.
        assertTrue(new AdminClient().isTokenRequired());
        try
        {
            // Port 1 on the loopback address gives a client that must fail rather than answer from
            // the local config.
            new AdminClient("http://127.0.0.1:1/admin", "token").isTokenRequired();
            fail("a remote client answered from this site's security config");
        }
        catch (AdminClientException expected)
        {
            // only a local client reads the security config
        }

        // The same object is reused, so only the mode and SSL change from the accepted config.
        secured.setAuthMode(AuthenticationMode.HTTP_BASIC);
        secured.setSslEnabled(true);
        try
        {
            security.updateSecurityConfig(secured);
            fail("SSL turned on in a site without machines");
        }
        catch (AdminException expected)
        {
            // the settings are saved first; turning SSL on then finds no local machine (SSLManager)
        }
        // Both changes are persisted even though the update threw.
        assertTrue(security.getSecurityConfig().isSslEnabled());
        assertEquals(AuthenticationMode.HTTP_BASIC, security.getSecurityConfig().getAuthMode());

        // A new config leaves security off; SSL stays on and the HTTP flag is copied, so only the
        // security switch changes.
        SecurityConfig off = new SecurityConfig();
        off.setSslEnabled(true);
        off.setHttpEnabled(security.getSecurityConfig().isHttpEnabled());
        security.updateSecurityConfig(off);
        assertFalse(security.getSecurityConfig().isSecurityEnabled());
    }

    @Test
    public void primarySiteAdministrator() throws Exception
    {
        try
        {
            // Refused while the primary administrator is the only account with admin rights.
            security.disableSuperUserAccount();
            fail("disabled with no other administrator");
        }
        catch (AdminException expected)
        {
        }
        User ann = new User("ann");
        ann.setPassword("ann-pw");
        security.getUserStore().addUser(ann);
        security.getRoleStore().addRole(new Role("admins"));
        security.getRoleStore().assignRoles("ann", Arrays.asList("admins"));
        // ann gets ADMINISTER through role admins, which lets the next disable succeed.
        security.assignPrivilege("admins", Privilege.ADMINISTER);
        security.disableSuperUserAccount();
        // Once disabled, the primary administrator's own credentials no longer validate.
        assertFalse(security.validateUser(TestSite.ADMIN, TestSite.ADMIN_PASSWORD));
        security.enableSuperUserAccount();
        assertTrue(security.validateUser(TestSite.ADMIN, TestSite.ADMIN_PASSWORD));

        User psa = new User("psa");
        psa.setPassword("psa-pw");
        psa.setSecretQuestion("colour?");
        psa.setSecretAnswer("blue");
        // Replaces the account's name, password and secret question and answer all at once.
        security.updateSuperUserAccount(psa);
        assertEquals("psa", security.getSuperUserName());
        assertTrue(security.validateUser("psa", "psa-pw"));
        assertEquals("colour?", security.getSecretQuestion("psa"));

        String jobs = System.getProperty("discovery.home") + File.separator + "jobs";
        // The reset writes the new password under the job registry directory, so it must be
        // registered first.
        site.getSystemManager().registerDirectory(new ServerDirectory("jobs", jobs, ServerDirectoryType.JOBREGISTRY));
        try
        {
            // "red" does not match the stored answer "blue", so nothing is reset.
            security.resetUserPassword("psa", "red");
            fail("reset with a wrong answer");
        }
        catch (AdminException expected)
        {
        }
        security.resetUserPassword("psa", "blue");
        // the new password is left in a file named after the user (its ending is a hidden string)
        String reset = FileUtil.readFileAsString(jobs + File.separator + "psa").trim();
        assertTrue(security.validateUser("psa", reset));
        // The reset password replaces the old one, which then stops validating.
        assertFalse(security.validateUser("psa", "psa-pw"));
    }
}
