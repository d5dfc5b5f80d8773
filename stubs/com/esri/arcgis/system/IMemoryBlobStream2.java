// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a stream of bytes in memory.
package com.esri.arcgis.system;

public interface IMemoryBlobStream2
{
    void importFromMemory(byte[] data, int size);

    /** Copies the bytes into store and their number into size[0], for those given. */
    void getMemory(byte[] store, int[] size);
}
