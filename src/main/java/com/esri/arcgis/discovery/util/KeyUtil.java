package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.Cryptographer;

import org.apache.commons.lang.StringUtils;

/**
 * Encrypts and decrypts secrets with the installation's key (see Cryptographer).
 */
public class KeyUtil
{
    /** Encrypts the secret; with addPrefix the result starts with Cryptographer.PREFIX. */
    public static String encryptKey(String plain, boolean addPrefix)
    {
        String encrypted = new Cryptographer().encrypt(plain);
        return addPrefix ? Cryptographer.PREFIX + encrypted : encrypted;
    }

    /** Decrypts a secret made by {@link #encryptKey(String, boolean)}, with or without the prefix. */
    public static String decryptKey(String encrypted)
    {
        return new Cryptographer().decrypt(StringUtils.removeStart(encrypted, Cryptographer.PREFIX));
    }
}
