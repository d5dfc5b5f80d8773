package com.esri.arcgis.discovery.admin.security;

/**
 * What a token is asked for, or what a validated token tells: the user, the client the token is
 * bound to and its id (e.g. a referer), when it expires, and for validated tokens the token text,
 * the user's privilege, extra information (roles) and whether SSL is required.
 */
public class TokenParams
{
    private String client = null;
    private String id = null;
    private String username = null;
    private String expires = null;
    private String token = null;
    private String info = null;
    private Privilege privilege = null;
    private boolean sslRequired = false;

    public TokenParams()
    {
    }

    public String getClient()
    {
        return client;
    }

    public void setClient(String client)
    {
        this.client = client;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    /** Expiration date in milliseconds since the epoch, as text; null for the default. */
    public String getExpires()
    {
        return expires;
    }

    public void setExpires(String expires)
    {
        this.expires = expires;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    public void setPrivilege(Privilege privilege)
    {
        this.privilege = privilege;
    }

    public void setSSLRequired(boolean sslRequired)
    {
        this.sslRequired = sslRequired;
    }
}
