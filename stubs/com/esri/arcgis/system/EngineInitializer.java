// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// the engine start-up. There is no engine here, so it does nothing.
package com.esri.arcgis.system;

public class EngineInitializer
{
    public static void initializeServer(int productCode)
    {
    }
}
