package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of one admin operation: its name, the properties of the request that started it
 * (such as the token and referer) and the options it was given. It travels with the thread that
 * runs the operation (AdminOperationContextManager) and, as JSON, with calls to other machines.
 */
public class AdminOperationContext
{
    public static final String OPERATION_CTX = "operationContext";

    private String name;
    private final Map<String, String> requestProperties = new HashMap<String, String>();
    private final Map<String, String> options = new HashMap<String, String>();

    public AdminOperationContext()
    {
    }

    public AdminOperationContext(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setRequestProperty(String key, String value)
    {
        requestProperties.put(key, value);
    }

    public Map<String, String> getAllRequestProperties()
    {
        return requestProperties;
    }

    public Map<String, String> getAllOptions()
    {
        return options;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("requestProperties", new JSONObject(requestProperties));
        json.put("options", new JSONObject(options));
        return json;
    }
}
