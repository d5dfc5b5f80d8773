package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The folders and services of a one-machine site, through SiteManager.
 * The site has no licence, so ServiceManager.initialize is refused at its licence query: the jobs
 * that read the licence's edition (create, list, a summary of a whole folder) end at that refusal.
 * The other service jobs act on a service that the site's config store already holds (put there
 * with ConfigStore.putService, since create cannot run).
 */
public class FolderAndServiceJobsTest
{
    private static SiteManager site;
    private static ServiceManager services;
    private static ConfigStore store;
    private static String home;

    @BeforeClass
    public static void openSite() throws Exception
    {
        // the item info upload whitelist is read from its hidden property key; the system property that
        // the list names adds the extensions a deployment allows
        System.setProperty("uploadItemInfoFileExtenstionWhitelist", "png");
        site = TestSite.open();
        services = site.getServiceManager();
        store = site.getConfigStore();
        home = System.getProperty("discovery.home");
        site.getSystemManager().registerDirectory(new ServerDirectory("input", home + "/input", ServerDirectoryType.INPUT));
        site.getSystemManager().registerDirectory(new ServerDirectory("index", home + "/index", ServerDirectoryType.INDEX));
        services.createFolder(new Folder("maps"));
    }

    /** The recycle start time is given: its default is hidden (""), which does not read back as a time. */
    private static Service mapService(String name, String description) throws Exception
    {
        return new Service("{\"serviceName\":\"" + name + "\",\"type\":\"MapServer\",\"capabilities\":\"Map\","
            + "\"recycleStartTime\":\"01:30\",\"description\":\"" + description + "\",\"properties\":{}}", false);
    }

    /** A map service in folder "maps" as the config store of a site holds it, with its input directory. */
    private static List<FQServiceName> storedService(String name) throws Exception
    {
        store.putService("maps", mapService(name, ""));
        services.createServiceInputDir("maps", name, "MapServer");
        return Arrays.asList(new FQServiceName("maps", name, "MapServer"));
    }

    private static void assertRefused(String what, Job job) throws Exception
    {
        try
        {
            job.run();
            fail(what);
        }
        catch (AdminException e)
        {
            // refused
        }
    }

    private interface Job
    {
        void run() throws Exception;
    }

    @Test
    public void foldersCreateEditGetList() throws Exception
    {
        Folder parks = new Folder("parks");
        parks.setDescription("city parks");
        services.createFolder(parks);
        assertEquals("city parks", services.getFolder("parks").getDescription());
        boolean listed = false;
        for (Folder folder : services.getAllFolders())
        {
            listed |= folder.getName().equals("parks");
        }
        assertTrue(listed);

        Folder edited = new Folder("parks");
        edited.setDescription("all parks");
        services.editFolder(edited);
        assertEquals("all parks", services.getFolder("parks").getDescription());

        assertRefused("created twice", () -> services.createFolder(new Folder("parks")));
        assertRefused("edited a missing folder", () -> services.editFolder(new Folder("missing")));
        assertNull(services.getFolder("missing"));
    }

    /** Deleting a folder deletes its services too; a default folder is kept. */
    @Test
    public void deleteServiceAndFolder() throws Exception
    {
        services.deleteServices(storedService("Ferries"));
        assertNull(services.getService("maps", "Ferries", "MapServer"));

        // a feature service's removal is handed to the data store, and completes
        store.putService("maps", new Service("{\"serviceName\":\"Stops\",\"type\":\"FeatureServer\","
            + "\"recycleStartTime\":\"01:30\",\"properties\":{}}", false));
        services.deleteServices(Arrays.asList(new FQServiceName("maps", "Stops", "FeatureServer")));
        assertFalse(store.existsService("maps", "Stops", "FeatureServer"));

        services.createFolder(new Folder("old"));
        store.putService("old", mapService("Piers", ""));
        services.deleteFolder("old");
        assertNull(services.getFolder("old"));
        assertFalse(store.existsService("old", "Piers", "MapServer"));

        Folder kept = new Folder("kept");
        kept.setIsDefault(true);
        services.createFolder(kept);
        assertRefused("deleted a default folder", () -> services.deleteFolder("kept"));
        assertNotNull(services.getFolder("kept"));
    }

    @Test
    public void createAndListEndAtLicenceRefusal() throws Exception
    {
        assertRefused("initialized without a licence", () -> services.initialize(store, site));
        assertRefused("created without a licence", () -> services.createService("maps", mapService("Bridges", ""), false));
        assertFalse(store.existsService("maps", "Bridges", "MapServer"));
        assertRefused("listed without a licence", () -> services.getAllServices("maps"));
    }

    @Test
    public void getAndEditService() throws Exception
    {
        storedService("Streets");
        assertEquals("Map", services.getService("maps", "Streets", "MapServer").getCapabilities());
        assertNull(services.getService("maps", "Missing", "MapServer"));

        services.editService("maps", mapService("Streets", "edited"));
        assertEquals("edited", services.getService("maps", "Streets", "MapServer").getDescription());
        // the same type, named by another string, keeps the service's settings
        Service streets = services.getService("maps", "Streets", "MapServer");
        streets.setType(new String("MapServer"));
        assertEquals("Map", streets.getCapabilities());
        assertRefused("edited a missing service", () -> services.editService("maps", mapService("Missing", "")));
    }

