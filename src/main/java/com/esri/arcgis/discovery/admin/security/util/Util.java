package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.cache.CacheHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Helpers of the identity stores and of the web application configuration.
 */
public final class Util
{
    /** How long a user or role list looked up in a directory is reused, in milliseconds. */
    private static final long USER_ROLES_CACHE_MILLIS = 60000L;

    private static CacheHelper userRolesCacheHelper = null;

    private Util()
    {
    }

    /**
     * Encrypts the value of one key of the properties in place; a missing or null value is left alone.
     */
    public static void encryptKey(Map<String, String> properties, String key, Cryptographer cryptographer)
    {
        String value = properties.get(key);
        if (value != null)
        {
            properties.put(key, cryptographer.encrypt(value));
        }
    }

    /**
     * Decrypts the value of one key of the properties in place. A missing or null value, and a value
     * that is not encrypted (e.g. typed in by an administrator and not yet saved), is left alone.
     */
    public static void decryptKey(Map<String, String> properties, String key, Cryptographer cryptographer)
    {
        String value = properties.get(key);
        if (value != null)
        {
            try
            {
                properties.put(key, cryptographer.decrypt(value));
            }
            catch (RuntimeException notEncrypted)
            {
                // kept as it is
            }
        }
    }

    /**
     * Searches a directory context, logging the search and how long it took at debug level.
     */
    public static NamingEnumeration<SearchResult> dirContextSearch(LdapContext context, String name, String filter, SearchControls controls, CustomLogger logger)
    throws NamingException
    {
        long start = System.currentTimeMillis();
        NamingEnumeration<SearchResult> results = context.search(name, filter, controls);
        if (logger != null)
        {
            logger.debug("LDAP search in '" + name + "' with filter '" + filter + "' took " + (System.currentTimeMillis() - start) + " ms");
        }
        return results;
    }

    /**
     * The cache shared by the identity stores for users and role lists looked up in a directory;
     * entries live one minute.
     */
    public static synchronized CacheHelper getUserRolesCacheHelper()
    {
        if (userRolesCacheHelper == null)
        {
            userRolesCacheHelper = new CacheHelper(USER_ROLES_CACHE_MILLIS);
        }
        return userRolesCacheHelper;
    }

    /**
     * Transforms an XML file with an XSL stylesheet file and returns the result as text.
     */
    public static String transformXML(String xmlFile, String xslFile) throws TransformerException
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xslFile)));
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new File(xmlFile)), new StreamResult(out));
        return out.toString();
    }

    /**
     * Replaces every occurrence of a key in a text file (UTF-8) with the given text.
     */
    public static void replaceTextInFile(String file, String key, String text) throws IOException
    {
        FileUtil.writeStringToFile(file, FileUtil.readFileAsString(file).replace(key, text), true);
    }
}
