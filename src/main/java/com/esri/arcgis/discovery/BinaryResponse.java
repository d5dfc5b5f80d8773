package com.esri.arcgis.discovery;

/**
 * A response as a binary message.
 */
public class BinaryResponse extends Response
{
    private static final long serialVersionUID = 1L;

    private final byte[] binaryResponse;

    public BinaryResponse(byte[] binaryResponse)
    {
        this.binaryResponse = binaryResponse;
    }
}
