package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/**
 * A web adaptor registered with the site: its id (the key the config store keeps it under) and the
 * URL through which it forwards requests to the site.
 */
public class WebAdaptor
{
    public static final String ID = "id";
    public static final String URL = "webAdaptorURL";

    private final String id;
    private final String url;

    public WebAdaptor(String id, String url)
    {
        Args.checkForNull(new Object[] { id, url });
        this.id = id;
        this.url = url;
    }

    public String getId()
    {
        return id;
    }

    public String getURL()
    {
        return url;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        json.put(URL, url);
        return json;
    }

    public static WebAdaptor fromJSON(JSONObject json)
    {
        return new WebAdaptor(json.getString(ID), json.getString(URL));
    }
}
