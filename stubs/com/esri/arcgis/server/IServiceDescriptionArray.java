// Stand-in for the GIS server's object library (part of the GIS engine, an outside program that
// cannot be had here): a list of service descriptions.
package com.esri.arcgis.server;

public interface IServiceDescriptionArray
{
    void add(IServiceDescription3 description);
}
