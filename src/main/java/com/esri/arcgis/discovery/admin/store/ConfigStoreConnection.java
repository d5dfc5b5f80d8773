package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * How to reach a site's configuration store: its type and, for a file-system store, its root folder.
 * It is sent to machines that join the site.
 */
public class ConfigStoreConnection
{
    private static final String TYPE = "type";
    private static final String CONNECTION_STRING = "connectionString";
    private static final String SITE_STAMP = "siteStamp";

    private final ConfigStoreType type;
    private final String connectionString;
    private String siteStamp;

    public ConfigStoreConnection(ConfigStoreType type, String connectionString)
    {
        this.type = type;
        this.connectionString = connectionString;
    }

    public ConfigStoreType getType()
    {
        return type;
    }

    /**
     * The root folder of a file-system store.
     */
    public String getConnectionString()
    {
        return connectionString;
    }

    /**
     * Marks the connection with the site's stamp (a hash of the site key).
     */
    public void setSiteStamp(String siteStamp)
    {
        this.siteStamp = siteStamp;
    }

    public static JSONObject toJSON(ConfigStoreConnection conn)
    {
        JSONObject json = new JSONObject();
        json.put(TYPE, conn.getType().name());
        json.put(CONNECTION_STRING, conn.getConnectionString());
        json.putOpt(SITE_STAMP, conn.siteStamp);
        return json;
    }
}
