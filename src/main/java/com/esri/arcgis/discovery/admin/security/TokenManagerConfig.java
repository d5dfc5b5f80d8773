package com.esri.arcgis.discovery.admin.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of the site's token service, kept in the configuration store: the kind of token
 * manager and its properties (see the admin token manager for the properties it reads).
 */
public class TokenManagerConfig
{
    private String type;
    private Map<String, String> properties;

    /**
     * @param type kind of token manager
     * @param properties its properties, or null for none
     */
    public TokenManagerConfig(String type, Map<String, String> properties)
    {
        this.type = type;
        this.properties = properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties);
    }

    public String getType()
    {
        return type;
    }

    public Map<String, String> getAllProperties()
    {
        return properties;
    }
}
