/*
 * Makes fresh AES keys as hexadecimal text through one static method, rethrowing any checked
 * crypto failure as an unchecked IllegalStateException.
 */
package com.esri.arcgis.discovery.security;

import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;

/**
 * Makes random keys.
 */
public final class KeyGen
{
    private KeyGen()
    {
    }

    /**
     * Returns a new random 256-bit AES key as 64 hexadecimal digits.
     */
    public static String generateRandomAESKey()
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 256-bit size gives 32 key bytes, and HexFormat writes two digits per byte, hence
            // the 64 digits.
            generator.init(256);
            return HexFormat.of().formatHex(generator.generateKey().getEncoded());
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
