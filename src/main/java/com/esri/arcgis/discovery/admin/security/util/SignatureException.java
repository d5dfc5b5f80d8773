package com.esri.arcgis.discovery.admin.security.util;

/**
 * A request signature could not be computed.
 */
public class SignatureException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SignatureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
