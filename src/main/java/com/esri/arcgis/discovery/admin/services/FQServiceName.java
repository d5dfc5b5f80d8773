/*
 * Carries a service's folder, name and type, plus an optional description. It turns them into one
 * string through ServiceNameBuilder, or into and out of a JSON object. The folder, name and type
 * are set only by the constructor and never change afterwards. Only the description can be changed
 * later, and it never appears in the string form.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * The fully qualified name of a service: its folder, name and type.
 */
public class FQServiceName
{
    public static final String FOLDER_NAME = "folderName";
    public static final String SERVICE_NAME = "serviceName";
    public static final String TYPE = "type";
    public static final String DESCRIPTION = "description";

    private String folderName;
    private String serviceName;
    private String serviceType;
    /**
     * Stays null unless setDescription is called, so toJSON then writes no description key.
     */
    private String description = null;

    public FQServiceName(String folderName, String serviceName, String serviceType)
    {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getServiceType()
    {
        return serviceType;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * The name as one string (folder, name and type joined by ServiceNameBuilder).
     */
    public String getFQSN()
    {
        return ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    }

    @Override
    public String toString()
    {
        return getFQSN();
    }

    public static JSONObject toJSON(FQServiceName name)
    {
        JSONObject json = new JSONObject();
        // putOpt skips a null value, so a folder given as null writes no folderName key, and
        // fromJSONString turns that missing key back into null.
        json.putOpt(FOLDER_NAME, name.getFolderName());
        json.put(SERVICE_NAME, name.getServiceName());
        json.put(TYPE, name.getServiceType());
        json.putOpt(DESCRIPTION, name.description);
        return json;
    }

    /**
     * Reads the form toJSON writes.
     */
    public static FQServiceName fromJSONString(String jsonString)
    {
        JSONObject json = new JSONObject(jsonString);
        // The folder and description are read with optString and a null default, but the name and
        // type are read with getString, so the JSON must carry those two keys.
        FQServiceName name = new FQServiceName(json.optString(FOLDER_NAME, null),
            json.getString(SERVICE_NAME), json.getString(TYPE));
        name.description = json.optString(DESCRIPTION, null);
        return name;
    }
}
