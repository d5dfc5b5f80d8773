package com.esri.arcgis.discovery.admin.security;

/**
 * A token issued to a user: the token text and when it expires (milliseconds since the epoch).
 */
public class Token
{
    private final String token;
    private final long expires;

    public Token(String token, long expires)
    {
        this.token = token;
        this.expires = expires;
    }

    public String getToken()
    {
        return token;
    }

    public long getExpires()
    {
        return expires;
    }
}
