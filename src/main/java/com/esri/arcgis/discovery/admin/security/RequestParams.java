package com.esri.arcgis.discovery.admin.security;

/**
 * What a token is checked against about the request that carries it.
 */
public class RequestParams
{
    private final String referer;

    public RequestParams(String referer)
    {
        this.referer = referer;
    }

    public String getReferer()
    {
        return referer;
    }
}
