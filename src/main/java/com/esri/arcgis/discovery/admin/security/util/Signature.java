/*
 * Computes request signatures with a javax.crypto Mac. generateSignature picks a Mac registered
 * for the access key, or else the default one built from the secret key string. It drops one
 * parameter name from the parameter map and sorts the rest by key. It URL-encodes the keys and
 * values into a canonical query, then joins the verb, path and query with newlines. The MAC of
 * that text is Base64-encoded and then URL-encoded.
 */
package com.esri.arcgis.discovery.admin.security.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * check http signature
 */
public class Signature {
    private static final String charsetName;
    private static final String macAlgorithm;

    /**
     * This flag is only stored and returned by its accessors here; generateSignature does not read
     * it.
     */
    private boolean checkSignature = false;
    private String defaultSecretKeyStr;

    /**
     * Stays null when the constructor gets a null or empty key, and then generateSignature returns
     * null unless the access key has its own Mac.
     */
    Mac defaultMac;
    /**
     * A Mac found here for the request's access key takes precedence over defaultMac.
     */
    HashMap<String, Mac> macsByAccessKey = new HashMap<>();

    // Texts used by the methods below, unmasked once when the class is loaded.
    private static final String[] texts;

    static {
        charsetName = decode("");
        macAlgorithm = decode("");
        texts = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
    }

    // Reverses the XOR masking applied to the class's string literals.
    private static String decode(String masked) {
        // Each char is XORed with a value picked by its index mod 5: 20, 43, 67, then 69 for
        // positions 3 and 4. Because XOR undoes itself, this routine both masks and unmasks.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 43;
                    break;
                case 2:
                    mask = 67;
                    break;
                default:
                    mask = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public Signature(String defaultSecretKeyStr) throws NoSuchAlgorithmException, InvalidKeyException {
        this(false, defaultSecretKeyStr);
    }

    public Signature(boolean checkSignature,  String defaultSecretKeyStr) throws NoSuchAlgorithmException, InvalidKeyException {
        this.checkSignature = checkSignature;

        // A null or empty key leaves defaultMac and defaultSecretKeyStr null instead of failing.
        if (defaultSecretKeyStr != null && defaultSecretKeyStr.length() > 0) {
            this.defaultSecretKeyStr = defaultSecretKeyStr;

            // getBytes() uses the JVM's default charset, so the key bytes of a non-ASCII key
            // depend on the platform.
            SecretKeySpec defaultSecretKey = new SecretKeySpec(defaultSecretKeyStr.getBytes(), macAlgorithm);
            this.defaultMac = Mac.getInstance(macAlgorithm);
            this.defaultMac.init(defaultSecretKey);
        }
    }

    public String generateSignature(String httpVerb, String pathUri, String accessKey, Map<String, String> parameters) throws SignatureException {
        Mac mac = this.defaultMac;

        // An access key with no registered Mac falls back to the default rather than failing.
        if (accessKey != null && accessKey.length() > 0 && macsByAccessKey.get(accessKey) != null) {
            mac = macsByAccessKey.get(accessKey);
        }

        // Callers must handle null, which means no key is available to sign with.
        if (mac == null) {
            return null;
        }

        // TreeMap sorts keys in case-sensitive natural order, so "B" comes before "a". The
        // signature therefore does not depend on the input map's iteration order.
        SortedMap<String, String> sortedParamMap = new TreeMap<String, String>();
        Set<String> pureParams = parameters.keySet();
        for (String key : pureParams) {
            String value = parameters.get(key);
            // One parameter name, matched ignoring case, is left out of the signed text, so its
            // presence or value never changes the result.
            if (key.compareToIgnoreCase(texts[1]) != 0) {
                sortedParamMap.put(key, value);
            }
        }

        String canonicalQueryString = this.buildCanonicalQuery(sortedParamMap);

        // For verb "GET", path "/a" and no other parameters, the text is "GET\n/a\n", ending with
        // an empty query.
        String stringToSign = httpVerb + "\n" + pathUri + "\n" + canonicalQueryString;
        try {
            // The raw MAC bytes are Base64-encoded, then URL-encoded so the result can be placed
            // in a URL.
            return urlEncode(computeMac(stringToSign, mac));
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException(texts[2], e);
        }
    }

    private String buildCanonicalQuery(SortedMap<String, String> parameters) {
        if (parameters.isEmpty()) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        Iterator<Map.Entry<String, String>> pairs = parameters.entrySet().iterator();
        while (pairs.hasNext()) {
            Map.Entry<String, String> pair = pairs.next();
            String key = pair.getKey();
            String value = pair.getValue();

            buffer.append(urlEncode(key));
            buffer.append("");
            buffer.append(urlEncode(value));
            // The separator goes only between pairs, never after the last one.
            if (pairs.hasNext()) {
                buffer.append("");
            }
        }
        return buffer.toString();
    }

    /**
     * Encode a string for use in the path of a URL;
     * uses URLEncoder.encode, then applies further replacements.
     * Falls back to the unencoded value if the charset is not supported.
     *
     * @return The encoded string.
     */
    private String urlEncode(final String value) {
        String encoded;
        try {
            // The replacements run in order on URLEncoder's output, so later ones also see text
            // produced by earlier ones.
            encoded = URLEncoder.encode(value, Signature.charsetName)
                    .replace("", texts[5])
                    .replace("", texts[3])
                    .replace(texts[4], "");
        } catch (UnsupportedEncodingException e) {
            encoded = value;
        }

        return encoded;
    }

    private String computeMac(final String stringToSign, Mac mac) throws NoSuchAlgorithmException {
        String signature = null;
        try {
            byte[] dataToSign = stringToSign.getBytes(Signature.charsetName);
            // doFinal resets the Mac, which lets the same instance sign the next request.
            byte[] signedRawData = mac.doFinal(dataToSign);

            org.apache.commons.codec.binary.Base64 base64 = new org.apache.commons.codec.binary.Base64();
            signature = new String(base64.encode(signedRawData));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(texts[0], e);
        }
        return signature;
    }

    public boolean isCheckSignature() {
        return checkSignature;
    }

    public void setCheckSignature(boolean checkSignature) {
        this.checkSignature = checkSignature;
    }

    public String getDefaultSecretKeyStr() {
        return defaultSecretKeyStr;
    }

    public void setDefaultSecretKeyStr(String defaultSecretKeyStr) throws NoSuchAlgorithmException, InvalidKeyException {
        // the signatures are computed with the Mac, so it takes the new key
        Mac mac = Mac.getInstance(macAlgorithm);
        mac.init(new SecretKeySpec(defaultSecretKeyStr.getBytes(), macAlgorithm));
        this.defaultMac = mac;
        this.defaultSecretKeyStr = defaultSecretKeyStr;
    }
}