    @Test
    public void renameService() throws Exception
    {
        storedService("Rivers");
        storedService("Canals");
        assertNull(services.renameService("maps", "Rivers", "MapServer", "Lakes"));
        assertNull(services.getService("maps", "Rivers", "MapServer"));
        assertNotNull(services.getService("maps", "Lakes", "MapServer"));
        assertTrue(new File(home + "/input/maps/Lakes.MapServer").isDirectory());

        assertRefused("renamed onto another service", () -> services.renameService("maps", "Lakes", "MapServer", "Canals"));
        assertNotNull(services.getService("maps", "Lakes", "MapServer"));
    }

    @Test
    public void statusStartStop() throws Exception
    {
        List<FQServiceName> trails = storedService("Trails");
        assertEquals(State.STOPPED, services.getServiceStatus("maps", "Trails", "MapServer").getRealTimeState());

        assertEquals(1, services.startServices(trails).size());
        Status started = services.getServiceStatus("maps", "Trails", "MapServer");
        assertEquals(State.STARTED, started.getConfiguredState());
        assertEquals(State.STARTED, started.getRealTimeState());

        services.stopServices(trails);
        assertEquals(State.STOPPED, services.getServiceStatus("maps", "Trails", "MapServer").getConfiguredState());
        assertRefused("status of a missing service", () -> services.getServiceStatus("maps", "Missing", "MapServer"));
    }

    /**
     * One entry per machine of the site. The local machine is put in the store only for this test:
     * while a machine is registered, the REST cache clearing that folder and service changes run
     * posts to it, and that post fails on this site (see the report).
     */
    @Test
    public void serviceStats() throws Exception
    {
        storedService("Buses");
        assertEquals(0, services.getServiceStats("maps", "Buses", "MapServer").length);
        String local = AGSIPUtil.getFQLocalHost();
        store.putServerMachine(new ServerMachine(local));
        try
        {
            ServiceStatInfo[] stats = services.getServiceStats("maps", "Buses", "MapServer");
            assertEquals(1, stats.length);
            assertTrue(stats[0].isStatisticsAvailable());
        }
        finally
        {
            store.removeServerMachine(local);
        }
        assertRefused("stats of a missing service", () -> services.getServiceStats("maps", "Missing", "MapServer"));
    }

    /** Named services are summarized; a whole folder needs its list, which ends at the licence refusal. */
    @Test
    public void servicesSummary() throws Exception
    {
        store.putService("maps", mapService("Trams", "tram lines"));
        FQServiceName trams = new FQServiceName("maps", "Trams", "MapServer");
        FQServiceName missing = new FQServiceName("maps", "Missing", "MapServer");
        ServiceSummary[] summary = services.generateServicesSummary("maps", new FQServiceName[] { trams, missing }, null);
        assertEquals(1, summary.length);
        assertEquals("Trams", summary[0].getServiceName());
        assertEquals("tram lines", summary[0].getDescription());
        assertEquals(State.STOPPED, summary[0].getStatus().getConfiguredState());
        assertRefused("summarized a folder without a licence", () -> services.generateServicesSummary("maps", null, null));
    }

    @Test
    public void itemInfoAndUpload() throws Exception
    {
        storedService("Parcels");
        assertNull(services.getServiceItemInfo("maps", "Parcels", "MapServer"));
        services.updateServiceItemInfo("maps", "Parcels", "MapServer", new ServiceItemInfo("{\"title\":\"Parcels\",\"tags\":[\"land\"]}"));
        assertEquals("Parcels", services.getServiceItemInfo("maps", "Parcels", "MapServer").toJSON().getString("title"));

        services.uploadServiceItem("maps", "Parcels", "MapServer", "thumbnail", "parcels.png",
            new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        assertEquals(3, services.getServiceItemInfoUploadedContent("maps", "Parcels", "MapServer", "thumbnail/parcels.png").length());
        assertRefused("uploaded a file type not allowed", () -> services.uploadServiceItem("maps", "Parcels", "MapServer",
            "thumbnail", "parcels.exe", new ByteArrayInputStream(new byte[] { 1 })));
        assertNull(services.getServiceItemInfoUploadedContent("maps", "Parcels", "MapServer", "thumbnail/parcels.exe"));

        services.deleteServiceItemInfo("maps", "Parcels", "MapServer");
        assertNull(services.getServiceItemInfo("maps", "Parcels", "MapServer"));
    }

    /** The search-service type is hidden, so registering data sources is refused for every type. */
    @Test
    public void searchDataSources() throws Exception
    {
        storedService("Docs");
        DataSources sources = services.getSearchServiceDataSources("maps", "Docs");
        assertTrue(sources.getDataPaths().isEmpty());
        assertRefused("registered data sources", () -> services.registerSearchServiceDataSources("maps", "Docs", "MapServer",
            new DataSources(Arrays.asList(home + "/docs"))));
    }
}
