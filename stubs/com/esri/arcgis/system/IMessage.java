// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a request or response message: a name, a namespace and named parameters.
package com.esri.arcgis.system;

public interface IMessage
{
    void readXML(IStream stream) throws Exception;

    void writeXML(IStream stream) throws Exception;

    String getName();

    void setName(String name);

    String getNamespaceURI();

    void setNamespaceURI(String namespaceURI);

    IXMLSerializeData getParameters();
}
