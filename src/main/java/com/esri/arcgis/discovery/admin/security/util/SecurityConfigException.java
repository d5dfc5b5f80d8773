package com.esri.arcgis.discovery.admin.security.util;

/**
 * The web applications could not be configured for the site's security settings.
 */
public class SecurityConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SecurityConfigException(String message)
    {
        super(message);
    }
}
