package com.esri.arcgis.discovery.servicelib;

/**
 * Products the GIS engine can be initialized for.
 */
public enum EsriProductCode
{
    // the code Catalog also passes to the engine's licence initialization
    SERVER(30);

    private final int code;

    EsriProductCode(int code)
    {
        this.code = code;
    }

    public int toInt()
    {
        return code;
    }
}
