package com.esri.arcgis.discovery;

/**
 * A response as a SOAP message (XML text).
 */
public class SoapResponse extends Response
{
    private static final long serialVersionUID = 1L;

    private final String soapResponse;

    public SoapResponse(String soapResponse)
    {
        this.soapResponse = soapResponse;
    }
}
