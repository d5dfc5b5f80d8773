// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// the format version a stream is written in.
package com.esri.arcgis.system;

public interface IDocumentVersion
{
    void setDocumentVersion(int version);
}
