/*
 * Wraps a binary request message together with the URL, folder, credential and environment fields
 * that Request keeps. Request stores its own copy of the environment map, but the byte array is
 * kept exactly as passed.
 */
package com.esri.arcgis.discovery;

import java.util.Map;

/**
 * A request as a binary message.
 */
public class BinaryRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private final byte[] binaryRequest;

    public BinaryRequest(String requestID, byte[] binaryRequest, String requestURL, String folderName,
            SecurityCredential securityCredential, Map<String, String> envProperties)
    {
        super(requestID, requestURL, folderName, securityCredential, envProperties);
        this.binaryRequest = binaryRequest;
    }

    public byte[] getBinaryRequest()
    {
        return binaryRequest;
    }
}
