package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The outcome of registering a data item.
 */
public enum DataItemRegisterResult
{
    SUCCESS,
    /** An item with that path is already registered. */
    EXISTS,
    /** The item's parent item is not registered. */
    PARENT_NOT_REGISTERED
}
