package com.esri.arcgis.discovery.admin.security.util;

/**
 * Credentials of a user for configuring the web applications. WebAppConfig keeps a field of this
 * type but reads nothing from it, so it carries no members.
 */
public class UserCredentials
{
}
