package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.AESCryptographer;

import java.util.Map;

/**
 * The site's own token service (mode ARCGIS_TOKEN). A token carries the user name, the client it
 * is bound to with its id, and its expiration; it is encrypted and sealed with the site key
 * (AES-GCM), so that only this site can read it and any change to it is found. Tokens are written
 * with the URL-safe Base64 alphabet.
 * <p/>
 * Properties of the token manager configuration it reads (in minutes):
 * tokenExpirationMinutes, the lifetime of a token asked for without an expiration (default 60), and
 * maxTokenExpirationMinutes, the longest lifetime a token is given (default 20160, two weeks).
 * A token whose client is "referer" is only accepted from a request with that referer.
 */
public class AdminTokenManager implements TokenManager
{
    public static final String TOKEN_EXPIRATION_MINUTES = "tokenExpirationMinutes";
    public static final String MAX_TOKEN_EXPIRATION_MINUTES = "maxTokenExpirationMinutes";
    public static final String CLIENT_REFERER = "referer";

    private static final long MILLIS_PER_MINUTE = 60000L;
    private static final long DEFAULT_EXPIRATION_MINUTES = 60L;
    private static final long DEFAULT_MAX_EXPIRATION_MINUTES = 20160L;

    private static final String USERNAME = "username";
    private static final String CLIENT = "client";
    private static final String ID = "id";
    private static final String EXPIRES = "expires";

    private final AESCryptographer cryptographer;
    private volatile long expirationMillis = DEFAULT_EXPIRATION_MINUTES * MILLIS_PER_MINUTE;
    private volatile long maxExpirationMillis = DEFAULT_MAX_EXPIRATION_MINUTES * MILLIS_PER_MINUTE;

    /**
     * @param siteKey the site key of the configuration store
     */
    public AdminTokenManager(String siteKey)
    {
        if (siteKey == null || siteKey.isEmpty())
        {
            throw new IllegalArgumentException("The site key is empty.");
        }
        this.cryptographer = new AESCryptographer(siteKey);
    }

    /**
     * Reads the token lifetimes from the configuration properties; missing ones take their defaults.
     * The identity stores are not used (users are authenticated before a token is asked for).
     */
    @Override
    public void initialize(Map<String, String> properties, UserStore userStore, RoleStore roleStore) throws AGSSecurityException
    {
        long expiration = minutes(properties, TOKEN_EXPIRATION_MINUTES, DEFAULT_EXPIRATION_MINUTES);
        long maxExpiration = minutes(properties, MAX_TOKEN_EXPIRATION_MINUTES, DEFAULT_MAX_EXPIRATION_MINUTES);
        if (expiration > maxExpiration)
        {
            throw new AGSSecurityException(TOKEN_EXPIRATION_MINUTES + " exceeds " + MAX_TOKEN_EXPIRATION_MINUTES + ".");
        }
        this.expirationMillis = expiration * MILLIS_PER_MINUTE;
        this.maxExpirationMillis = maxExpiration * MILLIS_PER_MINUTE;
    }

    /**
     * Issues a token for the user of the parameters. The expiration is a date in milliseconds since
     * the epoch; without one the token lives the configured time, and no token lives longer than the
     * configured maximum.
     */
    @Override
    public Token generateToken(TokenParams params) throws AGSSecurityException
    {
        if (params == null || params.getUsername() == null || params.getUsername().isEmpty())
        {
            throw new AGSSecurityException("A token needs a user name.");
        }
        long now = System.currentTimeMillis();
        long expires = now + expirationMillis;
        String requested = params.getExpires();
        if (requested != null && !requested.trim().isEmpty())
        {
            try
            {
                expires = Long.parseLong(requested.trim());
            }
            catch (NumberFormatException e)
            {
                throw new AGSSecurityException("The token expiration is not a date in milliseconds: " + requested, e);
            }
            if (expires <= now)
            {
                throw new AGSSecurityException("The token expiration is in the past.");
            }
        }
        expires = Math.min(expires, now + maxExpirationMillis);

        JSONObject payload = new JSONObject();
        payload.put(USERNAME, params.getUsername());
        payload.putOpt(CLIENT, params.getClient());
        payload.putOpt(ID, params.getId());
        payload.put(EXPIRES, expires);
        return new Token(toUrlSafe(cryptographer.encrypt(payload.toString())));
    }

    /**
     * Checks that the token was issued by this site, has not expired and, for a token bound to a
     * referer, that the request comes with that referer.
     */
    @Override
    public TokenParams validateToken(String token, RequestParams params) throws IllegalArgumentException, AGSSecurityException, InvalidTokenException
    {
        if (token == null || token.isEmpty())
        {
            throw new IllegalArgumentException("No token given.");
        }
        JSONObject payload;
        try
        {
            payload = new JSONObject(cryptographer.decrypt(fromUrlSafe(token)));
        }
        catch (RuntimeException e)
        {
            throw new InvalidTokenException("The token was not issued by this site.");
        }
        long expires = payload.optLong(EXPIRES, 0L);
        if (expires <= System.currentTimeMillis())
        {
            throw new InvalidTokenException("The token has expired.");
        }
        String client = payload.has(CLIENT) ? payload.getString(CLIENT) : null;
        String id = payload.has(ID) ? payload.getString(ID) : null;
        if (CLIENT_REFERER.equalsIgnoreCase(client) && id != null && !id.isEmpty())
        {
            String referer = params == null ? null : params.getReferer();
            if (referer == null || !referer.equalsIgnoreCase(id))
            {
                throw new InvalidTokenException("The token is not valid for this referer.");
            }
        }
        TokenParams result = new TokenParams();
        result.setUsername(payload.getString(USERNAME));
        result.setClient(client);
        result.setId(id);
        result.setExpires(String.valueOf(expires));
        return result;
    }

    /**
     * Encrypts text with the site key.
     */
    @Override
    public String encrypt(String text) throws AGSSecurityException
    {
        return cryptographer.encrypt(text);
    }

    /**
     * Decrypts text encrypted with the site key.
     */
    @Override
    public String decrypt(String text) throws AGSSecurityException
    {
        try
        {
            return cryptographer.decrypt(text);
        }
        catch (RuntimeException e)
        {
            throw new AGSSecurityException(e);
        }
    }

    private static long minutes(Map<String, String> properties, String key, long defaultValue) throws AGSSecurityException
    {
        String value = properties == null ? null : properties.get(key);
        if (value == null || value.trim().isEmpty())
        {
            return defaultValue;
        }
        try
        {
            long minutes = Long.parseLong(value.trim());
            if (minutes <= 0)
            {
                throw new AGSSecurityException(key + " must be a positive number of minutes.");
            }
            return minutes;
        }
        catch (NumberFormatException e)
        {
            throw new AGSSecurityException(key + " is not a number of minutes: " + value, e);
        }
    }

    private static String toUrlSafe(String base64)
    {
        String s = base64.replace('+', '-').replace('/', '_');
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=')
        {
            end--;
        }
        return s.substring(0, end);
    }

    private static String fromUrlSafe(String token)
    {
        StringBuilder sb = new StringBuilder(token.replace('-', '+').replace('_', '/'));
        while (sb.length() % 4 != 0)
        {
            sb.append('=');
        }
        return sb.toString();
    }
}
