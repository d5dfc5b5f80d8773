/*
 * Exercises SystemManager on one site opened once for the whole class through TestSite. It covers
 * registering, editing, cleaning and unregistering server directories, and then system properties,
 * web adaptors and their shared key, deployment settings, REST handler settings, a message bus
 * platform service and the licence manager. The static site, system and dirs fields are shared by
 * every test. For this reason each test registers directories under its own name and its own path
 * below discovery.home/dirs.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceType;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class SystemJobsTest
{
    private static SiteManager site;
    private static SystemManager system;
    /**
     * Parent of every directory path the tests register; it is read after TestSite.open, so the
     * discovery.home property is read only once the site is open.
     */
    private static File dirs;

    @BeforeClass
    public static void openSite() throws Exception
    {
        site = TestSite.open();
        system = site.getSystemManager();
        dirs = new File(System.getProperty("discovery.home"), "dirs");
    }

    @Test
    public void directoryRegisterEditUnregister() throws Exception
    {
        File path = new File(dirs, "output");
        // Registration creates the directory on disk.
        system.registerDirectory(new ServerDirectory("output", path.getPath(), ServerDirectoryType.OUTPUT));
        assertTrue(path.isDirectory());
        assertEquals(1, path.list().length); // the site stamp
        ServerDirectory dir = system.getDirectory("output");
        assertEquals(path.getAbsolutePath(), dir.getDirectoryPath());
        // The lookup uses the name in upper case and still finds the directory named output.
        assertEquals("output", system.getDirectoryByNameAndType("OUTPUT", ServerDirectoryType.OUTPUT).getName());

        dir.setCleanupMode(ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED);
        dir.setMaxFileAge(30);
        // The edit is saved, as the max file age of 30, read back through a new getDirectory,
        // shows.
        system.editDirectory(dir);
        assertEquals(30, system.getDirectory("output").getMaxFileAge());

        // a new path is refused: the file-name check is against an emptied string, which every name contains
        dir.setDirectoryPath(new File(dirs, "moved").getAbsolutePath());
        try
        {
            system.editDirectory(dir);
            fail();
        }
        catch (AdminException e)
        {
            // After the refusal the stored path is still the old one, so a failed edit saves
            // nothing.
            assertEquals(path.getAbsolutePath(), system.getDirectory("output").getDirectoryPath());
        }

        system.unregisterDirectory("output");
        assertNull(system.getDirectory("output"));
        // Unregistering removes the registration and empties the directory, stamp included, while
        // the directory itself remains, since list returns an empty array rather than null.
        assertEquals(0, path.list().length);
    }

    @Test
    public void refusedRegistrationLeavesTheRegisteredDirectory() throws Exception
    {
        File path = new File(dirs, "cache");
        system.registerDirectory(new ServerDirectory("cache", path.getPath(), ServerDirectoryType.CACHE));
        // The first case reuses the registered name with a new path; the second uses a new name
        // with the registered path. Both must fail.
        String[] registered = { "cache", "cache2" };
        String[] paths = { new File(dirs, "cache2").getPath(), path.getPath() };
        for (int i = 0; i < 2; i++)
        {
            try
            {
                system.registerDirectory(new ServerDirectory(registered[i], paths[i], ServerDirectoryType.CACHE));
                fail();
            }
            catch (AdminException e)
            {
                assertNotNull(system.getDirectory("cache"));
                // After each refusal cache is still registered and its directory holds only its
                // stamp, so the failed call neither replaced it nor wrote into it.
                assertEquals(1, path.list().length);
            }
        }
        // Neither refused attempt registered cache2.
        assertNull(system.getDirectory("cache2"));
    }

    @Test
    public void cleaningDeletesExpiredFiles() throws Exception
    {
        File path = new File(dirs, "clean");
        ServerDirectory dir = new ServerDirectory("clean", path.getPath(), ServerDirectoryType.OUTPUT);
        dir.setCleanupMode(ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED);
        dir.setMaxFileAge(1);
        system.registerDirectory(dir);
        File jobs = new File(path, "job1");
        jobs.mkdirs();
        File old = new File(jobs, "old.txt");
        File fresh = new File(path, "fresh.txt");
        Files.write(old.toPath(), "o".getBytes());
        Files.write(fresh.toPath(), "f".getBytes());
        // With a max age of 1, backdating old.txt by 10 minutes makes it the expired file, while
        // fresh.txt keeps its current time.
        old.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
        system.getDirectory("clean").clean();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        // Cleaning deletes the expired file inside job1 but leaves the job1 directory in place.
        assertTrue(jobs.isDirectory());
    }

    @Test
    public void systemProperties() throws Exception
    {
        // The properties are given as a JSON string and read back by the WEB_CONTEXT_URL key.
        system.setProperties(new SystemProperties("{\"WebContextURL\":\"https://gis.example.com/server\"}"));
        assertEquals("https://gis.example.com/server", system.getProperties().getString(SystemProperties.WEB_CONTEXT_URL));
    }

    @Test
    public void webAdaptors() throws Exception
    {
        WebAdaptorConfig config = system.registerWebAdaptor(new WebAdaptor("wa1", "https://gis.example.com/server"));
        assertNotNull(config.getSharedKey());
        // A second web adaptor gets the same shared key as the first, so the key is shared by the
        // site's adaptors rather than made per adaptor.
        assertEquals(config.getSharedKey(), system.registerWebAdaptor(new WebAdaptor("wa2", "https://b.example.com/server")).getSharedKey());
        assertEquals("https://gis.example.com/server", system.getWebAdaptor("wa1").getURL());
        assertEquals(2, system.getAllWebAdaptors().length);
        // Replacing the config sets the shared key read back afterwards to key2.
        system.updateWebAdaptorConfig(new WebAdaptorConfig("key2"));
        assertEquals("key2", system.getWebAdaptorConfig().getSharedKey());
        system.unregisterWebAdaptor("wa1");
        assertNull(system.getWebAdaptor("wa1"));
        // Unregistering wa1 leaves only wa2.
        assertEquals(1, system.getAllWebAdaptors().length);
    }

    @Test
    public void deploymentConfig() throws Exception
    {
        DeploymentConfig config = new DeploymentConfig();
        config.setAppServer("inprocess");
        system.setDeploymentConfig(config);
        assertEquals("inprocess", system.getDeploymentConfig().getAppServer());
        // Optimized cluster reads back as enabled, although only the app server was set.
        assertTrue(system.getDeploymentConfig().optimizedClusterEnabled());
    }

    @Test
    public void restHandlerSettings() throws Exception
    {
        RestConfigManager.setHandlerConfigParams(Collections.singletonMap(RestConfigManager.LOG_LEVEL, "FINE"));
        assertEquals("FINE", RestConfigManager.getHandlerConfigParams().get(RestConfigManager.LOG_LEVEL));
        RestConfigManager.enableServicesDirectory(false);
        assertFalse(RestConfigManager.isServicesDirectoryEnabled());
        RestConfigManager.enableServicesDirectory(true);
        assertTrue(RestConfigManager.isServicesDirectoryEnabled());
        // The LOG_LEVEL set first survives both services-directory toggles.
        assertEquals("FINE", RestConfigManager.getHandlerConfigParams().get(RestConfigManager.LOG_LEVEL));

        // a store where no handler settings were put yet
        assertTrue(new File(System.getProperty("discovery.configstore"), "site/handlers.json").delete());
        // With handlers.json removed, disabling still takes effect and reads back as disabled.
        RestConfigManager.enableServicesDirectory(false);
        assertFalse(RestConfigManager.isServicesDirectoryEnabled());
    }

    /** No message bus is installed here, so its status script cannot run: its state is unknown, not started. */
    @Test
    public void messageBusStatusFailsWhenItsScriptCannotRun() throws Exception
    {
        JSONObject definition = new JSONObject();
        definition.put(PlatformServiceFactory.TYPE, PlatformServiceType.MESSAGE_BUS.name());
        // The factory builds the platform service from a JSON definition whose TYPE key holds the
        // enum constant's name.
        PlatformService bus = PlatformServiceFactory.getInstance().create(definition);
        try
        {
            // status must throw; if it returns, its value goes into the failure message.
            fail("status " + bus.status());
        }
        catch (AdminException e)
        {
            // expected
        }
    }

    @Test
    public void licenceIsRefused() throws Exception
    {
        LicenseManager licenses = site.getLicenseManger();
        try
        {
            // The query for version 11.1 must throw an AdminException that carries a message.
            licenses.queryLicenses("11.1");
            fail();
        }
        catch (AdminException e)
        {
            assertNotNull(e.getMessage());
        }
        // isLicensed then reports false for the same version.
        assertFalse(licenses.isLicensed("11.1"));
    }
}
