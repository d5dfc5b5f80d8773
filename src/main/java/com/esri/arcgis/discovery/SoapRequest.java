package com.esri.arcgis.discovery;

import java.util.HashMap;
import java.util.Map;

/**
 * A request as a SOAP message (XML text). It names the URL it was sent to, the folder it asks about, the
 * user it is made for and the properties of the environment it came from.
 */
public class SoapRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private final String soapRequest;
    private final String requestURL;
    private final String folderName;
    private final SecurityCredential securityCredential;
    private final Map<String, String> envProperties;

    public SoapRequest(String requestID, String soapRequest, String requestURL, String folderName,
            SecurityCredential securityCredential, Map<String, String> envProperties)
    {
        super(requestID);
        this.soapRequest = soapRequest;
        this.requestURL = requestURL;
        this.folderName = folderName;
        this.securityCredential = securityCredential;
        this.envProperties = envProperties == null ? new HashMap<String, String>() : new HashMap<String, String>(envProperties);
    }

    public String getSoapRequest()
    {
        return soapRequest;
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
