package com.esri.arcgis.discovery.admin.plugins.helpers;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;

/**
 * Tells from the ports of the web server whether it is down and should be started: a port it would listen
 * on is free.
 */
public class WebServerAvailability
{
    private final boolean httpPortAvailable;
    private final boolean httpsPortAvailable;

    public WebServerAvailability(boolean httpPortAvailable, boolean httpsPortAvailable)
    {
        this.httpPortAvailable = httpPortAvailable;
        this.httpsPortAvailable = httpsPortAvailable;
    }

    /**
     * True when the port the web server listens on under these settings is free: the HTTPS port when SSL is
     * on, else the HTTP port (also when there are no settings).
     */
    public boolean shouldStartWebServer(SecurityConfig securityConfig)
    {
        if (securityConfig != null && securityConfig.isSslEnabled())
        {
            return httpsPortAvailable;
        }
        return httpPortAvailable;
    }
}
