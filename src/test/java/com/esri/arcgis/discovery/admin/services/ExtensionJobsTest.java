package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPathExpressionException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server extensions (ExtensionManager) of a site with no services folders. An
 * extension file is a zip with its Config.xml, uploaded as an item; the site's config store keeps
 * the registered files. Reading a Config.xml runs a hidden XPath (""), so registering ends at that
 * query. Unregistering acts on a file that the config store holds.
 */
public class ExtensionJobsTest
{
    private static SiteManager site;
    private static ExtensionManager extensions;

    @BeforeClass
    public static void openSite() throws Exception
    {
        // the uploads whitelist is read from its hidden property key; the system property that the list
        // names adds the extensions a deployment allows
        System.setProperty("uploadFileExtenstionWhitelist", "soe");
        site = TestSite.open();
        extensions = site.getExtensionManager();
        String home = System.getProperty("discovery.home");
        site.getSystemManager().registerDirectory(new ServerDirectory("kml", home + "/kml", ServerDirectoryType.KML));
        site.getSystemManager().registerDirectory(new ServerDirectory("uploads", home + "/uploads", ServerDirectoryType.UPLOADS));
    }

    private static ByteArrayInputStream extensionFile() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            zip.putNextEntry(new ZipEntry("Config.xml"));
            zip.write(("<Configuration><Name>Roads</Name><ServerObjectType><Name>MapServer</Name>"
                + "<ExtensionType><Name>Roads</Name></ExtensionType></ServerObjectType></Configuration>").getBytes("UTF-8"));
            zip.closeEntry();
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void registerAndUpdateEndAtConfigQuery() throws Exception
    {
        Item item = new Item();
        item.setItemName("Roads.soe");
        String itemId = site.getUploadsManager().uploadItem(item, extensionFile());
        try
        {
            extensions.registerExtension(itemId, true);
            fail("registered with a hidden config query");
        }
        catch (AdminException e)
        {
            assertTrue(e.getCause() instanceof XPathExpressionException);
        }
        assertEquals(0, countOf("Roads.soe", extensions.getAllExtensionFilenames()));
        try
        {
            extensions.updateExtension(itemId);
            fail("updated an extension that is not registered");
        }
        catch (AdminException e)
        {
            // refused
        }
    }

    @Test
    public void listAndUnregister() throws Exception
    {
        site.getConfigStore().putExtensionFile("Rails.soe", extensionFile());
        assertEquals(1, countOf("Rails.soe", extensions.getAllExtensionFilenames()));
        extensions.unregisterExtension("Rails.soe");
        assertEquals(0, countOf("Rails.soe", extensions.getAllExtensionFilenames()));
        assertArrayEquals(new Object[0], extensions.getExtensionsInFile("Rails.soe"));
    }

    private static int countOf(String name, String[] names)
    {
        int count = 0;
        for (String each : names)
        {
            count += each.equals(name) ? 1 : 0;
        }
        return count;
    }
}
