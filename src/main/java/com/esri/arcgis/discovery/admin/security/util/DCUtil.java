package com.esri.arcgis.discovery.admin.security.util;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds domain controllers of a Windows domain through DNS: a domain's controllers publish the
 * service record _ldap._tcp.dc._msdcs.&lt;domain&gt;. Lookups that find nothing give null.
 */
public final class DCUtil
{
    private static final String SRV_PREFIX = "_ldap._tcp.dc._msdcs.";
    private static Hashtable<String, String> dnsEnvironment = null;

    private DCUtil()
    {
    }

    /**
     * Sets up DNS lookups (through the JDK's DNS naming provider and the system's name servers).
     */
    public static synchronized void initialize()
    {
        if (dnsEnvironment == null)
        {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
            env.put("com.sun.jndi.dns.timeout.initial", "1000");
            env.put("com.sun.jndi.dns.timeout.retries", "1");
            dnsEnvironment = env;
        }
    }

    /**
     * The host name of a domain controller of the domain, or null when none is found.
     * @param dnsRoot DNS name of the domain; empty or null for the domain of this machine
     */
    public static String getDomainControllerAddress(String dnsRoot)
    {
        initialize();
        String domain = dnsRoot;
        if (domain == null || domain.trim().isEmpty())
        {
            domain = localDomain();
            if (domain == null)
            {
                return null;
            }
        }
        DirContext context = null;
        try
        {
            context = new InitialDirContext(new Hashtable<String, String>(dnsEnvironment));
            Attributes attributes = context.getAttributes(SRV_PREFIX + domain.trim(), new String[] { "SRV" });
            Attribute srv = attributes.get("SRV");
            if (srv == null || srv.size() == 0)
            {
                return null;
            }
            // a record reads "priority weight port target."
            String[] parts = srv.get(0).toString().trim().split("\\s+");
            if (parts.length < 4)
            {
                return null;
            }
            String target = parts[3];
            if (target.endsWith("."))
            {
                target = target.substring(0, target.length() - 1);
            }
            return target.isEmpty() ? null : target;
        }
        catch (NamingException e)
        {
            return null;
        }
        finally
        {
            if (context != null)
            {
                try
                {
                    context.close();
                }
                catch (NamingException ignore)
                {
                }
            }
        }
    }

    // the domain part of this machine's fully qualified name, or null
    private static String localDomain()
    {
        try
        {
            String host = InetAddress.getLocalHost().getCanonicalHostName();
            int dot = host.indexOf('.');
            if (dot > 0 && dot < host.length() - 1 && !Character.isDigit(host.charAt(host.length() - 1)))
            {
                return host.substring(dot + 1);
            }
        }
        catch (Exception e)
        {
            // no name for this machine
        }
        return null;
    }
}
