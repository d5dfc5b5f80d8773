package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The user a request is made for and the roles of that user, as one string.
 */
public class SecurityCredential implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String username;
    private final String roles;

    public SecurityCredential(String username, String roles)
    {
        this.username = username;
        this.roles = roles;
    }

    public String getUsername()
    {
        return username;
    }

    public String getRoles()
    {
        return roles;
    }
}
