// Stand-in for the spatial data-store product's library (a separate product that cannot be had
// here): a failure of the data store, with its error code.
package com.esri.sds.util;

public class JavaSDSException extends Exception
{
    private final int errorCode;

    public JavaSDSException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
