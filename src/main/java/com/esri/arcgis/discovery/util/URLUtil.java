package com.esri.arcgis.discovery.util;

import org.apache.commons.lang.StringUtils;

/**
 * URL helpers, including LDAP URLs of the form protocol://host[:port][/rest].
 */
public class URLUtil
{
    /** The URL without its query part. */
    public static String getUrlWithoutQueryParameters(String url)
    {
        return StringUtils.substringBefore(url, "?");
    }

    /** The protocol of an LDAP URL (for example ldap or ldaps), or null when it has none. */
    public static String getProtocolFromLdapURL(String ldapUrl)
    {
        int sep = ldapUrl.indexOf("://");
        return sep < 0 ? null : ldapUrl.substring(0, sep);
    }

    /** The host of an LDAP URL. */
    public static String getHostNameFromLdapURL(String ldapUrl)
    {
        String authority = authority(ldapUrl);
        int colon = portColon(authority);
        return colon < 0 ? authority : authority.substring(0, colon);
    }

    /** The port of an LDAP URL, or -1 when it names none. */
    public static int getPortFromLdapURL(String ldapUrl)
    {
        String authority = authority(ldapUrl);
        int colon = portColon(authority);
        if (colon < 0)
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(authority.substring(colon + 1));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** The LDAP URL with its host replaced; protocol, port and the rest stay. */
    public static String replaceHostNameInLdapURL(String ldapUrl, String newHost)
    {
        int start = ldapUrl.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        String authority = authority(ldapUrl);
        int colon = portColon(authority);
        int hostEnd = start + (colon < 0 ? authority.length() : colon);
        return ldapUrl.substring(0, start) + newHost + ldapUrl.substring(hostEnd);
    }

    private static String authority(String url)
    {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.indexOf('/', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    /** Index of the colon before the port, minding bracketed IPv6 hosts; -1 when there is no port. */
    private static int portColon(String authority)
    {
        int colon = authority.lastIndexOf(':');
        int bracket = authority.lastIndexOf(']');
        return colon > bracket ? colon : -1;
    }
}
