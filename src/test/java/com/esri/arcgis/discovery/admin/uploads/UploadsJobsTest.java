/*
 * Exercises UploadsManager on a site opened once per class, with a KML directory and an uploads
 * directory registered under discovery.home/dirs. It checks multi-part uploads committed in
 * numeric part order and single uploads listed and deleted. It also checks refused names, part
 * paths, unknown items, URL downloads and oversized service parts, and where service items are
 * placed. Each refusal is checked by its effect on disk or in the part list as well as by the
 * AdminException. Each test uses its own item names, so files left by one do not collide with
 * another's.
 */
package com.esri.arcgis.discovery.admin.uploads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class UploadsJobsTest
{
    // The extension whitelist is read under an emptied key: the one setting there is what it allows.
    private static final String EXT = "." + AdminProperties.get("");

    private static UploadsManager uploads;
    private static File kml;
    private static File uploadsDir;

    @BeforeClass
    public static void openSite() throws Exception
    {
        SiteManager site = TestSite.open();
        String home = System.getProperty("discovery.home");
        kml = new File(home, "dirs/kml");
        uploadsDir = new File(home, "dirs/uploads");
        // Both directories are registered before any test runs, since items are written into them.
        site.getSystemManager().registerDirectory(new ServerDirectory("kml", kml.getPath(), ServerDirectoryType.KML));
        site.getSystemManager().registerDirectory(new ServerDirectory("uploads", uploadsDir.getPath(), ServerDirectoryType.UPLOADS));
        uploads = site.getUploadsManager();
    }

    private static ByteArrayInputStream bytes(String text)
    {
        // Uses the platform default charset; the tests send only ASCII text, so the bytes are the
        // same under any common default.
        return new ByteArrayInputStream(text.getBytes());
    }

    // Every item name contains the emptied KML extension, so items are written to the KML directory.
    @Test
    public void partsAreCommittedInNumericOrder() throws Exception
    {
        String id = uploads.registerItem("parts" + EXT, "in parts");
        uploads.uploadPart(id, "10", bytes("C"));
        uploads.uploadPart(id, "2", bytes("B"));
        uploads.uploadPart(id, "1", bytes("A"));
        // Parts are listed by numeric value, so 10 comes after 2, where a string sort would give
        // 1, 10, 2.
        assertArrayEquals(new String[] { "1", "2", "10" }, uploads.listItemParts(id));
        // Commit joins the parts in that order, A then B then C, into ABC, and then removes them,
        // as the empty part list shows.
        uploads.commitItem(id, null, null);
        Item item = uploads.getItem(id);
        assertTrue(item.isCommitted());
        // The committed file takes the item's name and sits in the item's path on the server.
        assertEquals("ABC", new String(Files.readAllBytes(new File(item.getPathOnServer(), "parts" + EXT).toPath())));
        assertEquals(0, uploads.listItemParts(id).length);
    }

    @Test
    public void uploadListAndDelete() throws Exception
    {
        Item item = new Item();
        item.setItemName("single" + EXT);
        String id = uploads.uploadItem(item, bytes("xyz"));
        assertTrue(uploads.hasItem(id));
        assertTrue(new File(kml, "single" + EXT).isFile());
        boolean listed = false;
        for (Item each : uploads.getAllItems())
        {
            // The |= keeps listed true once any item matches the id.
            listed |= id.equals(each.getItemID());
        }
        assertTrue(listed);
        Item again = new Item();
        again.setItemName("single" + EXT);
        try
        {
            // A second upload with the same name is refused, and the first file keeps its bytes
            // xyz.
            uploads.uploadItem(again, bytes("other"));
            fail();
        }
        catch (AdminException e)
        {
            assertEquals("xyz", new String(Files.readAllBytes(new File(kml, "single" + EXT).toPath())));
        }
        // Deleting removes both the item record and its file.
        uploads.deleteItem(id);
        assertFalse(uploads.hasItem(id));
        assertFalse(new File(kml, "single" + EXT).exists());
    }

    @Test
    public void refusedNamesAndParts() throws Exception
    {
        try
        {
            uploads.registerItem("notes.txt", null);
            fail();
        }
        catch (AdminException e)
        {
            // not in the whitelist
        }
        String id = uploads.registerItem("guarded" + EXT, null);
        try
        {
            // A part name containing .. is refused, and no file named 1 appears in the parent of
            // the KML directory.
            uploads.uploadPart(id, "../1", bytes("x"));
            fail();
        }
        catch (AdminException e)
        {
            assertFalse(new File(kml.getParentFile(), "1").exists());
        }
        try
        {
            // Parts for an id that was never registered are refused.
            uploads.uploadPart("no-such-item", "1", bytes("x"));
            fail();
        }
        catch (AdminException e)
        {
            // not registered
        }
    }

    // The download goes through HttpUtil, whose protocol name is an emptied string: no connection is made.
    @Test
    public void uploadFromUrlIsRefused() throws Exception
    {
        // Counts the requests the local server receives; the lambda can change an array element
        // but not a local int.
        final int[] requests = { 0 };
        // Port 0 lets the system pick a free port, which getAddress gives back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            requests[0]++;
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("abc".getBytes());
            exchange.close();
        });
        server.start();
        try
        {
            Item item = new Item();
            item.setItemName("remote" + EXT);
            uploads.uploadItem(item, "http://127.0.0.1:" + server.getAddress().getPort() + "/remote" + EXT, null, null);
            fail();
        }
        catch (AdminException e)
        {
            assertEquals(0, requests[0]);
            assertFalse(new File(kml, "remote" + EXT).exists());
        }
        finally
        {
            // Stopped in finally so that the server ends whether or not the assertions pass.
            server.stop(0);
        }
    }

    @Test
    public void servicePartOverTheServiceLimitIsRefused() throws Exception
    {
        // The service Big is put straight into the store under folder maps with a
        // maxUploadFileSize of 1, so that registerServiceItem finds it together with that limit.
        SiteManager.getInstance().getConfigStore().putService("maps", new Service("{\"serviceName\":\"Big\","
            + "\"type\":\"MapServer\",\"capabilities\":\"Map\",\"recycleStartTime\":\"01:30\","
            + "\"maxUploadFileSize\":1,\"properties\":{}}", false));
        String id = uploads.registerServiceItem("big" + EXT, "maps", "Big", "MapServer", null);
        uploads.uploadPart(id, "1", bytes("small"));
        try
        {
            // The first part was accepted; this one of 1024 * 1024 zero bytes is refused, which
            // leaves only part 1 listed.
            uploads.uploadPart(id, "2", new ByteArrayInputStream(new byte[1024 * 1024]));
            fail();
        }
        catch (AdminException e)
        {
            assertArrayEquals(new String[] { "1" }, uploads.listItemParts(id));
        }
    }

    @Test
    public void serviceItemUpload() throws Exception
    {
        Item item = new Item();
        item.setItemName("data" + EXT);
        String id = uploads.uploadServiceItem(item, "maps", "Roads", "MapServer", bytes("q"));
        File dir = new File(uploads.getItem(id).getPathOnServer());
        // Service items go under services/<folder>/<service>.<type>/<item id> in the uploads
        // directory, here services/maps/Roads.MapServer/<id>.
        assertEquals(new File(uploadsDir, "services/maps/Roads.MapServer/" + id).getAbsolutePath(), dir.getPath());
        assertTrue(new File(dir, "data" + EXT).isFile());
        // deleting looks for the file in the KML directory (every name has the emptied KML extension): refused
        try
        {
            uploads.deleteItem(id);
            fail();
        }
        catch (AdminException e)
        {
            // The refused delete leaves the item registered.
            assertTrue(uploads.hasItem(id));
        }
    }
}
