package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Failure of an administrative operation. It may carry the log code it was raised with
 * and the HTTP status to answer with.
 */
public class AdminException extends Exception
{
    private static final long serialVersionUID = 1L;

    private LogCode logCode;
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
        this.logCode = code;
    }

    public AdminException(LogCode code, Throwable cause)
    {
        super(code.message(), cause);
        this.logCode = code;
    }

    /** The log code this exception was raised with, or null. */
    public LogCode getLogCode()
    {
        return logCode;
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
