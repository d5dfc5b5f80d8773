// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a stream of bytes in memory.
package com.esri.arcgis.system;

import java.util.Arrays;

public class MemoryBlobStream implements IMemoryBlobStream2, IStream, IDocumentVersion
{
    private byte[] data = new byte[0];
    private int version;

    @Override
    public void importFromMemory(byte[] data, int size)
    {
        this.data = Arrays.copyOf(data, size);
    }

    @Override
    public void getMemory(byte[] store, int[] size)
    {
        if (store != null)
        {
            System.arraycopy(data, 0, store, 0, Math.min(store.length, data.length));
        }
        if (size != null && size.length > 0)
        {
            size[0] = data.length;
        }
    }

    @Override
    public void setDocumentVersion(int version)
    {
        this.version = version;
    }

    byte[] getBytes()
    {
        return data;
    }
}
