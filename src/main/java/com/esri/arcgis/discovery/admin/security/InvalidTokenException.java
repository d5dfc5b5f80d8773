package com.esri.arcgis.discovery.admin.security;

/**
 * A token that cannot be accepted: malformed, badly signed, expired or unknown to its issuer.
 */
public class InvalidTokenException extends AGSSecurityException
{
    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message)
    {
        super(message);
    }

    public InvalidTokenException(AGSSecurityException cause)
    {
        super(cause.getMessage(), cause);
    }
}
