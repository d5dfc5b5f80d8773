// Stand-in for the GIS server's object library (part of the GIS engine, an outside program that
// cannot be had here): the description of a service, kept as named values in the order set.
package com.esri.arcgis.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IServiceDescription3Proxy implements IServiceDescription3, Iterable<Map.Entry<String, String>>
{
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /** The arguments name the engine class and interface to bind to, and its object: unused here. */
    public IServiceDescription3Proxy(String className, String interfaceId, Object object)
    {
    }

    @Override
    public void setName(String name)
    {
        values.put("Name", name);
    }

    @Override
    public void setType(String type)
    {
        values.put("Type", type);
    }

    @Override
    public void setDescription(String description)
    {
        values.put("Description", description);
    }

    @Override
    public void setCapabilities(String capabilities)
    {
        values.put("Capabilities", capabilities);
    }

    @Override
    public void setURL(String url)
    {
        values.put("URL", url);
    }

    @Override
    public void setParentType(String parentType)
    {
        values.put("ParentType", parentType);
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator()
    {
        return values.entrySet().iterator();
    }
}
