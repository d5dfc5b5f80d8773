package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The outcome of unregistering a data item.
 */
public enum DataItemUnregisterResult
{
    SUCCESS,
    /** No item with that path is registered. */
    DOES_NOT_EXIST,
    /** Other items still refer to the item. */
    HAS_REFERENCES
}
