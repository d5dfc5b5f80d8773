/*
 * Exercises the site's built-in user and role stores, role privileges, authorization and folder
 * and service permissions, through SiteSecurityManager and PermissionManager on one test site
 * opened once for the class. Every user comes from user(), which gives them the same secret
 * question and answer. assertAnswerEncrypted relies on that answer: it scans the config store's
 * files for it in plain text. The tests share the site, its stores and its security config, so
 * authorizeAndPermissions, which turns security on, changes the site for any test run after it.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Built-in users and roles, role privileges, and permissions on folders and
 * services, run through the site as a program would.
 */
public class BuiltInSecurityJobsTest
{
    /**
     * Opened once in open() and shared by every test, along with the user, role and permission
     * state they add.
     */
    private static SiteManager site;
    private static SiteSecurityManager security;

    @BeforeClass
    public static void open() throws Exception
    {
        site = TestSite.open();
        security = site.getSecurityManager();
    }

    /** Fails if the user's file in the store holds the secret answer of user() in plain text. */
    private static void assertAnswerEncrypted(String name) throws IOException
    {
        // Walks the whole tree under the discovery.configstore system property. The stream is
        // closed by try-with-resources.
        try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("discovery.configstore"))))
        {
            // Matches file names exactly. Callers pass the lower-case name, so the file for the
            // user added as "Bob" is expected to be named "bob".
            List<Path> userFiles = files.filter(f -> f.getFileName().toString().equals(name)).collect(Collectors.toList());
            // At least one file must exist. Otherwise the loop below would pass without checking
            // anything.
            assertFalse(userFiles.isEmpty());
            for (Path file : userFiles)
            {
                // Searches for the answer as a quoted string value. Encrypted text of the answer
                // would not contain it.
                assertFalse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("\"blue\""));
            }
        }
    }

    private static User user(String name, String password)
    {
        User user = new User(name);
        user.setPassword(password);
        user.setSecretQuestion("colour?");
        user.setSecretAnswer("blue");
        return user;
    }

    @Test
    public void usersAddGetListUpdateDelete() throws Exception
    {
        UserStore users = security.getUserStore();
        users.addUser(user("Bob", "bob-pw"));
        users.addUser(user("Carol", "carol-pw"));
        try
        {
            // "bob" differs from "Bob" only in case, so the store must treat names
            // case-insensitively and refuse this add.
            users.addUser(user("bob", "x"));
            fail("a second user of the same name was added");
        }
        catch (AGSSecurityException expected)
        {
        }
        // A lower-case lookup returns the name as first stored, and no password is handed back.
        User bob = users.getUser("bob");
        assertEquals("Bob", bob.getUsername());
        assertNull(bob.getPassword());

        List<User> found = new ArrayList<User>();
        // Filter "b" with a limit of 10 finds only Bob, and false means nothing was left out.
        assertFalse(users.getAllUsers(found, "b", 10));
        assertEquals(1, found.size());
        assertEquals(2, users.getTotalUsers());
        // one user is left out of the list, so "more" is reported
        assertTrue(users.getAllUsers(new ArrayList<User>(), "", (int) users.getTotalUsers() - 1));

        // The update carries only a full name. The password check below shows that fields left
        // unset were not cleared.
        User change = new User("Bob");
        change.setFullname("Bob Builder");
        users.updateUser(change);
        assertEquals("Bob Builder", users.getUser("bob").getFullname());
        assertAnswerEncrypted("bob");
        assertTrue(security.validateUser("Bob", "bob-pw"));

        users.deleteUser("Carol");
        // Lookups of the deleted user return null rather than throwing.
        assertNull(users.getUser("carol"));
        assertEquals(1, users.getTotalUsers());
    }

    @Test
    public void authenticateChangeAndResetPassword() throws Exception
    {
        UserStore users = security.getUserStore();
        users.addUser(user("erin", "erin-pw"));
        assertTrue(security.validateUser("erin", "erin-pw"));
        assertFalse(security.validateUser("erin", "wrong"));
        assertFalse(security.validateUser("nobody", "erin-pw"));
        // The site's admin account passes the same check as built-in users do.
        assertTrue(security.validateUser(TestSite.ADMIN, TestSite.ADMIN_PASSWORD));
        assertFalse(security.validateUser(TestSite.ADMIN, "wrong"));
        try
        {
            users.changePassword("erin", "wrong", "erin-new");
            fail("password changed with a wrong old password");
        }
        catch (AGSSecurityException expected)
        {
        }
        users.changePassword("erin", "erin-pw", "erin-new");
        assertFalse(security.validateUser("erin", "erin-pw"));
        assertTrue(security.validateUser("erin", "erin-new"));

        try
        {
            // Resetting needs the secret answer given in user(), "blue". A wrong answer is
            // refused.
            users.resetPassword("erin", "red");
            fail("password reset with a wrong secret answer");
        }
        catch (AGSSecurityException expected)
        {
        }
        // The reset returns the new password, and the old one stops working.
        String reset = users.resetPassword("erin", "blue");
        assertTrue(security.validateUser("erin", reset));
        assertFalse(security.validateUser("erin", "erin-new"));
        // the reset writes the user's file again, with the secret answer still encrypted
        assertAnswerEncrypted("erin");
    }

    @Test
    public void rolesAndMemberships() throws Exception
    {
        RoleStore roles = security.getRoleStore();
        security.getUserStore().addUser(user("frank", "frank-pw"));
        Role pubs = new Role("pubs");
        roles.addRole(pubs);
        roles.addRole(new Role("viewers"));
        Role changed = new Role("pubs");
        changed.setDescription("publishers");
        // The update is matched to the stored role by name, and only the description differs.
        roles.updateRole(changed);
        assertEquals("publishers", roles.getRole("pubs").getDescription());

        List<Role> found = new ArrayList<Role>();
        roles.getAllRoles(found, "v", -1);
        assertEquals("viewers", found.get(0).getRolename());
        // A limit of one below the role count must report that more roles exist.
        assertTrue(roles.getAllRoles(new ArrayList<Role>(), "", (int) roles.getTotalRoles() - 1));

        roles.assignRoles("frank", Arrays.asList("pubs", "viewers"));
        List<String> members = new ArrayList<String>();
        roles.getUsersWithinRole("pubs", members, null, -1);
        assertEquals(Arrays.asList("frank"), members);
        security.getUserStore().addUser(user("jules", "jules-pw"));
        roles.assignRoles("jules", Arrays.asList("pubs"));
        members.clear();
        // Two users now hold "pubs". A limit of 1 returns one member and true for the one left
        // out.
        assertTrue(roles.getUsersWithinRole("pubs", members, null, 1));
        assertEquals(1, members.size());

        roles.removeRoles("frank", Arrays.asList("viewers"));
        List<String> held = new ArrayList<String>();
        roles.getRolesForUser("frank", held, null, -1);
        assertEquals(Arrays.asList("pubs"), held);
        held.clear();
        // Filter "PU" still finds "pubs", so role filtering ignores case.
        roles.getRolesForUser("frank", held, "PU", -1);
        assertEquals(Arrays.asList("pubs"), held);

        // Deleting the role also removes it from the roles its members hold.
        roles.deleteRole("pubs");
        assertNull(roles.getRole("pubs"));
        held.clear();
        roles.getRolesForUser("frank", held, null, -1);
        assertTrue(held.isEmpty());
    }

    @Test
    public void rolePrivileges() throws Exception
    {
        security.getUserStore().addUser(user("gina", "gina-pw"));
        security.getRoleStore().addRole(new Role("editors"));
        security.getRoleStore().assignRoles("gina", Arrays.asList("editors"));
        // A user whose only role has no privilege gets ACCESS.
        assertEquals(Privilege.ACCESS, security.computePrivilegeForUser("gina"));

        security.assignPrivilege("editors", Privilege.PUBLISH);
        assertEquals(Privilege.PUBLISH, security.getPrivilegeForRole("editors"));
        assertEquals(Privilege.PUBLISH, security.computePrivilegeForUser("gina"));
        // The site admin gets ADMINISTER without holding any role assigned here.
        assertEquals(Privilege.ADMINISTER, security.computePrivilegeForUser(TestSite.ADMIN));

        security.removePrivilege("editors");
        assertEquals(Privilege.ACCESS, security.computePrivilegeForUser("gina"));
        try
        {
            // An unknown user is refused with AdminException rather than given a default
            // privilege.
            security.computePrivilegeForUser("nobody");
            fail("a privilege was computed for an unknown user");
        }
        catch (AdminException expected)
        {
        }
    }

    @Test
    public void authorizeAndPermissions() throws Exception
    {
        site.getServiceManager().createFolder(new Folder("maps"));
        Resource maps = new Resource("maps");
        Resource roads = new Resource("maps", "Roads", "MapServer");
        // While security is off, an anonymous request for the service is authorized.
        assertTrue(security.authorize(null, null, roads, null));

        // A web adaptor is registered before the security config is set to the WEB_ADAPTOR tier.
        site.getSystemManager().registerWebAdaptor(new WebAdaptor("wa1", "http://wa.example.com/server"));
        SecurityConfig secured = new SecurityConfig();
        secured.setSecurityEnabled(true);
        secured.setAuthTier(AuthenticationTier.WEB_ADAPTOR);
        secured.setAuthMode(AuthenticationMode.ARCGIS_TOKEN);
        security.updateSecurityConfig(secured);
        security.getUserStore().addUser(user("hank", "hank-pw"));
        security.getUserStore().addUser(user("ivy", "ivy-pw"));
        security.getRoleStore().addRole(new Role("publishers"));
        security.getRoleStore().assignRoles("hank", Arrays.asList("publishers"));
        security.assignPrivilege("publishers", Privilege.PUBLISH);
        // Once security is on, anonymous users and ivy, who holds no role, are refused. hank's
        // PUBLISH privilege through "publishers" lets him in.
        assertFalse(security.authorize(null, null, roads, null));
        assertFalse(security.authorize("ivy", null, roads, null));
        assertTrue(security.authorize("hank", null, roads, null));

        PermissionManager permissions = site.getPermissionManager();
        try
        {
            // The principal is the esriEveryone special role, named through its enum constant.
            permissions.addPermission(new Permission(SpecialRoles.esriEveryone.name(), new PermissionRule(true), maps, null));
            fail("a permission was written");
        }
        catch (AGSSecurityException expected)
        {
        }
        // the rule files' element names are hidden strings, so nothing is written and addPermission
        // refuses; the first rule of the process stays in memory and is honoured
        assertEquals(1, permissions.getAllPermissions(maps).length);
        // ivy holds no privilege, yet the everyone rule kept in memory authorizes her on the
        // folder.
        assertTrue(security.authorize("ivy", null, maps, null));
        // with a rule held, every later write fails before it takes a new rule
        try
        {
            permissions.addPermission(new Permission("viewers", new PermissionRule(true), roads, null));
            fail("a permission was written");
        }
        catch (AGSSecurityException expected)
        {
        }
        // Only the first principal is held, so the refused "viewers" rule added nothing.
        assertEquals(Arrays.asList(SpecialRoles.esriEveryone.name()), Arrays.asList(permissions.getAllPrincipals()));
        // cleaning deletes the resource's rule file and re-reads the rules, which the hidden file
        // suffix (every store file is read as XML) stops: the rule held in memory stays
        permissions.cleanPermission(maps);
        assertEquals(1, permissions.getAllPermissions(maps).length);
    }
}
