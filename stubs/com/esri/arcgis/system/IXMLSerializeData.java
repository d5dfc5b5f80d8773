// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// the named parameters of a message, in order.
package com.esri.arcgis.system;

public interface IXMLSerializeData
{
    void addBoolean(String name, boolean value);

    void addString(String name, String value);

    void addObject(String name, Object value);

    /** The index of the parameter of that name, or -1. */
    int find(String name);

    String getString(int index);
}
