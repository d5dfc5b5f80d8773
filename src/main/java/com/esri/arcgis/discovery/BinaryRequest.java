package com.esri.arcgis.discovery;

import java.util.HashMap;
import java.util.Map;

/**
 * A request as a binary message. It names the URL it was sent to, the folder it asks about, the
 * user it is made for and the properties of the environment it came from.
 */
public class BinaryRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private final byte[] binaryRequest;
    private final String requestURL;
    private final String folderName;
    private final SecurityCredential securityCredential;
    private final Map<String, String> envProperties;

    public BinaryRequest(String requestID, byte[] binaryRequest, String requestURL, String folderName,
            SecurityCredential securityCredential, Map<String, String> envProperties)
    {
        super(requestID);
        this.binaryRequest = binaryRequest;
        this.requestURL = requestURL;
        this.folderName = folderName;
        this.securityCredential = securityCredential;
        this.envProperties = envProperties == null ? new HashMap<String, String>() : new HashMap<String, String>(envProperties);
    }

    public byte[] getBinaryRequest()
    {
        return binaryRequest;
    }

    public Map<String, String> getAllEnvProperties()
    {
        return envProperties;
    }

    public String getRequestURL()
    {
        return requestURL;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public SecurityCredential getSecurityCredential()
    {
        return securityCredential;
    }
}
