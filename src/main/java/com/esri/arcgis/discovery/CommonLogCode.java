/*
 * Pairs each shared log code with a fixed message. An AdminException built from one of these codes
 * takes message() as its text, and getCode() reports the number, 5001 or 5002.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes shared by the server components.
 */
public enum CommonLogCode implements LogCode
{
    INVALID_FOLDER_NAME(5001, "Invalid folder name."),
    INVALID_SVC_NAME(5002, "Invalid service name.");

    private final int code;
    private final String message;

    private CommonLogCode(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode()
    {
        return code;
    }

    @Override
    public String message()
    {
        return message;
    }
}
