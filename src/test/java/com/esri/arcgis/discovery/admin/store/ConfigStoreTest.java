/*
 * Checks that a ConfigStore keeps what it is given on disk, so that a second ConfigStore opened on
 * the same root reads back machines, clusters, folders and services equal to those written. It
 * also checks that the per-machine locks can be taken twice by their holder and are refused to
 * another store until every hold is released. Each test works in folders made by the
 * TemporaryFolder rule. The system properties it sets are cleared after each test.
 */
package com.esri.arcgis.discovery.admin.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigStoreTest
{
    /**
     * Gives each test a fresh directory tree, deleted by JUnit afterwards, so stores from
     * different tests never share files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void forgetSettings()
    {
        // Cleared after each test because system properties are JVM-wide: a store root or install
        // home left set would reach later tests in the same JVM.
        System.clearProperty("discovery.configstore");
        System.clearProperty("discovery.home");
    }

    @Test
    public void objectsPutByOneStoreAreReadBackByAnother() throws Exception
    {
        // A service needs its type registered (etc/servicetypes under the install root) and the
        // site's store open (it reads the server directories when it is read back).
        File home = temp.newFolder("home");
        File types = new File(home, "etc" + File.separator + "servicetypes");
        types.mkdirs();
        Files.write(new File(types, "types.xml").toPath(),
            "<Types><ServerObjectType><Name>MapServer</Name></ServerObjectType></Types>".getBytes(StandardCharsets.UTF_8));
        // Both properties are set before any of the objects below are built, written or read.
        System.setProperty("discovery.home", home.getPath());
        File root = temp.newFolder("store");
        System.setProperty("discovery.configstore", root.getPath());

        ServerMachine machine = new ServerMachine("m1.example.com");
        machine.setAdminURL("https://m1.example.com:6443/admin");
        machine.setConfiguredState(State.STARTED);
        // The synchronize flag is asserted again directly after the read-back, besides the JSON
        // comparison.
        machine.setSynchronize(true);

        ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.TCP);
        protocol.setTCPClusterPort(4000);
        ClusterInfo info = new ClusterInfo("c1");
        info.setProtocol(protocol);
        info.setConfiguredState(State.STARTED);
        Cluster cluster = new Cluster(info);
        // The cluster lists m1.example.com, the same host name as the machine put into the store.
        cluster.addMachine("m1.example.com");

        Folder folder = new Folder("f1");
        folder.setDescription("maps");
        folder.setWebEncrypted(true);

        Service service = new Service("MapServer");
        service.setName("roads");
        service.setDescription("road map");
        service.setCapabilities("Map");
        service.setClusterName("c1");
        service.setRecycleStartTime("01:30");

        // Writes go through this instance and reads through a second one over the same root, so
        // the reads come from an instance that did none of the writes.
        ConfigStore writer = new ConfigStore(root);
        writer.putServerMachine(machine);
        writer.putCluster(cluster);
        writer.putFolder(folder);
        // The service is put under folder f1, which is put just before it.
        writer.putService("f1", service);

        ConfigStore reader = new ConfigStore(root);
        // Compared as JSON through assertSameJSON, so a different key order in the serialized text
        // does not fail the test.
        assertSameJSON(ServerMachine.toJSON(machine), ServerMachine.toJSON(reader.getServerMachine("m1.example.com")));
        assertTrue(reader.getServerMachine("m1.example.com").isSynchronize());
        assertSameJSON(Cluster.toJSON(cluster), Cluster.toJSON(reader.getCluster("c1")));
        assertEquals(State.STARTED, reader.getClusterInfo("c1").getConfiguredState());
        Folder readFolder = reader.getFolder("f1");
        assertEquals("f1", readFolder.getName());
        assertEquals("maps", readFolder.getDescription());
        assertTrue(readFolder.isWebEncrypted());
        // isDefault is compared with the written folder rather than with a fixed value, so the
        // check holds whatever default a new Folder has.
        assertEquals(folder.isDefault(), readFolder.isDefault());
        assertSameJSON(service.toJSON(false), reader.getService("f1", "roads", "MapServer").toJSON(false));
        // Exactly one service in f1 shows that the service was stored once.
        assertEquals(1, reader.getAllServices("f1").length);
    }

    @Test
    public void lockHeldByOneStoreIsRefusedToAnother() throws Exception
    {
        File root = temp.newFolder("locks");
        // Two stores over one root act as two separate holders of the same lock.
        ConfigStore first = new ConfigStore(root);
        ConfigStore second = new ConfigStore(root);

        first.acquireServerMachineLock("m1", 0);
        // The same store takes the lock a second time without failing; the second argument is a
        // wait, 0 here and 200 below.
        first.acquireServerMachineLock("m1", 0);
        try
        {
            // The other store must get an AdminException while the first one holds the lock.
            second.acquireServerMachineLock("m1", 200);
            fail("the lock is held by the first store");
        }
        catch (AdminException expected)
        {
        }
        // One release after two acquires still leaves the lock held, as the next attempt shows.
        first.releaseServerMachineLock("m1");
        try
        {
            second.acquireServerMachineLock("m1", 0);
            fail("the first store took the lock twice and let go once");
        }
        catch (AdminException expected)
        {
        }
        // The second release frees the lock, and only then can the second store take it and
        // release it.
        first.releaseServerMachineLock("m1");
        second.acquireServerMachineLock("m1", 0);
        second.releaseServerMachineLock("m1");
    }

    /**
     * Both arguments use the project's own JSON class. They are reparsed with org.json from their
     * string form and compared with similar, which ignores key order: {"a":1,"b":2} and
     * {"b":2,"a":1} pass.
     */
    private static void assertSameJSON(com.esri.arcgis.discovery.json.JSONObject expected,
        com.esri.arcgis.discovery.json.JSONObject actual)
    {
        JSONObject e = new JSONObject(expected.toString());
        JSONObject a = new JSONObject(actual.toString());
        assertTrue("expected " + e + " but was " + a, e.similar(a));
    }
}
