package com.esri.arcgis.discovery.admin.security;

/**
 * Kinds of identity store a site can keep its users and roles in.
 */
public enum IdentityStoreType
{
    /** Files in the site's configuration store. */
    BUILTIN,
    /** An LDAP directory. */
    LDAP,
    /** A Windows domain (Active Directory). */
    WINDOWS,
    /** The portal the site is federated with. */
    PORTAL
}
