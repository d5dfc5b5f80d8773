package com.esri.arcgis.discovery.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with AES-256 in GCM mode. The AES key is the SHA-256 digest of the
 * secret given. An encrypted value is the Base64 text of a fresh 12-byte IV followed by the ciphertext and tag.
 */
public class AESCryptographer
{
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    public AESCryptographer(String secret)
    {
        if (secret == null || secret.isEmpty())
        {
            throw new IllegalArgumentException("The secret key is empty");
        }
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts text; null stays null.
     */
    public String encrypt(String plainText)
    {
        if (plainText == null)
        {
            return null;
        }
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts text made by encrypt with the same secret; null stays null.
     * @throws SecurityException if the text was not made with this secret or was altered
     */
    public String decrypt(String encryptedText)
    {
        if (encryptedText == null)
        {
            return null;
        }
        byte[] all;
        try
        {
            all = Base64.getDecoder().decode(encryptedText);
        }
        catch (IllegalArgumentException e)
        {
            throw new SecurityException("Not an encrypted value", e);
        }
        if (all.length < IV_LENGTH + TAG_BITS / 8)
        {
            throw new SecurityException("Not an encrypted value");
        }
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new SecurityException("Cannot decrypt the value", e);
        }
    }
}
