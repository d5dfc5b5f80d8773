package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;

/**
 * Asks a request loop (a catalog thread, a service host) to end.
 */
public class ShutdownRequest extends Request
{
    private static final long serialVersionUID = 1L;

    public ShutdownRequest()
    {
        super(null);
    }
}
