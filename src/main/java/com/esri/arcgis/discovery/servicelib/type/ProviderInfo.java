package com.esri.arcgis.discovery.servicelib.type;

import java.util.Map;

/**
 * A provider services can be run by: its name, kind and settings.
 */
public class ProviderInfo
{
    private final String name;
    private final String providerType;
    private final Map<String, String> properties;

    ProviderInfo(String name, String providerType, Map<String, String> properties)
    {
        this.name = name;
        this.providerType = providerType;
        this.properties = properties;
    }

    String getName()
    {
        return name;
    }

    public String getProviderType()
    {
        return providerType;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }
}
