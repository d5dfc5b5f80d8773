package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil
{
    /** Case for {@link #normalize(String, int)}: upper case. */
    public static final int UPPER = 1;

    /**
     * Trims the string and, for UPPER, brings it to upper case; null stays null.
     */
    public static String normalize(String value, int textCase)
    {
        if (value == null)
        {
            return null;
        }
        String trimmed = value.trim();
        if (textCase == UPPER)
        {
            return trimmed.toUpperCase(Locale.ENGLISH);
        }
        return trimmed;
    }

    /**
     * Splits the string at any of the delimiter characters; tokens are trimmed, empty ones dropped.
     */
    public static List<String> tokenize(String value, String delimiters)
    {
        List<String> tokens = new ArrayList<String>();
        if (value == null)
        {
            return tokens;
        }
        StringTokenizer tokenizer = new StringTokenizer(value, delimiters);
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken().trim();
            if (!token.isEmpty())
            {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
