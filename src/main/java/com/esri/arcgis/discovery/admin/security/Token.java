package com.esri.arcgis.discovery.admin.security;

/**
 * A token issued to a user: the token text.
 */
public class Token
{
    private final String token;

    public Token(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }
}
