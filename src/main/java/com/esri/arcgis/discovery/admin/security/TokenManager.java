package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/**
 * Issues tokens and checks them.
 */
public interface TokenManager
{
    /** Sets the manager up from its configuration properties and, where it needs them, the identity stores. */
    void initialize(Map<String, String> properties, UserStore userStore, RoleStore roleStore) throws AGSSecurityException;

    /** Issues a token for an already authenticated user. */
    Token generateToken(TokenParams params) throws AGSSecurityException;

    /** Checks a token and returns what it tells about its holder. */
    TokenParams validateToken(String token, RequestParams params) throws IllegalArgumentException, AGSSecurityException, InvalidTokenException;

    String encrypt(String text) throws AGSSecurityException;

    String decrypt(String text) throws AGSSecurityException;
}
