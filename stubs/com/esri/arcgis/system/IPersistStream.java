// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// an object that reads itself from and writes itself to a stream.
package com.esri.arcgis.system;

public interface IPersistStream
{
    void load(IStream stream) throws Exception;

    void save(IStream stream, int clearDirty) throws Exception;
}
