package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The site's side of the spatial data store's data sources: the data items of the site's
 * dataspace that the data store may put feature services in, by item path.
 */
public class SDSDatasourceManager
{
    private final DataspaceManager dataspaceManager;

    private final Map<String, DataItem> datasources = new ConcurrentHashMap<String, DataItem>();

    public SDSDatasourceManager(DataspaceManager dataspaceManager)
    {
        this.dataspaceManager = dataspaceManager;
    }

    /** Reads the data item at the path again from the dataspace; one no longer registered is dropped. */
    public void refreshDatasources(String path) throws AdminException
    {
        DataItem item = dataspaceManager.findItemByPath(path);
        if (item == null)
        {
            datasources.remove(path);
        }
        else
        {
            datasources.put(path, item);
        }
    }
}
