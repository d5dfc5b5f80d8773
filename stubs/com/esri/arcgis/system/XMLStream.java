// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a stream of XML text, kept as a string.
package com.esri.arcgis.system;

public class XMLStream implements IXMLStream, IStream
{
    private String xml = "";

    @Override
    public void loadFromString(String xml)
    {
        this.xml = xml;
    }

    @Override
    public String saveToString()
    {
        return xml;
    }
}
