// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a stream the engine reads objects from and writes them to.
package com.esri.arcgis.system;

public interface IStream
{
}
