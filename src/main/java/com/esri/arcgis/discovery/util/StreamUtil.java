package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers. Text is UTF-8. The streams passed in are read to their end and left open.
 */
public class StreamUtil
{
    public static InputStream convertToStream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] readBytesFromStream(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    public static String readStringFromStream(InputStream in) throws IOException
    {
        return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
    }
}
