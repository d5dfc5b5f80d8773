/*
 * Checked exception for failed calls to another machine's admin API, built from a message, a
 * cause, or a LogCode's message.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Failure of a call to another machine's administration API.
 */
public class AdminClientException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AdminClientException(String message)
    {
        super(message);
    }

    public AdminClientException(Throwable cause)
    {
        // A null cause gives a null message instead of failing with a NullPointerException.
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }

    public AdminClientException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AdminClientException(LogCode code, Throwable cause)
    {
        super(code.message(), cause);
    }
}
