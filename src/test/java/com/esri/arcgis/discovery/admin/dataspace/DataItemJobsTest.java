/*
 * Registers, finds, edits, references, encrypts and validates data items through the dataspace
 * manager of one site opened for the class. Every test works on the single item at path "". The
 * @Before step unregisters that item, so each test starts with no item whatever an earlier test
 * left.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The item-path pattern is an emptied string, so "" is the one path a data item can have (a root item).
 */
public class DataItemJobsTest
{
    /**
     * Shared by all tests and set once after the site opens.
     */
    private static DataspaceManager dataspace;

    @BeforeClass
    public static void openSite() throws Exception
    {
        SiteManager site = TestSite.open();
        dataspace = site.getDataspaceManager();
    }

    @Before
    public void noItem() throws Exception
    {
        // Unregistering a missing item returns DOES_NOT_EXIST rather than throwing, as the first
        // test checks, so this step is harmless when there is nothing to remove.
        dataspace.unregisterItem("");
    }

    private static DataItem folder()
    {
        // Builds a new folder item on each call, with its info holding the folder location under
        // the key path.
        return new DataItem.Builder("", DataItemType.FOLDER)
            .info(new JSONObject("{\"path\":\"/data/shared\"}")).build();
    }

    @Test
    public void registerFindEditUnregister() throws Exception
    {
        assertEquals(DataItemRegisterResult.SUCCESS, dataspace.registerItem(folder()));
        // A second registration at the same path reports EXISTS.
        assertEquals(DataItemRegisterResult.EXISTS, dataspace.registerItem(folder()));
        DataItem found = dataspace.findItemByPath("");
        assertEquals(DataItemType.FOLDER, found.getType());
        assertEquals("/data/shared", found.getInfo().getString("path"));
        // The single item counts both as a root item and as a FOLDER match.
        assertEquals(1, dataspace.getRootItems().size());
        assertEquals(1, dataspace.findItems(DataItemFilter.newTypesOnlyFilter(Arrays.asList(DataItemType.FOLDER))).size());

        // An edit by path changes the stored type, so the FOLDER-only filter then finds nothing.
        dataspace.editItem(new DataItem.Builder("", DataItemType.BIG_DATA_FOLDER).build());
        assertEquals(DataItemType.BIG_DATA_FOLDER, dataspace.findItemByPath("").getType());
        assertEquals(0, dataspace.findItems(DataItemFilter.newTypesOnlyFilter(Arrays.asList(DataItemType.FOLDER))).size());

        // SUCCESS comes once; after that the item is gone and a second unregister reports
        // DOES_NOT_EXIST.
        assertEquals(DataItemUnregisterResult.SUCCESS, dataspace.unregisterItem(""));
        assertNull(dataspace.findItemByPath(""));
        assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, dataspace.unregisterItem(""));
        try
        {
            // The builder rejects the path when it is constructed, before build is called.
            new DataItem.Builder("/fileShares/data", DataItemType.FOLDER);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            // any other path is invalid
        }
    }

    @Test
    public void references() throws Exception
    {
        dataspace.registerItem(folder());
        // addReference returns true, and the item's references then hold exactly that one string.
        assertTrue(dataspace.addReference("", "/services/maps/Roads.MapServer"));
        assertEquals(Collections.singletonList("/services/maps/Roads.MapServer"),
            Arrays.asList(dataspace.findItemByPath("").getReferences().toArray()));
        // Removing the reference returns true and leaves the list empty.
        assertTrue(dataspace.removeReference("", "/services/maps/Roads.MapServer"));
        assertEquals(0, dataspace.findItemByPath("").getReferences().size());
    }

    // The list of secret fields is read under an emptied key, so it is given under "".
    @Test
    public void secretsAreStoredEncrypted() throws Exception
    {
        dataspace.registerItem(new DataItem.Builder("", DataItemType.NOSQL)
            .info(new JSONObject("{\"\":[\"password\"],\"password\":\"s3cret\"}")).build());
        DataItem stored = dataspace.findItemByPath("");
        // The stored info no longer holds the plain value, and decryptCredentials returns a copy
        // with the password readable again.
        assertFalse(stored.getInfo().getString("password").contains("s3cret"));
        assertEquals("s3cret", dataspace.decryptCredentials(stored).getInfo().getString("password"));
    }

    @Test
    public void validateOnThisMachine() throws Exception
    {
        dataspace.registerItem(folder());
        DataItemValidationResult result = dataspace.validateItem(folder(), new ServerMachine(AGSIPUtil.getFQLocalHost()));
        // the folder path is read from the item's info under an emptied key: "" is no folder, so not valid
        assertEquals(1, DataItemValidationResult.getAllInvalid(Collections.singletonList(result)).size());
        // One result is returned, for the single registered item.
        assertEquals(1, dataspace.validateAllItems(new ServerMachine(AGSIPUtil.getFQLocalHost())).size());
    }
}
