package com.esri.arcgis.discovery.json;

/**
 * Thrown when JSON text cannot be parsed or a value is missing or of the wrong type.
 * Unchecked, so JSON calls need no throws clause.
 */
public class JSONException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public JSONException(String message)
    {
        super(message);
    }

    public JSONException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
