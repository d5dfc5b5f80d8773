// Stand-in for the GIS server's object library (part of the GIS engine, an outside program that
// cannot be had here): the description of a service as the catalog lists it.
package com.esri.arcgis.server;

public interface IServiceDescription3
{
    void setName(String name);

    void setType(String type);

    void setDescription(String description);

    void setCapabilities(String capabilities);

    void setURL(String url);

    void setParentType(String parentType);
}
