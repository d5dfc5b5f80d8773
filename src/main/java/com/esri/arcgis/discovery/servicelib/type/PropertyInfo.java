package com.esri.arcgis.discovery.servicelib.type;

/**
 * A configuration property of a service type and its default value.
 */
public class PropertyInfo
{
    public final String name;
    public final String defaultValue;

    PropertyInfo(String name, String defaultValue)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
