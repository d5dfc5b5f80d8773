package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The portal settings a service carries, kept as the JSON object they were given in.
 */
public class PortalProperties extends JSONObject
{
    public PortalProperties()
    {
        super();
    }

    public PortalProperties(String json)
    {
        super(json);
    }
}
