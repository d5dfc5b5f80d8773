package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.CustomLogger;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.admin.util.AcceptAllSSLSocketFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExpiringMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 *  This class extracts the users from any LDAP compliant repository.
 *  This is a read only store.
 */
public class LdapIdentityStore implements UserStore, RoleStore {
    public static final String REFERRAL_FOLLOW = "follow";
    public static final String REFERRAL_IGNORE = "ignore";
    public static final String REFERRAL_THROW = "throw";
    public static final boolean USE_CACHE_CONN = true;
    public static final boolean DONT_USE_CACHE_CONN = false;

    // configuration properties
    public static final int DEFAULT_MAX_COUNT = 1000;
    public static final int DEFAULT_PAGE_SIZE = 25;
    public static final String LDAP_URL_FOR_USERS         = "ldapURLForUsers";
    public static final String LDAP_URL_FOR_ROLES         = "ldapURLForRoles";
    public static final String MEMBER_ATTRIBUTE_IN_ROLES  = "memberAttributeInRoles";
    public static final String MEMBER_OF_ATTRIBUTE_IN_USERS = "memberOfAttributeInUsers";
    public static final String USERNAME_ATTRIBUTE         = "usernameAttribute";
    public static final String ROLENAME_ATTRIBUTE         = "rolenameAttribute";
    public static final String ADMIN_USER                 = "adminUser";
    public static final String ADMIN_USER_PWD             = "adminUserPassword";
    public static final String USER_FULLNAME_ATTRIBUTE    = "userFullnameAttribute";
    public static final String USER_EMAIL_ATTRIBUTE       = "userEmailAttribute";
    public static final String FAIL_OVER_LDAP_SERVERS     = "failOverLDAPServers";

    private static String fullnameAttribute;
    private static String emailAttribute;
    
    private List<String> userUrls = null;
    private List<String> roleUrls = null;
    private String       usersUrl = null;  // current (connected) url
    private String       rolesUrl = null;  // current (connected) url
    private String memberAttribute    = null;
    private String memberOfAttribute  = null;
    private String usernameAttribute  = null;
    private String rolenameAttribute  = null;
    private String adminUser          = null;
    private String adminPassword      = null;
    private String usersBaseDn        = null;
    private String rolesBaseDn        = null;
    private int    userSearchScope    = SearchControls.SUBTREE_SCOPE;
    private String userFilter         = strings[3];
    private int    roleSearchScope    = SearchControls.SUBTREE_SCOPE;
    private String roleFilter         = strings[3];
    private Map<String,String> serverBaseUrls = new HashMap<String,String>();
    private String[]      userAttributes     = null;
    private String[]      roleAttributes     = null; 
    private Cryptographer cryptographer      = new Cryptographer();
    private boolean       trySsl             = true; 
    // logger with its own configurable level, used for all logging within this class
    private CustomLogger  logger             = null;

    // connection cache to prevent re-connections, the latter is expensive using the LDAP terms
    // key is the lower-cased concatenation of ldapUrl, user, password and referral
    private Map<String,LdapContext> connectionCache = 
        new ExpiringMap(
                Long.parseLong(AdminProperties.get(strings[9])), 
                new ConnectionPurgeListener());
    
    private static final String[] strings;


    @Override
    public Map<String, String> encrypt(Map<String, String> props)
            throws AGSSecurityException
    {
        if (props == null)
            return null;
        Map<String, String> map = new HashMap<String, String>(props);
        Util.encryptKey(map, ADMIN_USER_PWD, cryptographer);
        return map;
    }

    @Override
    public Map<String, String> decrypt(Map<String, String> props)
            throws AGSSecurityException
    {
        if (props == null)
            return null;
        Map<String, String> map = new HashMap<String, String>(props);
        Util.decryptKey(map, ADMIN_USER_PWD, cryptographer);
        return map;
    }


