// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// the engine's licence start-up. There is no engine and no licence to check out here: it checks
// out nothing and answers -1 (not initialized).
package com.esri.arcgis.system;

public class AoInitialize
{
    public int initialize(int productCode)
    {
        return -1;
    }
}
