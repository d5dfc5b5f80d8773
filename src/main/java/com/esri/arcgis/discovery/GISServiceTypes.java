package com.esri.arcgis.discovery;

/**
 * The service types the admin treats specially; toString() gives the type name.
 */
public enum GISServiceTypes
{
    MapServer,
    FeatureServer,
    GeometryServer,
    GeoDataServer,
    GPServer,
    SceneServer
}
