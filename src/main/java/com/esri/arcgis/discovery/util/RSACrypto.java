package com.esri.arcgis.discovery.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * Encrypts with an RSA public key given as its modulus and public exponent, both in hexadecimal.
 * Output is the hexadecimal text of the PKCS#1 v1.5 ciphertext.
 */
public class RSACrypto
{
    private final PublicKey publicKey;

    public RSACrypto(String modulusHex, String exponentHex) throws Exception
    {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulusHex, 16), new BigInteger(exponentHex, 16));
        publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    public String encrypt(String text) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
