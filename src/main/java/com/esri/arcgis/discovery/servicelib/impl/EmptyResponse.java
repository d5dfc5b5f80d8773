package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * A response with no content, used to carry the failure of a request.
 */
public class EmptyResponse extends Response
{
    private static final long serialVersionUID = 1L;
}
