// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a stream of XML text.
package com.esri.arcgis.system;

public interface IXMLStream
{
    void loadFromString(String xml);

    String saveToString();
}
