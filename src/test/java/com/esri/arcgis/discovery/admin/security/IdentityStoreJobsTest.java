package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NoInitialContextException;

import org.apache.commons.lang.exception.ExceptionUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test and switch the site's identity stores to LDAP and to Active Directory,
 * against a real LDAP server (UnboundID's in-memory server) on 127.0.0.1.
 */
public class IdentityStoreJobsTest
{
    private static InMemoryDirectoryServer ldap;
    private static SiteManager site;

    @BeforeClass
    public static void start() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener take any free port. url() reads it back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName("127.0.0.1"), 0, null));
        // These bind credentials are the adminUser and adminUserPassword that the store properties
        // send.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // With no schema, entries are not checked against object classes, so sAMAccountName can
        // sit on an inetOrgPerson entry.
        config.setSchema(null);
        // an AD domain controller publishes where its configuration partition is
        config.setCustomRootDSEAttributes(Collections.singletonList(new Attribute(
            "configurationNamingContext", "CN=Configuration,dc=example,dc=com")));
        ldap = new InMemoryDirectoryServer(config);
        // Parent entries must exist before their children, so the base, then the units, then the
        // people and groups are added in that order.
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
        ldap.add("dn: ou=roles,dc=example,dc=com", "objectClass: organizationalUnit", "ou: roles");
        ldap.add("dn: uid=alice,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
            "cn: Alice", "sn: A", "userPassword: alicepw", "sAMAccountName: alice");
        // Membership is held as the member's full DN in the member attribute, which
        // memberAttributeInRoles names.
        ldap.add("dn: cn=pubs,ou=roles,dc=example,dc=com", "objectClass: groupOfNames", "cn: pubs",
            "member: uid=alice,ou=users,dc=example,dc=com");
        ldap.add("dn: CN=Configuration,dc=example,dc=com", "objectClass: container", "cn: Configuration");
        ldap.add("dn: CN=Partitions,CN=Configuration,dc=example,dc=com", "objectClass: container", "cn: Partitions");
        // The crossRef entry ties the EXAMPLE partition to the base DN. Its dnsRoot equals the
        // domainControllerAddress used in switchToActiveDirectory.
        ldap.add("dn: CN=EXAMPLE,CN=Partitions,CN=Configuration,dc=example,dc=com", "objectClass: crossRef",
            "cn: EXAMPLE", "nCName: dc=example,dc=com", "dnsRoot: 127.0.0.1");
        // Listening starts only after every entry is in place.
        ldap.startListening();
        site = TestSite.open();
    }

    @AfterClass
    public static void stop()
    {
        // Passing true also closes open client connections.
        ldap.shutDown(true);
    }

    private static String url(String base)
    {
        return "ldap://127.0.0.1:" + ldap.getListenPort() + "/" + base;
    }

    /**
     * Returns a new map on each call, so tests can remove keys without affecting each other.
     */
    private static Map<String, String> ldapProps()
    {
        Map<String, String> props = new HashMap<String, String>();
        props.put("ldapURLForUsers", url("ou=users,dc=example,dc=com"));
        props.put("ldapURLForRoles", url("ou=roles,dc=example,dc=com"));
        props.put("usernameAttribute", "uid");
        props.put("rolenameAttribute", "cn");
        props.put("memberAttributeInRoles", "member");
        props.put("adminUser", "cn=admin");
        props.put("adminUserPassword", "secret");
        return props;
    }

    @Test
    public void switchToLdap() throws Exception
    {
        SiteSecurityManager security = site.getSecurityManager();
        IdentityStoreConfig users = new IdentityStoreConfig(IdentityStoreType.LDAP, null, ldapProps());
        IdentityStoreConfig roles = new IdentityStoreConfig(IdentityStoreType.LDAP, null, ldapProps());
        // The pair is tested before it is saved, and the test must pass first.
        assertTrue(security.testIdentityStoreConfig(users, roles));
        security.updateIdentityStore(users, roles);

        SecurityConfig saved = site.getConfigStore().getSecurityConfig();
        assertEquals(IdentityStoreType.LDAP, saved.getUserStoreConfig().getType());
        assertEquals(IdentityStoreType.LDAP, saved.getRoleStoreConfig().getType());
        // The saved admin password must differ from the plain one but decrypt back to it with the
        // Cryptographer.
        String kept = saved.getUserStoreConfig().getAllProperties().get("adminUserPassword");
        assertNotEquals("secret", kept);
        assertEquals("secret", new Cryptographer().decrypt(kept));

        UserStore store = security.getUserStore();
        // A directory-backed user store is read-only.
        assertTrue(store.isReadOnly());
        // the JNDI settings are hidden strings (""): a search has no provider to go to
        try
        {
            store.getUser("alice");
            fail("an LDAP search found a provider");
        }
        catch (AGSSecurityException e)
        {
            assertTrue(ExceptionUtils.getRootCause(e) instanceof NoInitialContextException);
        }
        // nor can a bind check a password: nobody signs in through a directory it can't reach
        try
        {
            security.validateUser("nobody", "x");
            fail("a user signed in through a directory that was never reached");
        }
        catch (AdminException e)
        {
            assertTrue(ExceptionUtils.getRootCause(e) instanceof NoInitialContextException);
        }
    }

    @Test
    public void storeTestRefusesIncompleteSettings() throws Exception
    {
        SiteSecurityManager security = site.getSecurityManager();
        // Each map is a full property set with exactly one required key removed.
        Map<String, String> noUrl = ldapProps();
        noUrl.remove("ldapURLForUsers");
        Map<String, String> noMember = ldapProps();
        noMember.remove("memberAttributeInRoles");
        // The built-in store takes no properties, so null is passed.
        IdentityStoreConfig builtin = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
        IdentityStoreConfig[][] refused = {
            { new IdentityStoreConfig(IdentityStoreType.LDAP, null, noUrl), builtin },
            { new IdentityStoreConfig(IdentityStoreType.LDAP, null, noMember),
                new IdentityStoreConfig(IdentityStoreType.LDAP, null, noMember) },
            // an LDAP role store needs LDAP users
            { builtin, new IdentityStoreConfig(IdentityStoreType.LDAP, null, ldapProps()) },
        };
        // Each pair must be refused. The failure message shows the user-store properties and the
        // role-store type of the pair that was accepted.
        for (IdentityStoreConfig[] pair : refused)
        {
            try
            {
                security.testIdentityStoreConfig(pair[0], pair[1]);
                fail("accepted " + pair[0].getAllProperties() + " / " + pair[1].getType());
            }
            catch (AdminException e)
            {
                // refused by the rules, before any connection
                Throwable root = ExceptionUtils.getRootCause(e);
                // The root cause must come from rule checking, not from a connection. Its text is
                // shown if the assertion fails.
                assertTrue(String.valueOf(root), root instanceof IllegalArgumentException || root instanceof AGSSecurityException);
            }
        }
    }

    @Test
    public void switchToActiveDirectory() throws Exception
    {
        SiteSecurityManager security = site.getSecurityManager();
        // The Windows store uses sAMAccountName for user names, memberOf on both sides, and the
        // domain controller address in addition to the LDAP keys.
        Map<String, String> props = new HashMap<String, String>();
        props.put("ldapURLForUsers", url("ou=users,dc=example,dc=com"));
        props.put("ldapURLForRoles", url("ou=roles,dc=example,dc=com"));
        props.put("usernameAttribute", "sAMAccountName");
        props.put("rolenameAttribute", "cn");
        props.put("memberAttributeInRoles", "member");
        props.put("memberOfAttributeInRoles", "memberOf");
        props.put("memberOfAttributeInUsers", "memberOf");
        props.put("adminUser", "cn=admin");
        props.put("adminUserPassword", "secret");
        props.put("domainControllerAddress", "127.0.0.1");
        IdentityStoreConfig users = new IdentityStoreConfig(IdentityStoreType.WINDOWS, null, props);
        IdentityStoreConfig roles = new IdentityStoreConfig(IdentityStoreType.WINDOWS, null, props);
        // The saved user-store type is recorded before the attempts, so the end check holds
        // whichever test ran earlier.
        IdentityStoreType before = site.getConfigStore().getSecurityConfig().getUserStoreConfig().getType();
        // the store finds its domains with a search (configurationNamingContext of the root entry),
        // whose JNDI settings are hidden strings: the test and the switch are refused
        try
        {
            security.testIdentityStoreConfig(users, roles);
            fail("the Windows store test passed");
        }
        catch (AdminException e)
        {
            assertTrue(ExceptionUtils.getRootCause(e) instanceof NoInitialContextException);
        }
        try
        {
            security.updateIdentityStore(users, roles);
            fail("the switch to the Windows store passed");
        }
        catch (AdminException expected)
        {
        }
        // The refused switch must leave the saved user-store type unchanged.
        assertEquals(before, site.getConfigStore().getSecurityConfig().getUserStoreConfig().getType());
    }
}
