package com.esri.arcgis.discovery.util;

/**
 * Value checks. "Positive" here admits zero; callers that need more than zero check it themselves.
 */
public class Validator
{
    public static boolean validatePositiveInteger(int value)
    {
        return value >= 0;
    }

    public static boolean validatePositiveLong(long value)
    {
        return value >= 0L;
    }
}
