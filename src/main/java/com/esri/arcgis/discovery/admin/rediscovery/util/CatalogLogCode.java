/*
 * Catalog request handler log codes: each constant pairs a fixed numeric code with a message,
 * which LogCode callers read through getCode and message.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes of the catalog request handler.
 */
public enum CatalogLogCode implements LogCode
{
    /**
     * Codes run from 9001 to 9011 with no gaps, one per constant, in alphabetical order of name.
     */
    CATALOG_STARTUP_FAILED(9001, "Catalog startup failed."),
    ERROR_PROCESSING_CATALOG_REQUEST(9002, "Error processing catalog request."),
    INIT_ENGINE(9003, "Initialization engine."),
    INIT_LICENSE(9004, "Initialization license."),
    INPUT_MESSAGE_MUST_NOT_BE_NULL(9005, "Input message must not be null."),
    INTERNAL_SERVER_ERROR(9006, "Internal server error."),
    PROCESSED_REQUEST(9007, "Processed request."),
    REQUEST_CANNOT_BE_NULL(9008, "Request cannot be null."),
    REQUEST_RECEIVED(9009, "Request received."),
    SHUTTING_DOWN(9010, "Shutting down."),
    UNKNOWN_REQUEST_TYPE(9011, "Unknown request type.");

    private final int code;
    private final String message;

    /**
     * Enum constructors run once per constant, so both fields stay fixed for the program's life.
     */
    private CatalogLogCode(int code, String message)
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
