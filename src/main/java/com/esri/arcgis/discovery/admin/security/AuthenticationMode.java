package com.esri.arcgis.discovery.admin.security;

/**
 * How a client presents its credentials to the site.
 */
public enum AuthenticationMode
{
    /** Tokens issued by the site's own token service. */
    ARCGIS_TOKEN,
    /** Tokens issued by the portal the site is federated with. */
    ARCGIS_PORTAL_TOKEN,
    /** HTTP basic authentication, handled by the web tier. */
    HTTP_BASIC,
    /** HTTP digest authentication, handled by the web tier. */
    HTTP_DIGEST
}
