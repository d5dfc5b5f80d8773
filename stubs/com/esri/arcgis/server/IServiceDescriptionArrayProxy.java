// Stand-in for the GIS server's object library (part of the GIS engine, an outside program that
// cannot be had here): a list of service descriptions.
package com.esri.arcgis.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IServiceDescriptionArrayProxy implements IServiceDescriptionArray, Iterable<IServiceDescription3>
{
    private final List<IServiceDescription3> descriptions = new ArrayList<IServiceDescription3>();

    /** The arguments name the engine class and interface to bind to, and its object: unused here. */
    public IServiceDescriptionArrayProxy(String className, String interfaceId, Object object)
    {
    }

    @Override
    public void add(IServiceDescription3 description)
    {
        descriptions.add(description);
    }

    @Override
    public Iterator<IServiceDescription3> iterator()
    {
        return descriptions.iterator();
    }
}
