/*
 * Tests a site's portal federation and portal item calls against a local PortalStub that is
 * started once for the whole class. start() starts the stub, adds a publisher user and keeps its
 * token, registers a server with the stub over HTTP to get a server id, and then opens the test
 * site; every test shares these static fields, and stop() shuts the stub down. Each test records
 * the stub's request count before it acts and compares it afterwards, so the failures it expects
 * are shown to happen in the site before any request reaches the portal.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.security.portal.AddItemRequest;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.portalstub.PortalStub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Federation with a portal and portal items, against the replacement portal of
 * stubs/ (PortalStub) on 127.0.0.1.
 */
public class PortalJobsTest
{
    private static PortalStub portal;
    private static SiteManager site;
    /**
     * Token the stub issues for publisher1; register sends it, and so do the portal calls in
     * portalItems.
     */
    private static String token;
    /**
     * Id the stub returns for the registered server; portalProperties passes it on as the server
     * id.
     */
    private static String serverId;

    @BeforeClass
    public static void start() throws Exception
    {
        // The stub must be running before register, which posts to the stub's base URL.
        portal = new PortalStub();
        token = portal.addUser("publisher1", "publisher");
        // the portal's administrator registers the site with the portal
        serverId = register("site1", "http://127.0.0.1:9/server");
        site = TestSite.open();
    }

    @AfterClass
    public static void stop()
    {
        portal.stop();
    }

    // the portal properties as a program names them, with ArcGISPortal's property names
    // (the names are hidden strings, "": all values go under one key and the last one put stays)
    private static JSONObject portalProperties(boolean urlLast)
    {
        JSONObject props = new JSONObject();
        props.put(ArcGISPortal.PORTAL_URL_PROP, portal.getBaseUrl());
        props.put(ArcGISPortal.PORTAL_SECRET_KEY_PROP, "shared-secret");
        props.put(ArcGISPortal.SERVER_ID_PROP, serverId);
        props.put(ArcGISPortal.SERVER_URL_PROP, "http://127.0.0.1:9/server");
        props.put(ArcGISPortal.PORTAL_MODE_PROP, "ARCGIS_PORTAL_FEDERATION");
        // With urlLast true the portal URL is put again as the last value. Under the single-key
        // behaviour described above, the URL is then the value kept, which the getPortalUrl check
        // in portalItems relies on.
        if (urlLast)
        {
            props.put(ArcGISPortal.PORTAL_URL_PROP, portal.getBaseUrl());
        }
        return props;
    }

    @Test
    public void federateWithPortal() throws Exception
    {
        SiteSecurityManager security = site.getSecurityManager();
        SecurityConfig sc = new SecurityConfig();
        sc.setSecurityEnabled(true);
        sc.setAuthTier(AuthenticationTier.ARCGIS_PORTAL);
        sc.setAuthMode(AuthenticationMode.ARCGIS_PORTAL_TOKEN);
        sc.setPortalProperties(portalProperties(false));
        // Request count before the update, compared after the catch to show the site sent nothing
        // to the portal.
        int seen = portal.getRequests().size();
        // the server's token and referer for the portal are read under hidden names too: none is
        // found, so the site cannot ask the portal for its registration
        try
        {
            security.updateSecurityConfig(sc);
            fail("federated");
        }
        catch (AdminException e)
        {
            // Matching the cause's message against this log code ties the failure to the
            // federated-server lookup, not to some other error in the update.
            assertEquals(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message(), e.getCause().getMessage());
        }
        assertEquals(seen, portal.getRequests().size());
        // The failed update must leave the stored tier as it was, not the portal tier.
        assertNotEquals(AuthenticationTier.ARCGIS_PORTAL, site.getConfigStore().getSecurityConfig().getAuthTier());
        assertFalse(security.isFederatedServer());
    }

    @Test
    public void portalItems() throws Exception
    {
        SecurityConfig sc = new SecurityConfig();
        sc.setAuthMode(AuthenticationMode.ARCGIS_PORTAL_TOKEN);
        sc.setPortalProperties(portalProperties(true));
        // The portal object is built from this config alone; security is never enabled and no site
        // config is written here.
        final ArcGISPortal agsPortal = ArcGISPortal.getArcGISPortal(sc);
        assertEquals(portal.getBaseUrl(), agsPortal.getPortalUrl());
        final String referer = "http://127.0.0.1";
        final AddItemRequest request = new AddItemRequest().setTitle("Roads").setType("Map Service")
            .setURL("http://127.0.0.1:9/server/rest/services/Roads/MapServer");
        int seen = portal.getRequests().size();
        // every call goes through HttpUtil, which cannot send with the hidden charset and SSL names
        Callable<?>[] calls = {
            () -> agsPortal.testConnection(token, referer),
            () -> agsPortal.addItem(request, token, referer),
            () -> agsPortal.getItem("item1", token, referer),
            () -> { agsPortal.deleteItems(Collections.singletonList("item1"), token, referer); return null; },
            () -> agsPortal.getRegisteredServer(serverId, token, referer),
            () -> agsPortal.getAllRegisteredServers(token, referer),
        };
        // Each call must fail; fail() throws an AssertionError, an Error that catch (Exception)
        // does not catch, so a call that succeeds ends the test.
        for (int i = 0; i < calls.length; i++)
        {
            try
            {
                calls[i].call();
                fail("portal call " + i + " passed");
            }
            catch (Exception e)
            {
                // The IOException may sit anywhere in the cause chain; e.toString() becomes the
                // message if it is absent.
                assertTrue(e.toString(), ExceptionUtil.contains(e, IOException.class));
            }
        }
        assertEquals(seen, portal.getRequests().size());
        // No item may have been stored by addItem, even partly.
        assertTrue(portal.getItems().isEmpty());
    }

    /**
     * Posts a form body with token, name and url to the stub's org servers/register endpoint, then
     * reads and parses the JSON answer. It returns the answer's id.
     */
    private static String register(String name, String url) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(portal.getBaseUrl() + "/orgs/" + portal.getOrgId()
            + "/servers/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream())
        {
            out.write(("token=" + token + "&name=" + name + "&url=" + url).getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a rejected registration fails start()
        // here.
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The whole answer becomes the assertion message when success is false.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getString("id");
    }
}
