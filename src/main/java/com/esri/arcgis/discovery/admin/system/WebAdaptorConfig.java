package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings shared by the site's web adaptors: the key they present to the site.
 */
public class WebAdaptorConfig
{
    public static final String SHARED_KEY = "sharedKey";

    private final String sharedKey;

    public WebAdaptorConfig(String sharedKey)
    {
        this.sharedKey = sharedKey;
    }

    public String getSharedKey()
    {
        return sharedKey;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.putOpt(SHARED_KEY, sharedKey);
        return json;
    }

    public static WebAdaptorConfig fromJSON(JSONObject json)
    {
        return new WebAdaptorConfig(json.optString(SHARED_KEY, null));
    }
}
