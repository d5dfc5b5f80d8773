package com.esri.arcgis.discovery.admin.security;

/**
 * Where users are authenticated.
 */
public enum AuthenticationTier
{
    /** The web adaptor in front of the site; it shares a key with the site. */
    WEB_ADAPTOR,
    /** The portal the site is federated with. */
    ARCGIS_PORTAL
}
