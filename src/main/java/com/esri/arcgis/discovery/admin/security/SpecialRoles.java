package com.esri.arcgis.discovery.admin.security;

/**
 * Principals that stand for groups of callers rather than for a role of an identity store.
 */
public enum SpecialRoles
{
    /** Every caller, signed in or not. */
    esriEveryone,
    /** Callers that are not signed in. */
    esriAnonymous,
    /** Callers that are signed in. */
    esriAuthenticated
}
