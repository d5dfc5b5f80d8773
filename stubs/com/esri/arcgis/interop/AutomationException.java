// Stand-in for the GIS engine's COM/Java interop library (an outside program that cannot be had here):
// the failure of a call into the engine, with the engine's error code.
package com.esri.arcgis.interop;

import java.io.IOException;

public class AutomationException extends IOException
{
    private final long code;

    public AutomationException(long code, String message)
    {
        super(message);
        this.code = code;
    }

    public long getCode()
    {
        return code;
    }
}
