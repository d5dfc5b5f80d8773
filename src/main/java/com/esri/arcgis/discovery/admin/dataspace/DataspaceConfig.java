package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The data store settings of the site, kept as a JSON document in the config store and handed
 * unchanged between it and its callers (DataspaceManager.get/updateDataspaceConfig).
 */
public class DataspaceConfig
{
    private final JSONObject properties;

    public DataspaceConfig(JSONObject properties)
    {
        this.properties = properties == null ? new JSONObject() : new JSONObject(properties.toString());
    }

    public JSONObject toJSON()
    {
        return new JSONObject(properties.toString());
    }

    public static DataspaceConfig fromJSON(JSONObject json)
    {
        return new DataspaceConfig(json);
    }
}
