package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The answer of a service to a request. A failed request gives a response that carries the
 * failure.
 */
public abstract class Response implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Throwable exception;

    /** The failure of the request, or null when it succeeded. */
    public Throwable getException()
    {
        return exception;
    }

    public void setException(Throwable exception)
    {
        this.exception = exception;
    }
}
