package com.esri.arcgis.discovery.admin.security;

/**
 * A failure in a security operation: identity stores, permissions, tokens or the portal.
 */
public class AGSSecurityException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AGSSecurityException(String message)
    {
        super(message);
    }

    public AGSSecurityException(Throwable cause)
    {
        super(cause);
    }

    public AGSSecurityException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
