/*
 * Wraps a SOAP request's XML text together with the URL, folder, credential and environment fields
 * that Request keeps. The constructor passes those fields up, and Request stores its own copy of
 * the environment map.
 */
package com.esri.arcgis.discovery;

import java.util.Map;

/**
 * A request as a SOAP message (XML text).
 */
public class SoapRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private final String soapRequest;

    public SoapRequest(String requestID, String soapRequest, String requestURL, String folderName,
            SecurityCredential securityCredential, Map<String, String> envProperties)
    {
        super(requestID, requestURL, folderName, securityCredential, envProperties);
        this.soapRequest = soapRequest;
    }

    public String getSoapRequest()
    {
        return soapRequest;
    }
}
