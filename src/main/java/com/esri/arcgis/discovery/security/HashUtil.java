package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Hashes text.
 */
public final class HashUtil
{
    private HashUtil()
    {
    }

    /**
     * Returns the SHA-256 digest of the text's UTF-8 bytes as lower-case hexadecimal digits.
     */
    public static String getSHAHash(String text)
    {
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
