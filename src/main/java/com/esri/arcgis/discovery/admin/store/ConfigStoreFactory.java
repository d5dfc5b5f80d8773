package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

/**
 * Opens the site's configuration store. The store is a folder named by the system property
 * {@value #ROOT_PROPERTY}; without it, the folder {@value #DEFAULT_FOLDER} under the install root.
 * The site counts as connected while that folder exists.
 */
public final class ConfigStoreFactory
{
    /** The system property naming the root folder of the configuration store. */
    private static final String ROOT_PROPERTY = "discovery.configstore";

    /** The folder under the install root used when the property is not set. */
    private static final String DEFAULT_FOLDER = "config-store";

    private static ConfigStore store = null;
    private static int[] flags = new int[0];

    private ConfigStoreFactory()
    {
    }

    /**
     * The root folder the setting names.
     */
    static String getRoot()
    {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.trim().isEmpty())
        {
            root = PathFinder.getArcGISHomeDir() + File.separator + DEFAULT_FOLDER;
        }
        return new File(root).getAbsolutePath();
    }

    /**
     * Creates the root folder that the setting names, for a new site.
     */
    public static void createConfigStoreRoot()
    {
        new File(getRoot()).mkdirs();
    }

    public static boolean isConnected()
    {
        return new File(getRoot()).isDirectory();
    }

    public static ConfigStoreConnection getConfigStoreConnection() throws AdminException
    {
        if (!isConnected())
        {
            throw new InvalidSiteException();
        }
        return new ConfigStoreConnection(ConfigStoreType.FILESYSTEM, getRoot());
    }

    /**
     * The store at the root folder the setting names; one instance per folder, so that its locks
     * are held for the whole process.
     */
    public static synchronized ConfigStore getConfigStore() throws AdminException
    {
        if (!isConnected())
        {
            throw new InvalidSiteException();
        }
        String root = getRoot();
        if (store == null || !store.getRootPath().equals(root))
        {
            store = new ConfigStore(new File(root));
        }
        return store;
    }

    public static int[] b()
    {
        return flags;
    }

    public static void b(int[] value)
    {
        flags = value;
    }
}
