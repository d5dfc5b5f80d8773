package com.esri.arcgis.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to a service of the app server. It travels to the service's host process, so it is
 * serializable. A request with a message names the URL it was sent to, the folder it asks about, the
 * user it is made for and the properties of the environment it came from.
 */
public abstract class Request implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String requestID;
    private final String requestURL;
    private final String folderName;
    private final SecurityCredential securityCredential;
    private final Map<String, String> envProperties;

    protected Request(String requestID)
    {
        this(requestID, null, null, null, null);
    }

    protected Request(String requestID, String requestURL, String folderName,
            SecurityCredential securityCredential, Map<String, String> envProperties)
    {
        this.requestID = requestID;
        this.requestURL = requestURL;
        this.folderName = folderName;
        this.securityCredential = securityCredential;
        this.envProperties = envProperties == null ? new HashMap<String, String>() : new HashMap<String, String>(envProperties);
    }

    /** The id the request is logged under. */
    public String getRequestID()
    {
        return requestID;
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
