package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * A request to a service of the app server. It travels to the service's host process, so it is
 * serializable.
 */
public abstract class Request implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String requestID;

    protected Request(String requestID)
    {
        this.requestID = requestID;
    }

    /** The id the request is logged under. */
    public String getRequestID()
    {
        return requestID;
    }
}