    @Override
    public boolean testConnection(Map<String, String> props)
            throws AGSSecurityException
    {
        try {
            // set up logging first, so that everything after it can log
            if ( props.containsKey(strings[11])) {
                logger = new CustomLogger(props.get(strings[11]).toLowerCase());
                if ( ActiveDirectoryIdentityStore.earlyExitEnabled )
                     logger = new CustomLogger();
            } else {
                logger = new CustomLogger();
            }

            // these can be configured separately
            if( !props.containsKey(LDAP_URL_FOR_USERS) && !props.containsKey(LDAP_URL_FOR_ROLES) )
                throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(LDAP_URL_FOR_USERS, LDAP_URL_FOR_ROLES).message());
            if( !props.containsKey(USERNAME_ATTRIBUTE) && !props.containsKey(ROLENAME_ATTRIBUTE) )
                throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(USERNAME_ATTRIBUTE, ROLENAME_ATTRIBUTE).message());            
            if ( props.containsKey(LDAP_URL_FOR_ROLES) ) {
                if( !props.containsKey(LDAP_URL_FOR_USERS) )
                    throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(LDAP_URL_FOR_USERS).message());
                if( !props.containsKey(USERNAME_ATTRIBUTE) && !props.containsKey(ROLENAME_ATTRIBUTE) )
                    throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(USERNAME_ATTRIBUTE, ROLENAME_ATTRIBUTE).message());            
            }
            
            String adminU = props.get(ADMIN_USER);
            String adminP = props.get(ADMIN_USER_PWD);
            
            List<String> failOverServers = new ArrayList<String>();
            if ( props.containsKey(FAIL_OVER_LDAP_SERVERS) )
                failOverServers = parseServerList ( props.get(FAIL_OVER_LDAP_SERVERS) );

            if( props.containsKey(LDAP_URL_FOR_ROLES) ) {
                if( !props.containsKey(MEMBER_ATTRIBUTE_IN_ROLES) && !props.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS) )
                    throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(MEMBER_OF_ATTRIBUTE_IN_USERS, MEMBER_ATTRIBUTE_IN_ROLES).message());
                tryConnect ( props.get(LDAP_URL_FOR_ROLES).replaceAll(" ",strings[10]) , failOverServers, adminU, adminP );
            }

            // now test for USERS connection
            tryConnect ( props.get(LDAP_URL_FOR_USERS).replaceAll(" ",strings[10]) , failOverServers, adminU, adminP );
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
        return true;
    }

    // this method tries to connect to ldap server; including failover ldap servers if available
    private void tryConnect (  String ldapUrl, List<String> servers, String adminU, String adminP ) throws Exception {   
        if ( servers.size() <= 0 ) {
            try {
                connect(ldapUrl, adminU, adminP, REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);
            } catch (Exception e) {
                logger.log(Level.SEVERE, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e.getLocalizedMessage());
                throw new AGSSecurityException(AgsadminLogCode.LDAP_CONNECTION_FAILURE.message() 
                        + " " + e.getLocalizedMessage(),e);
            }
        } else {
            boolean connected = false;
            Exception lastException = null;
            
            try {
                connect(ldapUrl, adminU, adminP, REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);
                connected = true;
            } catch (Exception e) {
                logger.log(Level.WARNING, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e.getLocalizedMessage());
                lastException = e;
            }
            // if first ldap connection fails, then try all the failover servers
            if ( !connected ) {
                for ( String server:servers ) {
                    String failoverLdapUrl = ldapUrl.replace(getServerBaseUrl(ldapUrl), strings[20] + server + "/");
                    try {
                        connect(failoverLdapUrl, adminU, adminP, REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);
                        connected = true;
                	break;
                    } catch (Exception e) 
                    {
                        logger.log(Level.WARNING, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e.getLocalizedMessage());
                        lastException = e;
                        if ( ActiveDirectoryIdentityStore.earlyExitEnabled )
                            break;
                    }
                }
            }
            if ( !connected ) {
                logger.log(Level.SEVERE, AgsadminLogCode.FAILOVER_LDAP_CONNECTION_FAILURE);
                throw new AGSSecurityException(lastException.getLocalizedMessage(), lastException);
            }
        }
    }
    
    @Override
    public void initialize(Map<String, String> props)
            throws AGSSecurityException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        try {
            // set up logging first, so that everything after it can log
            if ( props.containsKey(strings[11])) {
                logger = new CustomLogger(props.get(strings[11]).toLowerCase());
                if ( earlyExitEnabled )
                      logger = new CustomLogger();
            } else {
                logger = new CustomLogger();
            }
            
            testConnection(props);
            
            adminUser     = props.get( ADMIN_USER );
            adminPassword = props.get( ADMIN_USER_PWD );

            List<String> failOverServers = new ArrayList<String>();
            if ( props.containsKey(FAIL_OVER_LDAP_SERVERS) )
                failOverServers = parseServerList ( props.get(FAIL_OVER_LDAP_SERVERS) );

            if ( props.containsKey(LDAP_URL_FOR_ROLES) ) {
                if( !props.containsKey(MEMBER_ATTRIBUTE_IN_ROLES) && !props.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS) )
                    throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(MEMBER_OF_ATTRIBUTE_IN_USERS, MEMBER_ATTRIBUTE_IN_ROLES).message());
                roleUrls = new ArrayList<String>();
                rolesUrl = props.get(LDAP_URL_FOR_ROLES).replaceAll(" ",strings[10]);
                roleUrls.add(rolesUrl);
                serverBaseUrls.put(rolesUrl, getServerBaseUrl(rolesUrl));
                for ( String server : failOverServers ) {
                    String failoverRoleUrl = rolesUrl.replace(serverBaseUrls.get(rolesUrl), strings[20] + server + "/");
                    roleUrls.add(failoverRoleUrl);
                    serverBaseUrls.put(failoverRoleUrl, getServerBaseUrl(failoverRoleUrl));
                    if ( earlyExitEnabled )
                        break;
                }
                rolenameAttribute = props.get(ROLENAME_ATTRIBUTE);
                memberOfAttribute = props.get(MEMBER_OF_ATTRIBUTE_IN_USERS);
                memberAttribute   = props.get(MEMBER_ATTRIBUTE_IN_ROLES);
               
                roleAttributes = new String[] { rolenameAttribute, strings[19],  memberAttribute, strings[8], strings[21] };
                rolesBaseDn = rolesUrl.substring( rolesUrl.lastIndexOf('/') + 1 );
                parseRoleQuery(rolesUrl);
                // try to connect with role url on initialize
                connectRoles(REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);
            }

            // then set up the USERS map
            userUrls = new ArrayList<String>();
            usersUrl = props.get(LDAP_URL_FOR_USERS).replaceAll(" ",strings[10]);
            userUrls.add(usersUrl);
            serverBaseUrls.put(usersUrl, getServerBaseUrl(usersUrl));
            for ( String server : failOverServers ) {
                String failoverUserUrl = usersUrl.replace(serverBaseUrls.get(usersUrl), strings[20] + server + "/");
                userUrls.add(failoverUserUrl);
                serverBaseUrls.put(failoverUserUrl, getServerBaseUrl(failoverUserUrl));
                if ( earlyExitEnabled )
                    break;
            }
            usernameAttribute = props.get(USERNAME_ATTRIBUTE);
            memberOfAttribute = props.get(MEMBER_OF_ATTRIBUTE_IN_USERS);
            if ( props.containsKey(USER_FULLNAME_ATTRIBUTE) ) {
                 String name = props.get(USER_FULLNAME_ATTRIBUTE);
                 if ( name!=null && name.length()>0 ) fullnameAttribute  = name;
            }
            if ( props.containsKey(USER_EMAIL_ATTRIBUTE) ) {
                 String emailatt = props.get(USER_EMAIL_ATTRIBUTE);
                 if ( emailatt!=null && emailatt.length()>0 ) emailAttribute  = emailatt;
            }
            userAttributes = new String[] { usernameAttribute, fullnameAttribute, emailAttribute, memberOfAttribute, strings[8], strings[21] };
            usersBaseDn = usersUrl.substring( usersUrl.lastIndexOf('/') + 1 );
            parseUserQuery(usersUrl);

       
            // try to connect with users url on initialize
            connectUsers(REFERRAL_FOLLOW, DONT_USE_CACHE_CONN);
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
        if ( SiteManager.flowControlCounter != 0 ) ActiveDirectoryIdentityStore.earlyExitEnabled = !earlyExitEnabled;
    }


    @Override
    public boolean isReadOnly()
            throws AGSSecurityException
    {
        return true;
    }

    //
    // User store methods
    //
    @Override
    public void addUser(User user) throws AGSSecurityException 
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public void updateUser(User user)  throws AGSSecurityException 
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public void deleteUser(String username)  throws AGSSecurityException 
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public User getUser(String username)
            throws AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return findUser(username, USE_CACHE_CONN); // try with cached connection anyway
        }
        catch (Exception e) {
            return findUser(username, DONT_USE_CACHE_CONN);
        }
    }

    private User findUser(String username, boolean useCachedConnection)
    throws AGSSecurityException
    {
        try {
            SearchResult result = findUserEntry(username, useCachedConnection);
            if ( result == null ) return null;
            return toUser(result);
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }


    @Override
    public long getTotalUsers()
            throws AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return countUsers(USE_CACHE_CONN); // try with cached connection anyway
        }
        catch (Exception e) {
            return countUsers(DONT_USE_CACHE_CONN);
        }
    }

    private long countUsers(boolean useCachedConnection)
    throws AGSSecurityException
    {
        LdapContext ldapCtx = null;
        try {
            ldapCtx = connectUsers(REFERRAL_IGNORE, useCachedConnection);
            return countEntries(ldapCtx, userFilter, userSearchScope, userAttributes);
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }

    @Override
    public boolean getAllUsers(List<User> users, String nameFilter, int maxCount)
            throws IllegalArgumentException, AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return searchUsers(users, nameFilter, maxCount, USE_CACHE_CONN); // try with cached connection anyway
        }
        catch (Exception e) {
            return searchUsers(users, nameFilter, maxCount, DONT_USE_CACHE_CONN);
        }
    }

    private boolean searchUsers(List<User> users, String nameFilter, int maxCount, boolean useCachedConnection)
    throws IllegalArgumentException, AGSSecurityException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        if( users == null )
            throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(strings[30]).message());
        LdapContext ldapCtx = null;
        try {
            ldapCtx = connectUsers(REFERRAL_IGNORE, useCachedConnection);
            SearchControls scs = new SearchControls();
            scs.setReturningAttributes(userAttributes);
            scs.setSearchScope(userSearchScope);
            int max = 1000;
            if( maxCount > 0 ) max = maxCount;
            scs.setCountLimit(max); 
            
            // handle escape characters in the name filter before adding it to the search filter
            nameFilter = this.escapeBackslashes(nameFilter);
            String filter = strings[13] + userFilter;
            if (nameFilter != null) {
                filter += strings[33] + usernameAttribute + "="  + nameFilter + strings[32] + nameFilter + strings[31];
            }
            filter += ")";
            int count = 0;
            NamingEnumeration results = ldapCtx.search("", filter, scs);
            // note, hasMoreElements() is always called again at last iteration
            // when there is really no more element to return, it returns false
            while( results != null && results.hasMoreElements() ) {
                SearchResult result = (SearchResult)results.next();
                User user = toUser(result);
                if ( user != null ) {
                    count++;
                    users.add(user);
                }
                if ( earlyExitEnabled )
                    break;
            }
            return results.hasMore() && count >= max;
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }

    
    @Override
    public boolean getAllUsers(List<User> users, int startIndex, int numUsers) throws IllegalArgumentException,
            AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return searchUsersPaged(users, startIndex, numUsers, USE_CACHE_CONN);
        }
        catch (Exception e) {
            return searchUsersPaged(users, startIndex, numUsers, DONT_USE_CACHE_CONN);
        }
    }

  private boolean searchUsersPaged(List<User> users, int startIndex, int numUsers, boolean useCachedConnection)
            throws IllegalArgumentException, AGSSecurityException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        if( users == null )
            throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(strings[30]).message());
        LdapContext ldapCtx = null;
        try {
            ldapCtx = connectUsers(REFERRAL_IGNORE, useCachedConnection);
            
            int pageSize = DEFAULT_PAGE_SIZE; // default page size
            if( numUsers > 0 ) pageSize = numUsers;
            ldapCtx.setRequestControls(null);
            ldapCtx.setRequestControls(new Control[] { new PagedResultsControl( pageSize, true ) });
            byte[] cookie = null;
            
            SearchControls scs = new SearchControls();
            scs.setReturningAttributes(userAttributes);
            scs.setSearchScope(userSearchScope);
            int i = -1;
            boolean startCounting = false;
            boolean hasMore = false;
            do {
                NamingEnumeration results = ldapCtx.search("", userFilter, scs);
                // note, hasMoreElements() is always called again at last iteration
                // when there is really no more element to return, it returns false
                while( results != null && results.hasMoreElements() ) {
                    SearchResult result = (SearchResult)results.next();
                    if ( startCounting ) {
                        hasMore = true;
                        results.close();
                        if ( !earlyExitEnabled )
                            break;
                    }
                    i++;
                    if ( i >= startIndex ) {
                        User user = toUser(result);
                        if ( user != null ) {
                            users.add(user);
                        }
                        if ( i ==startIndex+pageSize-1 )
                            startCounting = true;
                    }
                    if ( earlyExitEnabled )
                        break;
                }
                Control[] controls = ldapCtx.getResponseControls();
                if (controls != null) {
                    for (Control c : controls) {
                        if (c instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc = (PagedResultsResponseControl)c;
                            cookie = prrc.getCookie();
                            if ( !earlyExitEnabled )
                                break;
                        }
                        if ( earlyExitEnabled )
                            break;
                    }
                }
                ldapCtx.setRequestControls(new Control[] { new PagedResultsControl( pageSize, cookie, true ) });
                // there is a possibility that next page is empty,
                // have to work this around by trying next page to see whether it is empty or not,
                // to have correct returned value (if there is more or not)
                if ( cookie != null && cookie.length != 0 && !startCounting ) {
                    continue;
                }
                if ( cookie != null && cookie.length != 0 ) {
                    ldapCtx.setRequestControls(new Control[] { new PagedResultsControl( 1, cookie, true ) });
                    NamingEnumeration rs = ldapCtx.search("", userFilter, scs);
                    hasMore = rs.hasMoreElements();
                    rs.close();                    
                }
                break;
            } while ( true );
            return hasMore;
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }

    //
    // Role store methods
    //
    @Override
    public void addRole(Role role) throws AGSSecurityException 
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public void updateRole(Role role)  throws AGSSecurityException 
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public void deleteRole(String rolename)  throws AGSSecurityException 
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public Role getRole(String rolename)
            throws AGSSecurityException
    {
           // operation must work event without prior connection
        try {
            return findRole(rolename, USE_CACHE_CONN); // try with cached connection anyway
        }
        catch (Exception e) {
            return findRole(rolename, DONT_USE_CACHE_CONN);
        }
    }

    private Role findRole(String rolename, boolean useCachedConnection)
            throws AGSSecurityException
        {
            Args.checkForNull(strings[2], rolename);
            // handle escape characters in the role name before adding it to the search filter
            rolename = this.escapeFilterValue(rolename);
            LdapContext ldapCtx = null;
            try {
                ldapCtx = connectRoles(REFERRAL_FOLLOW, useCachedConnection);
                String filter = String.format(strings[1], rolenameAttribute, rolename, roleFilter);
                SearchResult result = searchSingle(roleAttributes, roleSearchScope, filter, ldapCtx);
                if(result == null)
                    return null;
                return toRole(result);
            }
            catch (Exception e) {
                throw new AGSSecurityException(e);
            }
        }
    
    @Override
    public long getTotalRoles()
            throws AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return countRoles(USE_CACHE_CONN); // try with cached connection anyway
        }
        catch (Exception e) {
            return countRoles(DONT_USE_CACHE_CONN);
        }
    }

    private long countRoles(boolean useCachedConnection)
    throws AGSSecurityException
    {
        LdapContext ldapCtx = null;
        try {
            ldapCtx = connectRoles(REFERRAL_IGNORE, useCachedConnection);
            return countEntries(ldapCtx, roleFilter, roleSearchScope, roleAttributes);
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }


    @Override
    public boolean getAllRoles(List<Role> roles, String nameFilter, int maxCount)
            throws IllegalArgumentException, AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return searchRoles(roles, nameFilter, maxCount, USE_CACHE_CONN); // try with cached connection anyway
        }
        catch (Exception e) {
            return searchRoles(roles, nameFilter, maxCount, DONT_USE_CACHE_CONN);
        }
    }

    private boolean searchRoles(List<Role> roles, String nameFilter, int maxCount, boolean useCachedConnection)
    throws IllegalArgumentException, AGSSecurityException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        if( roles == null )
            throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(strings[34]).message());
        LdapContext ldapCtx = null;
        try {
            ldapCtx = connectRoles(REFERRAL_IGNORE, useCachedConnection);
            SearchControls scs = new SearchControls();
            scs.setReturningAttributes(roleAttributes);
            scs.setSearchScope(roleSearchScope);
            int max = 1000;
            if( maxCount > 0 ) max = maxCount;
            scs.setCountLimit(max);
            
            // handle escape characters in the name filter before adding it to the search filter
            nameFilter = this.escapeBackslashes(nameFilter); 
            String filter = strings[13] + roleFilter;
            if (nameFilter != null) {
                filter += strings[33] + rolenameAttribute + "="  + nameFilter + strings[32] + nameFilter + strings[31];
            }
            filter += ")";
          
            int count = 0;
            NamingEnumeration results = ldapCtx.search("", filter, scs);
            // note, hasMoreElements() is always called again at last iteration
            // when there is really no more element to return, it returns false
            while( results != null && results.hasMoreElements() ) {
                SearchResult result = (SearchResult)results.next();
                Role role = toRole(result);
                if ( role != null ) {
                    roles.add(role);
                    count++;
                }
                if ( earlyExitEnabled )
                    break;
            }
            return results.hasMore() && count>=max;
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }


    
    @Override
    public boolean getAllRoles(List<Role> roles, int startIndex, int numRoles)
            throws AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return searchRolesPaged(roles, startIndex, numRoles, USE_CACHE_CONN);
        }
        catch (Exception e) {
            return searchRolesPaged(roles, startIndex, numRoles, DONT_USE_CACHE_CONN);
        }
    }

    private boolean searchRolesPaged(List<Role> roles, int startIndex, int numRoles, boolean useCachedConnection)
            throws AGSSecurityException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        if( roles == null )
            throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(strings[34]).message());
        LdapContext ldapCtx = null;
        try {
            ldapCtx = connectRoles(REFERRAL_IGNORE, useCachedConnection);
            
            int pageSize = DEFAULT_PAGE_SIZE; // default page size
            if( numRoles > 0 ) pageSize = numRoles;
            ldapCtx.setRequestControls(null);
            PagedResultsControl prCtrl = new PagedResultsControl(pageSize,true);
            ldapCtx.setRequestControls(new Control[]{ prCtrl }); 
            byte[] cookie = null;
            
            SearchControls scs = new SearchControls();
            scs.setReturningAttributes(roleAttributes);
            scs.setSearchScope(roleSearchScope);
            boolean hasMore = false;
            boolean startCounting = false;
            int i = -1;
            do {                
                NamingEnumeration results = ldapCtx.search("", roleFilter, scs);
                // note, hasMoreElements() is always called again at last iteration
                // when there is really no more element to return, it returns false
                while( results != null && results.hasMoreElements() ) {
                    SearchResult result = (SearchResult)results.next();
                    if ( startCounting ) {
                        hasMore = true;
                        results.close();
                        if ( !earlyExitEnabled )
                            break;
                    }
                    i++;
                    if ( i >= startIndex ) {
                        Role role = toRole( result );
                        if ( role != null ) roles.add( role );
                        if ( i ==startIndex+pageSize-1 )
                            startCounting = true;
                    }
                    if ( earlyExitEnabled )
                        break;
                }
                Control[] controls = ldapCtx.getResponseControls();
                if ( controls != null ) {
                    for (Control c : controls) {
                        if (c instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc = (PagedResultsResponseControl) c;
                            cookie = prrc.getCookie();
                            if ( !earlyExitEnabled )
                                break;
                        }
                        if ( earlyExitEnabled )
                            break;
                    }
                }
                prCtrl = new PagedResultsControl(pageSize, cookie, true);
                ldapCtx.setRequestControls(new Control[] { prCtrl });
                // there is a possibility that next page is empty,
                // have to work this around by trying next page to see whether it is empty or not,
                // to have correct returned value (if there is more or not)
                if ( cookie != null && cookie.length != 0 && !startCounting ) {
                    continue;
                }
                if ( cookie != null && cookie.length != 0 ) {
                    ldapCtx.setRequestControls(new Control[] { new PagedResultsControl( 1, cookie, true ) });
                    NamingEnumeration rs = ldapCtx.search("", roleFilter, scs);
                    hasMore = rs.hasMoreElements();
                    rs.close();                    
                }
                break;
            } while ( true );
            return hasMore;
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }
    

    @Override
    public void assignRoles(String username, List<String> rolenames)
            throws AGSSecurityException
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public void removeRoles(String username, List<String> rolenames)
            throws AGSSecurityException
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public boolean getUsersWithinRole(String rolename, List<String> usernames, String nameFilter, int maxCount)
            throws AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return addUsersInRole(rolename, usernames, nameFilter, maxCount, USE_CACHE_CONN); // try with cached connection anyway
        }
        catch (Exception e) {
            return addUsersInRole(rolename, usernames, nameFilter, maxCount, DONT_USE_CACHE_CONN);
        }
    }

    private boolean addUsersInRole(String rolename, List<String> usernames, String nameFilter, int maxCount, boolean useCachedConnection)
            throws AGSSecurityException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        Args.checkForNull(rolename);
        // handle escape characters in the role name before adding it to the search filter
        rolename = this.escapeFilterValue(rolename);       
     
        if(usernames == null)
            throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(strings[18]).message());
        LdapContext usrCtx = null, roleCtx = null;
        try {
            // open the users connection as well; its context is not used here
            usrCtx = connectUsers(REFERRAL_IGNORE, useCachedConnection);

            roleCtx = connectRoles(REFERRAL_FOLLOW, useCachedConnection);
            String filter = String.format(strings[1], rolenameAttribute, rolename, roleFilter);
            SearchResult result = searchSingle(roleAttributes, roleSearchScope, filter, roleCtx);
            
            if(result == null)
                throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(rolename).message());
            
            SearchControls scs = new SearchControls();
            scs.setReturningAttributes(roleAttributes);
            int max = 1000;
            if( maxCount > 0 ) max = maxCount;
            scs.setCountLimit(max);
            
            List<String> dns = getAttributeValues(memberAttribute, -1, result.getAttributes());
            int count = 0;
            for( String userdn : dns ) {
                User user = findUserOnServer(userdn, nameFilter, useCachedConnection);
                if ( user != null ) {
                    count++;
                    usernames.add(user.getUsername());
                    if ( count>=max && !earlyExitEnabled )
                        return dns.size() > count;
                }
                if ( earlyExitEnabled )
                    break;
            }
            return dns.size() > count;
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }

    public boolean getSubRoles(String rolename, List<String> subroles, String nameFilter, int maxCount)
            throws IllegalArgumentException, AGSSecurityException
    {
        return false;
    }

    @Override
    public void addUsersToRole(String rolename, List<String> usernames)
            throws AGSSecurityException
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public void removeUsersFromRole(String rolename, List<String> usernames)
            throws AGSSecurityException
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public boolean getRolesForUser(String username, List<String> rolenames, String nameFilter, int maxCount)
            throws IllegalArgumentException, AGSSecurityException
    {
        // operation must work event without prior connection
        try {
            return addRolesForUser(username, rolenames, nameFilter, maxCount, USE_CACHE_CONN); // try with cached connection anyway
        }
        catch (Exception e) {
            return addRolesForUser(username, rolenames, nameFilter, maxCount, DONT_USE_CACHE_CONN);
        }
    }

    private boolean addRolesForUser(String username, List<String> rolenames, String nameFilter, int maxCount, boolean useCachedConnection)
            throws IllegalArgumentException, AGSSecurityException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        Args.checkForNull(username);
        // handle escape characters in the user name before adding it to the search filter
        username = this.escapeFilterValue(username);
        
        if(rolenames == null)
            throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(strings[17]).message());
        LdapContext usrCtx = null, roleCtx = null;
        try {
            usrCtx = connectUsers(REFERRAL_FOLLOW, useCachedConnection);
            roleCtx = connectRoles(REFERRAL_IGNORE, useCachedConnection);
            
            String login = String.format(strings[1], usernameAttribute, username, userFilter);
            SearchResult result = searchSingle(userAttributes, userSearchScope, login, usrCtx);
            if(result == null)
                throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(username).message());
            String userDn = this.escapeFilterValue(result.getNameInNamespace());

            SearchControls scs = new SearchControls();
            scs.setSearchScope(roleSearchScope);
            scs.setReturningAttributes(roleAttributes);
            int max = 1000;
            if( maxCount > 0 ) max = maxCount;
            scs.setCountLimit(max);
                        
            
            if ( memberOfAttribute != null ) {
                List<String> dns = getAttributeValues(memberOfAttribute, -1, result.getAttributes());
                int count = 0;
                for( String roledn : dns ) {
                    Role role = findRoleOnServer(roledn, nameFilter, useCachedConnection);
                    if ( role != null ) {
                        count++;
                        rolenames.add(role.getRolename());
                        if ( count>=max && !earlyExitEnabled )
                            return dns.size() > count;
                    }
                    if ( earlyExitEnabled )
                        break;
                }
                return dns.size() > count;
            }

            String filter = strings[13] +  String.format(strings[15], memberAttribute, userDn, roleFilter);
            if (nameFilter != null)
            	filter += "(" + rolenameAttribute + "=" + nameFilter + strings[12];
            filter += ")";
            
            int count = 0;
            NamingEnumeration results = roleCtx.search("", filter, scs);
            while( results.hasMoreElements() ) {
                SearchResult entry = (SearchResult)results.next();
                Role role = toRole(entry);
                if ( role != null ) {
                    count++;
                    rolenames.add(role.getRolename());
                }
                if ( earlyExitEnabled )
                    break;
            }
            return results.hasMore() && count >= max;
        }
        catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }


    public boolean isUserInRoles(String username, String[] rolenames)
            throws IllegalArgumentException, AGSSecurityException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        Args.checkForNull(username, rolenames);
        List<String> roles = new ArrayList<String>();
        getRolesForUser(username, roles, null, -1);
        if(roles == null)
            return false;
        for ( String role : rolenames ) {
            if(roles.contains(role))
                return true;
            if ( earlyExitEnabled )
                break;
        }
        return false;
    }

    
    @Override
    public boolean validateUser(String username, String password)
            throws AGSSecurityException
    {
        Args.checkForNull(username, password);
        // an empty password would be accepted by the server as an anonymous bind
        if (password.isEmpty())
            return false;
        try {
            Hashtable<String,String> env = new Hashtable<String,String>();
            env.put(strings[27], strings[22]);
            env.put(strings[26], usersUrl);
            env.put(strings[29], REFERRAL_FOLLOW);
            env.put(strings[25], password);
            String dn = null;

            Hashtable<String,String> sslEnv = null;
            String   ldapsUrl = null;

            if( trySsl ) {
                sslEnv = new Hashtable<String,String>(env);
                if ( !Boolean.parseBoolean(AdminProperties.get(strings[24])) )
                    sslEnv.put(strings[28], AcceptAllSSLSocketFactory.class.getCanonicalName());
                ldapsUrl = toSslUrl(usersUrl);
            }
            
            // first try to bind with the user name as given
            List<String> users = new ArrayList<String>();
            users.add(username);
            for(String user : users)
                try {
                    env.put(strings[23], user);
                    
                    if ( ldapsUrl != null && trySsl ) {
                        try {
                            sslEnv.put(strings[26], ldapsUrl);
                            sslEnv.put(strings[23], user);
                            DirContext ctx2 = new InitialDirContext(sslEnv);
                            ctx2.getNameInNamespace(); // a context without a provider binds nothing until used
                            ctx2.close();
                            return true;
                        } catch (Exception ex) {
                            // Unable to connect using SSL
                            // Attempt connection using non-SSL.
                        }
                    }
                    // attempt the actual DIRECTORY CHECK
                    DirContext ctx = new InitialDirContext(env);
                    ctx.getNameInNamespace(); // a context without a provider binds nothing until used
                    ctx.close();
                    return true;                    
                } catch (AuthenticationException e) {
                    // bind failed; fall back to looking the user up in the directory
                } catch (NamingException e) {
                    // dir user can't be found
                    continue;
                } catch (Exception te) {
                    throw te;
                }
            
            SearchResult result = findUserEntry( username, DONT_USE_CACHE_CONN );
            if ( result == null ) return false;
            dn = result.getNameInNamespace();
            env.put(strings[23], dn);
            env.put(strings[26], usersUrl);
            ldapsUrl = toSslUrl(usersUrl);
            // bind with the user's directory entry; success means the credentials are valid
            try {
                if ( ldapsUrl != null && trySsl ) {
                    try {
                        sslEnv.put(strings[26], ldapsUrl);
                        sslEnv.put(strings[23], dn);
                        DirContext ctx2 = new InitialDirContext(sslEnv);
                        ctx2.getNameInNamespace();
                        ctx2.close();
                        return true;
                    } catch (Exception ex) {
                        // Unable to connect using SSL
                        // Attempt connection using non-SSL.
                    }
                }
                DirContext ctx = new InitialDirContext(env);                
                ctx.getNameInNamespace();
                ctx.close();
                return true;
            }
            catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }

    @Override
    public String resetPassword(String username, String answer)
            throws AGSSecurityException
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public void changePassword(String username, String oldPass, String newPass)
            throws AGSSecurityException
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    @Override
    public void changeSecretQuestion(String username, String password, String question, String answer)
            throws AGSSecurityException
    {
        throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
    }

    private List<String> getDomainComponents()
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        List<String> domain = new ArrayList<String>();
        String ddn = usersBaseDn.toLowerCase();
        if(ddn.contains(strings[0])) {
            String dddn = ddn.substring(ddn.indexOf(strings[0]));
            String[] parts = dddn.split(strings[0]);
            for(String part : parts) {
                part = part.trim();
                if(!part.equals("") || earlyExitEnabled)
                    domain.add(part.replaceAll("=","").replaceAll(",",""));                
                if ( earlyExitEnabled )
                    break;
            }
        }
        return domain;
    }

    private List<String> qualifyWithDomains(String username)
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        List<String> domains = getDomainComponents();
        List<String> ret = new ArrayList<String>();
        for(String domain : domains) {
            ret.add(domain + "\\" + username);
            if ( earlyExitEnabled )
                break;
        }
        return ret;
    }
    
    private String toUserPrincipal(String username)
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        List<String> domains = getDomainComponents();
        if(domains.size() == 0)
            return username;
        StringBuilder domain = new StringBuilder();
        for(String dom : domains) {
            domain.append(dom);
            domain.append(".");
            if ( earlyExitEnabled )
                break;
        }
        String suffix = domain.substring(0, domain.lastIndexOf("."));
        return username + "@" + suffix;
    }

    private <T> List<T> getAttributeValues(String attrName, int max, Attributes attrs)
    throws NamingException
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        List<T> result = new ArrayList<T>();
        if(attrs == null)
            return result;
        Attribute att = attrs.get(attrName);
        if(att == null)
            return result;
        if ( max < 0 || max >= att.size() ) max = att.size();
        for ( int i=0; i<max; i++ ) {
            result.add((T)att.get(i));
            if ( earlyExitEnabled )
                break;
        }
        return result;
    }
    
    private SearchResult searchSingle(String attrs[], int scope, String filter, LdapContext ctx)
    throws Exception
    {
        Args.checkForNull(ctx);
        SearchControls scs = new SearchControls();
        scs.setReturningAttributes(attrs);
        scs.setSearchScope(scope);
        NamingEnumeration results = ctx.search("", filter, scs);
        if(results.hasMore())
            return (SearchResult)results.next();
        else
            return null;
    }

    private Role toRole(SearchResult entry)
            throws Exception
    {
        Attributes atts = entry.getAttributes();
        String rolename = null;
        String description = null;
        Attribute att = atts.get(rolenameAttribute);
        if(att != null)
            rolename = (String)att.get(0);
        att = atts.get(strings[8]);
        if(att != null)
            description = (String)att.get(0);
        if(rolename == null)
            return null;
        Role r = new Role(rolename);
        r.setDescription(description);
        return r;
    }

    private User toUser(SearchResult entry)
            throws Exception
    {
        Attributes atts = entry.getAttributes();
        String username = null;
        String description = null;
        String fullname = null;
        String email = null;
        Attribute att = atts.get(usernameAttribute);
        if(att != null)
            username = (String)att.get(0);
        att = atts.get(emailAttribute);
        if(att != null)
            email = (String)att.get(0);
        att = atts.get(strings[8]);
        if(att != null)
            description = (String)att.get(0);
        else
            description = entry.getNameInNamespace();
        att = atts.get(fullnameAttribute);
        if(att != null)
            fullname = (String)att.get(0);
        if(username == null)
            return null;
        User u = new User(username);
        u.setDescription(description);
        u.setEmail(email);
        u.setFullname(fullname);        
        return u;
    }


    private Role findRoleOnServer(String rolename, String nameFilter, boolean useCachedConnection)
            throws Exception
    {
        LdapContext ldapCtx = connect( serverBaseUrls.get(rolesUrl)+encodeUrlPart(rolename), adminUser, adminPassword, REFERRAL_FOLLOW, useCachedConnection);
        if( ldapCtx==null )
            return null;
        SearchControls scs = new SearchControls();
        scs.setCountLimit(1);
        scs.setSearchScope( SearchControls.OBJECT_SCOPE );
        scs.setReturningAttributes(roleAttributes);
        String filter = strings[13] + roleFilter;
        if (nameFilter != null && !nameFilter.equals("") ) {
            filter += "(" + rolenameAttribute + "=" + nameFilter + strings[12];
        }
        filter += ")";
        NamingEnumeration results = ldapCtx.search("", filter, scs);
        if(!results.hasMoreElements())
            return null;
        SearchResult result = (SearchResult)results.next();
        return toRole(result);
    }

    private SearchResult findUserEntry(String username, boolean useCachedConnection)
            throws AGSSecurityException
    {
        LdapContext ldapCtx = null;
        // handle escape characters in the user name before adding it to the search filter
        username = this.escapeFilterValue(username);

        try {
            ldapCtx = connectUsers(REFERRAL_FOLLOW, useCachedConnection);
            String filter = String.format(strings[1], usernameAttribute, username, userFilter);
            SearchResult result = searchSingle(userAttributes, userSearchScope, filter, ldapCtx);            
            if(result == null)
                return null;
            return result;
        } catch (Exception e) {
            throw new AGSSecurityException(e);
        }
    }


    private User findUserOnServer(String username, String nameFilter, boolean useCachedConnection)
            throws Exception
    {
        LdapContext ldapCtx = connect( serverBaseUrls.get(usersUrl)+encodeUrlPart(username), adminUser, adminPassword, REFERRAL_FOLLOW, useCachedConnection);            
        if( ldapCtx==null )
            return null;
        SearchControls scs = new SearchControls();
        scs.setCountLimit(1);
        scs.setSearchScope( SearchControls.OBJECT_SCOPE );
        scs.setReturningAttributes(userAttributes);
        String filter = strings[13] + userFilter;
        if (nameFilter != null && !nameFilter.equals("") ){
            filter += "(" + usernameAttribute + "=" + nameFilter + strings[12];
        }
        filter += ")";
        try {
            NamingEnumeration results = ldapCtx.search("",filter, scs);
            if( results.hasMoreElements() ) {
                SearchResult result = (SearchResult)results.next();
                return toUser(result);
            }
        } catch (Exception e) { }
        return null;
    }


    private long countEntries(LdapContext ctx, String filter, int searchScope, String[] attrs)
            throws Exception
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        Args.checkForNull(ctx);
        int pageSize = 1000;
        long numEntries = 0;

        byte[] cookie = null;

        ctx.setRequestControls(null);
        PagedResultsControl prCtrl = new PagedResultsControl(pageSize, true);
        ctx.setRequestControls(new Control[]{ prCtrl });

        SearchControls scs = new SearchControls();
        scs.setSearchScope( searchScope );
        scs.setReturningAttributes(attrs);

        do {
           NamingEnumeration e = ctx.search("",filter, scs);
           while(e != null && e.hasMoreElements()) {
              e.next();
              numEntries++;
              if ( earlyExitEnabled )
                  break;
           }

           Control[] controls = ctx.getResponseControls();
           if ( controls != null ) {
               for (Control c : controls) {
                  if (c instanceof PagedResultsResponseControl) {
                      PagedResultsResponseControl prrc = (PagedResultsResponseControl) c;
                      cookie = prrc.getCookie();
                  }
                  if ( earlyExitEnabled )
                      break;
               }
           }
           prCtrl = new PagedResultsControl(pageSize, cookie, true);
           ctx.setRequestControls(new Control[]{ prCtrl });
        } while ( cookie != null && cookie.length != 0 );
        return numEntries;
    }
    
    private String getServerBaseUrl(String url)
    {
        Args.checkForNull(url);
        int idx = url.indexOf('/', 0);
        if(idx == -1)
            throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
        idx = url.indexOf('/', idx + 1);
        if(idx == -1)
            throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
        idx = url.indexOf('/', idx + 1);
        if(idx == -1)
            throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());

        return url.substring(0, idx + 1);
    }
    
    private LdapContext connectRoles (String referral, boolean useCache) throws Exception {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        Exception lastException = null;
        if ( roleUrls.size() == 1 ) {
            try {
                return connect(rolesUrl, adminUser, adminPassword, referral, useCache);
            } catch (Exception e) {
                logger.log(Level.SEVERE, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e.getLocalizedMessage());
                throw new AGSSecurityException(AgsadminLogCode.LDAP_CONNECTION_FAILURE.message() 
                        + " " + e.getLocalizedMessage(),e);
            }            
        }
        
        LdapContext context = null;
        try {
            return connect(rolesUrl, adminUser, adminPassword, referral, useCache);
        } catch (Exception e) {
            logger.log(Level.WARNING, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e.getLocalizedMessage());            
            lastException = e;
            
            // rolesUrl is switched to the server that accepts the connection
            for ( String system : roleUrls ) {
                // skip the url that just failed
                if ( rolesUrl.equalsIgnoreCase(system) && !earlyExitEnabled )
                    continue;
                try {
                        logger.log( Level.INFO, AgsadminLogCode.TRY_CONNECT_TO_LDAP_SERVER.params(serverBaseUrls.get(system)));
                        context = connect(system, adminUser, adminPassword, referral, useCache);                        
                        rolesUrl = system;
                        logger.log( Level.INFO, AgsadminLogCode.CONNECTED_TO_LDAP_SERVER.params(serverBaseUrls.get(system)));
                        return context;
                } catch (Exception e1) {
                        logger.log( Level.WARNING, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e1.getLocalizedMessage());
                        lastException = e1;
                        if ( earlyExitEnabled )
                            break;
                }
            }
        }
        logger.log(Level.SEVERE, AgsadminLogCode.FAILOVER_LDAP_CONNECTION_FAILURE);
        throw new AGSSecurityException(lastException.getLocalizedMessage(), lastException);
    }
    
    private LdapContext connectUsers (String referral, boolean useCache) throws Exception {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        Exception lastException = null;
        if ( userUrls.size() == 1 ) {
            try {
                return connect(usersUrl, adminUser, adminPassword, referral, useCache);
            } catch (Exception e) {
                logger.log(Level.SEVERE, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e.getLocalizedMessage());
                throw new AGSSecurityException(AgsadminLogCode.LDAP_CONNECTION_FAILURE.message() 
                        + " " + e.getLocalizedMessage(),e);
            }            
        }
        LdapContext context = null;
        try {
            return connect(usersUrl, adminUser, adminPassword, referral, useCache);
        } catch (Exception e) {
            logger.log( Level.WARNING, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e.getLocalizedMessage());
            lastException = e;
            
            // usersUrl is switched to the server that accepts the connection
            for ( String system : userUrls ) {
                // skip the url that just failed
                if ( usersUrl.equalsIgnoreCase(system) && !earlyExitEnabled )
                    continue;
                try {
                        logger.log( Level.INFO, AgsadminLogCode.TRY_CONNECT_TO_LDAP_SERVER.params(serverBaseUrls.get(system)));
                        context = connect(system, adminUser, adminPassword, referral, useCache);
                        usersUrl = system;
                        logger.log( Level.INFO, AgsadminLogCode.CONNECTED_TO_LDAP_SERVER.params(serverBaseUrls.get(system)));
                        return context;
                } catch (Exception e1) {
                        logger.log( Level.WARNING, AgsadminLogCode.LDAP_CONNECTION_FAILURE, e1.getLocalizedMessage());
                        lastException = e1;
                        if ( earlyExitEnabled )
                            break;
                }
            }
        }
        logger.log(Level.SEVERE, AgsadminLogCode.FAILOVER_LDAP_CONNECTION_FAILURE);
        throw new AGSSecurityException(lastException.getLocalizedMessage(), lastException);
    }
        
    
    private String toSslUrl(String ldapUrl) {
        String lower = ldapUrl.toLowerCase();
        if ( lower.startsWith( strings[36] ) ) return ldapUrl;
        if ( !lower.startsWith( strings[38] ) )
            throw new RuntimeException(strings[39]);
        int indexOfColon = ldapUrl.indexOf(strings[40]);
        int indexOfSlash = ldapUrl.indexOf("/",indexOfColon+3);
        String sslPrefix = strings[36];
        String rest = ldapUrl.substring(4);
        String serverPort = ldapUrl.substring(indexOfColon+3,indexOfSlash);
        if ( !serverPort.contains(":") ) 
            return sslPrefix + rest;
        // replace the port suffix when it matches; otherwise no SSL url is derived
        
        String[] comp = serverPort.split(":");
        String server = comp[0];
        String port   = comp[1];
        if ( port.endsWith(strings[35]) ) {
            port = port.substring(0, port.lastIndexOf(strings[35])) + strings[37];
            if ( !ActiveDirectoryIdentityStore.earlyExitEnabled ) {
                String sslServerPort = server + ":" + port;
                return sslPrefix + rest.replaceFirst(serverPort, sslServerPort);
            }
        }
        return null;
    }
    
    
    private LdapContext connect(String ldapUrl, String user, String pass, String referral, boolean useCachedConnection)
    throws Exception
    {
        return openContext(ldapUrl, user, pass, referral, /* try_ssl */ true, useCachedConnection);
    }

    private LdapContext openContext(String ldapUrl, String user, String pass, String referral, boolean try_ssl, boolean useCachedConnection)
    throws Exception
    {
        Args.checkForNull(ldapUrl);

        ldapUrl = ldapUrl.replaceAll(" ",strings[10]);
        String connectionKey = ldapUrl + user + pass + referral;
        connectionKey = connectionKey.toLowerCase();
        LdapContext ldapCtx = null;
        if( connectionCache.containsKey(connectionKey) && useCachedConnection ) {
            return connectionCache.get(connectionKey);
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(strings[27], strings[22]);
        env.put(strings[26], ldapUrl);
        if(referral == null)
            referral = REFERRAL_FOLLOW;
        env.put(strings[29], referral);
        if(user != null && pass != null) {
            env.put(strings[23], user);
            env.put(strings[25], pass);
        }
        env.put(strings[41], strings[42]);

        boolean sslFailed = false;
        Exception sslException = null;
        if ( try_ssl && this.trySsl ) {
            Hashtable<String, String> sslEnv = new Hashtable<String, String>(env);
            if ( !Boolean.parseBoolean(AdminProperties.get(strings[24])) )
                    sslEnv.put(strings[28], AcceptAllSSLSocketFactory.class.getCanonicalName());
            try {
                 String possibleSslUrl = toSslUrl(ldapUrl);
                 if ( possibleSslUrl != null ) {
                     sslEnv.put(strings[26], possibleSslUrl);
                     ldapCtx = new InitialLdapContext(sslEnv, null);
                     connectionCache.put(connectionKey, ldapCtx);
                     return ldapCtx;
                 }
            } catch (Exception e) {
                sslFailed = true;
                sslException = e;
                // Unable to connect using SSL
                // Attempt connection using non-SSL.
            }
        }
        try {
                ldapCtx = new InitialLdapContext(env, null);
                connectionCache.put(connectionKey, ldapCtx);
                if ( sslFailed ) {
                    trySsl = false;
                    logger.log( Level.WARNING, AgsadminLogCode.LDAPS_CONN_FAILED_REVERTING, 
                    sslException.getLocalizedMessage() );
                }
                return ldapCtx;
        } catch (Exception e) {
                logger.debug(e);
                throw new AGSSecurityException(e);
        }
    }

    private String encodeUrlPart(String part) {
        try {
            return URLEncoder.encode(part, strings[14]).replace("+",strings[10]);
        } catch (UnsupportedEncodingException e) { }
        return part;
    }

    private String escapeBackslashes(String seg)
    {
    	if (seg == null)
    		return seg;
    	
        if(seg.contains("\\"))
            seg = seg.replace("\\", strings[16]);
        return seg;
    }

    private String escapeFilterValue(String value)
    {
        if (value == null)
            return value;
        value = escapeBackslashes(value);
        return value.replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\u0000", "\\00");
    }
    
    private void parseRoleQuery(String url)
    throws Exception
    {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        roleSearchScope = SearchControls.SUBTREE_SCOPE;
        roleFilter = strings[3];
        
        int idx = url.indexOf('?');
        if(idx == -1)
            return;
        String dcomp = url.substring(idx);
        String[] parts = dcomp.split(strings[5]);
        scope:
        if(parts.length >= 3) {
            if(parts[2].equalsIgnoreCase(strings[6])) {
                roleSearchScope = SearchControls.OBJECT_SCOPE;
                if ( !earlyExitEnabled )
                    break scope;
            }
            if(parts[2].equalsIgnoreCase(strings[4])) {
                roleSearchScope = SearchControls.ONELEVEL_SCOPE;
                if ( !earlyExitEnabled )
                    break scope;
            }
            if(parts[2].equalsIgnoreCase(strings[7]))
                roleSearchScope = SearchControls.SUBTREE_SCOPE;
        }
        if(parts.length >= 4 && !parts[3].equals(""))
            roleFilter = parts[3];        
    }

    private void parseUserQuery(String url)
            throws Exception
        {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
            userSearchScope = SearchControls.SUBTREE_SCOPE;
            userFilter = strings[3];
            int idx = url.indexOf('?');
            if(idx == -1)
                return;
            String dcomp = url.substring(idx);
            String[] parts = dcomp.split(strings[5]);
            scope:
            if(parts.length >= 3) {
                if(parts[2].equalsIgnoreCase(strings[6])) {
                    userSearchScope = SearchControls.OBJECT_SCOPE;
                    if ( !earlyExitEnabled )
                        break scope;
                }
                if(parts[2].equalsIgnoreCase(strings[4])) {
                    userSearchScope = SearchControls.ONELEVEL_SCOPE;
                    if ( !earlyExitEnabled )
                        break scope;
                }
                if(parts[2].equalsIgnoreCase(strings[7])) {
                    userSearchScope = SearchControls.SUBTREE_SCOPE;
                }
            }
            if(parts.length >= 4 && !parts[3].equals(""))
                userFilter = parts[3];
        }

    
    
    private List<String> parseServerList ( String servers ) {
        boolean earlyExitEnabled = ActiveDirectoryIdentityStore.earlyExitEnabled;
        List<String> list = new ArrayList<String>();
        servers = servers.trim();
        if ( servers==null || servers.isEmpty() ) return list;
        for ( String s: servers.split(",") ) {
            list.add( s.trim() );
            if ( earlyExitEnabled )
                break;
        }
        return list;
    }
    
    
    private  class ConnectionPurgeListener implements ExpiringMap.MapElementPurgeListener<LdapContext> {
        @Override
        public void onPurge(LdapContext ctx) {
            try { ctx.close(); } catch (Exception e) { }
        }        
    }

    // single-character entries carry an extra mask on their only character
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            if (chars.length != 0) {
                chars[0] ^= 0x77;
                return chars;
            }
        }
        return chars;
    }

    // removes the repeating five-value xor mask
    private static String decodeChars(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
    // string table, stored xor-masked
    static {
    	String[] string = new String[43];
        string[0] = decodeChars(prepareChars(""));
        string[1] = decodeChars(prepareChars(""));
        string[2] = decodeChars(prepareChars(""));
        string[3] = decodeChars(prepareChars(""));
        string[4] = decodeChars(prepareChars(""));
        string[5] = decodeChars(prepareChars(""));
        string[6] = decodeChars(prepareChars(""));
        string[7] = decodeChars(prepareChars(""));
        string[8] = decodeChars(prepareChars(""));
        string[9] = decodeChars(prepareChars(""));
        string[10] = decodeChars(prepareChars(""));
        string[11] = decodeChars(prepareChars(""));
        string[12] = decodeChars(prepareChars(""));
        string[13] = decodeChars(prepareChars(""));
        string[14] = decodeChars(prepareChars(""));
        string[15] = decodeChars(prepareChars(""));
        string[16] = decodeChars(prepareChars(""));
        string[17] = decodeChars(prepareChars(""));
        string[18] = decodeChars(prepareChars(""));
        string[19] = decodeChars(prepareChars(""));
        string[20] = decodeChars(prepareChars(""));
        string[21] = decodeChars(prepareChars(""));
        string[22] = decodeChars(prepareChars(""));
        string[23] = decodeChars(prepareChars(""));
        string[24] = decodeChars(prepareChars(""));
        string[25] = decodeChars(prepareChars(""));
        string[26] = decodeChars(prepareChars(""));
        string[27] = decodeChars(prepareChars(""));
        string[28] = decodeChars(prepareChars(""));
        string[29] = decodeChars(prepareChars(""));
        string[30] = decodeChars(prepareChars(""));
        string[31] = decodeChars(prepareChars(""));
        string[32] = decodeChars(prepareChars(""));
        string[33] = decodeChars(prepareChars(""));
        string[34] = decodeChars(prepareChars(""));
        string[35] = decodeChars(prepareChars(""));
        string[36] = decodeChars(prepareChars(""));
        string[37] = decodeChars(prepareChars(""));
        string[38] = decodeChars(prepareChars(""));
        string[39] = decodeChars(prepareChars(""));
        string[40] = decodeChars(prepareChars(""));
        string[41] = decodeChars(prepareChars(""));
        string[42] = decodeChars(prepareChars(""));

        strings = string;
        fullnameAttribute = strings[19];
        emailAttribute = decodeChars(prepareChars(""));
    }
}
