package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * A store of user accounts. A store is set up from the properties of its IdentityStoreConfig.
 */
public interface UserStore
{
    /** Returns a copy of the connection properties with their secrets encrypted, for saving. */
    Map<String, String> encrypt(Map<String, String> properties) throws AGSSecurityException;

    /** Returns a copy of saved connection properties with their secrets decrypted. */
    Map<String, String> decrypt(Map<String, String> properties) throws AGSSecurityException;

    /** Checks that the store can be reached with these properties; throws when it cannot. */
    boolean testConnection(Map<String, String> properties) throws AGSSecurityException;

    void initialize(Map<String, String> properties) throws AGSSecurityException;

    boolean isReadOnly() throws AGSSecurityException;

    void addUser(User user) throws AGSSecurityException;

    void updateUser(User user) throws AGSSecurityException;

    void deleteUser(String username) throws AGSSecurityException;

    /** The user without its secrets, or null when there is no such user. */
    User getUser(String username) throws AGSSecurityException;

    long getTotalUsers() throws AGSSecurityException;

    /** Adds up to maxCount users whose names start with filter; returns true when there are more. */
    boolean getAllUsers(List<User> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

    /** Adds a page of users; returns true when there are more. */
    boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException;

    boolean validateUser(String username, String password) throws AGSSecurityException;

    /** Sets a new random password when the secret answer matches, and returns it. */
    String resetPassword(String username, String secretAnswer) throws AGSSecurityException;

    void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException;

    void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer) throws AGSSecurityException;
}
