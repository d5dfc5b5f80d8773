// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a list of strings.
package com.esri.arcgis.system;

public interface IStringArray
{
    void add(String value);
}
