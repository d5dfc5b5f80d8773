/*
 * Each constant pairs a numeric log code with its message text for service creation or deletion
 * records, and both reach the logging code only through the LogCode methods getCode and message.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes of usage-statistics records.
 */
public enum StatLogCode implements LogCode
{
    SERVICE_CREATED(10001, "Service created."),
    SERVICE_DELETED(10002, "Service deleted.");

    private final int code;
    private final String message;

    private StatLogCode(int code, String message)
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
