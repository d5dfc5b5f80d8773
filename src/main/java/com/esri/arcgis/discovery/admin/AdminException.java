package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Failure of an administrative operation. It may carry the HTTP status to answer with.
 */
public class AdminException extends Exception
{
    private static final long serialVersionUID = 1L;

    private int httpErrorCode;

    public AdminException(String message)
    {
        super(message);
    }

    public AdminException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AdminException(Throwable cause)
    {
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }

    public AdminException(LogCode code)
    {
        super(code.message());
    }

    public AdminException(LogCode code, Throwable cause)
    {
        super(code.message(), cause);
    }

    /** The HTTP status to answer with, or 0 if none was set. */
    public int getHttpErrorCode()
    {
        return httpErrorCode;
    }

    public void setHttpErrorCode(int httpErrorCode)
    {
        this.httpErrorCode = httpErrorCode;
    }
}
