package com.esri.arcgis.discovery.admin.store;

/**
 * The kinds of configuration store a site can keep its state in.
 */
public enum ConfigStoreType
{
    /** A folder on a file system shared by the site's machines. */
    FILESYSTEM
}
