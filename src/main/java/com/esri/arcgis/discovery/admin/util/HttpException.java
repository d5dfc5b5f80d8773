package com.esri.arcgis.discovery.admin.util;

/**
 * An error reported by an HTTP server, with the error code it gave.
 */
public class HttpException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int code;

    public HttpException(String message, int code)
    {
        super(message);
        this.code = code;
    }

    /** The error code the server gave (for example 403). */
    public int getCode()
    {
        return code;
    }
}
