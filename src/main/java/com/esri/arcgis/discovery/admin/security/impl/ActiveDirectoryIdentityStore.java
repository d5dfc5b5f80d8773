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
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.admin.util.AcceptAllSSLSocketFactory;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExpiringMap;
import com.esri.arcgis.discovery.util.Stopwatch;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.URLUtil;
import com.esri.arcgis.discovery.util.cache.CacheHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * This class implements methods to query user and role information from MS
 * Active Directory.
 * 
 * <p>
 * This class is meant to be used in a read-only way. Features that require
 * adding, deleting or updating users and roles are not supported.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ActiveDirectoryIdentityStore implements UserStore, RoleStore {

  public static final String REFERRAL_FOLLOW = "follow";
  public static final String REFERRAL_IGNORE = "ignore";
  public static final String REFERRAL_THROW = "throw";

  public static final boolean USE_CACHE_CONN = true;
  public static final boolean DONT_USE_CACHE_CONN = false;

  public static final boolean VALIDATE_USER_WORKFLOW = true;
  public static final boolean NOT_VALIDATE_USER_WORKFLOW = false;

  public static final String CONFIG_NAMING_CTX_ATTR = "configurationNamingContext";
  public static final String NET_BIOS_NAME_ATTR = "";
  public static final String DOMAIN_SUFFIX_ATTR = "nCName";
  public static final String DNS_ROOT_ATTR = "dnsRoot";
  public static final String DISTINGUISHED_NAME_ATTR = "distinguishedName";

  public static final String LDAP_MATCHING_RULE_IN_CHAIN = "";

  public static final int DEFAULT_MAX_COUNT = 1000;
  public static final int DEFAULT_PAGE_SIZE = 25;

  public static final String LDAP_URL_FOR_USERS = "ldapURLForUsers";
  public static final String LDAP_URL_FOR_ROLES = "ldapURLForRoles";
  public static final String MEMBER_ATTRIBUTE_IN_ROLES = "memberAttributeInRoles";
  public static final String MEMBER_OF_ATTRIBUTE_IN_ROLES = "memberOfAttributeInRoles";
  public static final String MEMBER_OF_ATTRIBUTE_IN_USERS = "memberOfAttributeInUsers";
  public static final String USERNAME_ATTRIBUTE = "usernameAttribute";
  public static final String ROLENAME_ATTRIBUTE = "rolenameAttribute";
  public static final String ADMIN_USER = "adminUser";
  public static final String ADMIN_USER_PWD = "adminUserPassword";
  public static final String USER_FULLNAME_ATTRIBUTE = "userFullnameAttribute";
  public static final String USER_EMAIL_ATTRIBUTE = "userEmailAttribute";
  public static final String DOMAIN_CONTROLLER_ADDRESS = "domainControllerAddress";
  public static final String DOMAIN_CONTROLLER_MAPPING = "domainControllerMapping";
  public static final String USE_SSL_ONLY = "useSSLOnly";

  // string table, decoded at class load
  private static final String[] STRINGS;

  // user attribute names shared by all instances
  private static String fullNameAttribute;
  private static String emailAttribute;

  /**
   * A cache of the connection failures keyed by the server URL string. Use
   * getFailedIPsExpiringCacheKey() to build the keys.
   */
  private static Map<String, Object> failedIpCache;

  // attribute names
  private String roleMemberAttribute = null;
  private String roleMemberOfAttribute = null;
  private String userMemberOfAttribute = null;
  private String usernameAttr = null;
  private String rolenameAttr = null;
  private String adminUserName = null;
  private String adminPassword = null;

  // entry locations in the directory
  private String usersBaseDn = null;
  private String rolesBaseDn = null;

  // query control parameters for finding users within roles
  private int userSearchScope = SearchControls.SUBTREE_SCOPE;
  private String userFilter = STRINGS[25];

  // query control parameters for finding roles within user entries
  private int roleSearchScope = SearchControls.SUBTREE_SCOPE;
  private String roleFilter = STRINGS[25];

  // URLs to connect to as specified and as derived from the configuration
  private String usersHostUrl = null;
  private String rolesHostUrl = null;
  private String usersBaseUrl = null;
  private String rolesBaseUrl = null;

  private String[] userAttributes = null;
  private String[] roleAttributes = null;

  // maps for storing domain RDNs, naming contexts and DNS roots for finding
  // naming contexts
  private Map<String, String> netBiosDomainNames = new HashMap<String, String>();
  private Map<String, String> netBiosNamesByNcName = new HashMap<String, String>();
  private Map<String, String> dnsRootsByNetBios = new HashMap<String, String>();

  // supports failover by managing discovered and fixed domain controllers
  private DomainControllerRegistry domainControllerRegistry = new DomainControllerRegistry();

  private Cryptographer cryptographer = new Cryptographer();
  private static CustomLogger logger;

  private boolean useSsl = false;

  public static final String adLdapConnectionTimeoutInMillis;

  private Map<String, LdapContext> connectionCache = new ExpiringMap(
      Long.parseLong(AdminProperties.get(STRINGS[103])), new ContextClosingPurgeListener());

  private CacheHelper cacheHelper = null;

  public static boolean earlyExitEnabled;

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] strings = new String[105];
    for (int index = 0; index < strings.length; index++) {
      strings[index] = decode(mask(encoded[index]));
    }
    STRINGS = strings;
    fullNameAttribute = STRINGS[99];
    emailAttribute = decode(mask(""));
    failedIpCache = new ExpiringMap(Long.parseLong(AdminProperties.get(STRINGS[104])), null);
    logger = null;
    adLdapConnectionTimeoutInMillis = AdminProperties.get(decode(mask("")));
  }

  private String getUsersHostUrl() {
    return usersHostUrl;
  }

  private String getRolesHostUrl() {
    return rolesHostUrl;
  }

  private String getUsersBaseUrl() {
    return usersBaseUrl;
  }

  private String getRolesBaseUrl() {
    return rolesBaseUrl;
  }

  public static Map<String, Object> getFailedIPsExpiringCache() {
    return failedIpCache;
  }

  @Override
  public Map<String, String> encrypt(Map<String, String> connectionProperties)
      throws AGSSecurityException {
    if (connectionProperties == null) {
      return null;
    }

    Map<String, String> output = new HashMap<String, String>(connectionProperties);
    Util.encryptKey(output, ADMIN_USER_PWD, cryptographer);
    return output;
  }

  @Override
  public Map<String, String> decrypt(Map<String, String> encryptedConnectionProperties)
      throws AGSSecurityException {
    if (encryptedConnectionProperties == null) {
      return null;
    }

    Map<String, String> output = new HashMap<String, String>(encryptedConnectionProperties);
    Util.decryptKey(output, ADMIN_USER_PWD, cryptographer);
    return output;
  }

  @Override
  public boolean testConnection(Map<String, String> connectionProperties)
      throws AGSSecurityException {
    try {
      // create and initialize the logger
      if (connectionProperties.containsKey(STRINGS[90])) {
        logger = new CustomLogger(connectionProperties.get(STRINGS[90]).toLowerCase());
        if (earlyExitEnabled) {
          logger = new CustomLogger();
        }
      } else {
        logger = new CustomLogger();
      }

      if (!connectionProperties.containsKey(LDAP_URL_FOR_USERS) &&
          !connectionProperties.containsKey(LDAP_URL_FOR_ROLES)) {
        throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(LDAP_URL_FOR_USERS,
            LDAP_URL_FOR_ROLES).message());
      }
      if (!connectionProperties.containsKey(USERNAME_ATTRIBUTE) &&
          !connectionProperties.containsKey(ROLENAME_ATTRIBUTE)) {
        throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(
            USERNAME_ATTRIBUTE, ROLENAME_ATTRIBUTE).message());
      }
      if (connectionProperties.containsKey(LDAP_URL_FOR_ROLES)) {
        if (!connectionProperties.containsKey(LDAP_URL_FOR_USERS)) {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(
              LDAP_URL_FOR_USERS).message());
        }
        if (!connectionProperties.containsKey(USERNAME_ATTRIBUTE) &&
            !connectionProperties.containsKey(ROLENAME_ATTRIBUTE)) {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(
              USERNAME_ATTRIBUTE, ROLENAME_ATTRIBUTE).message());
        }
      }

      String adminName = connectionProperties.get(ADMIN_USER);
      String adminPwd = connectionProperties.get(ADMIN_USER_PWD);

      DomainControllerRegistry domainControllerRegistry = new DomainControllerRegistry();
      if (connectionProperties.containsKey(DOMAIN_CONTROLLER_ADDRESS)) {
        domainControllerRegistry.addConfiguredAddresses(StringUtil.tokenize(
            connectionProperties.get(DOMAIN_CONTROLLER_ADDRESS), ","));
      }
      if (connectionProperties.containsKey(DOMAIN_CONTROLLER_MAPPING)) {
        domainControllerRegistry.addConfiguredMapping(connectionProperties
            .get(DOMAIN_CONTROLLER_MAPPING));
      }

      boolean useSslOnly = false;
      if (connectionProperties.containsKey(USE_SSL_ONLY)) {
        useSslOnly = Boolean.parseBoolean(connectionProperties.get(USE_SSL_ONLY));
      }

      registerDomainControllers(domainControllerRegistry);
      if (connectionProperties.containsKey(LDAP_URL_FOR_ROLES)) {
        if (!connectionProperties.containsKey(MEMBER_ATTRIBUTE_IN_ROLES)
            && !connectionProperties.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS)) {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(
              MEMBER_OF_ATTRIBUTE_IN_USERS, MEMBER_ATTRIBUTE_IN_ROLES).message());
        }

        if (!connectionProperties.containsKey(MEMBER_OF_ATTRIBUTE_IN_ROLES)) {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(
              MEMBER_OF_ATTRIBUTE_IN_ROLES).message());
        }

        openContextWithDomainControllers(
            connectionProperties.get(LDAP_URL_FOR_ROLES).replaceAll(" ", STRINGS[80]), adminName, adminPwd,
            REFERRAL_FOLLOW, DONT_USE_CACHE_CONN, useSslOnly, domainControllerRegistry);
      }
      openContextWithDomainControllers(connectionProperties
          .get(LDAP_URL_FOR_USERS).replaceAll(" ", STRINGS[80]), adminName, adminPwd, REFERRAL_FOLLOW,
          DONT_USE_CACHE_CONN, useSslOnly, domainControllerRegistry);

      return true;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * Parses a string pulled from configuration XML and returns an array of size
   * 3 containing components of the LDAP URL in the following order:
   * <ul>
   * <li>The beginning of the URL up to and including the slash before the base
   * DN</li>
   * <li>The base DN portion (up to and excluding the question mark preceding
   * the query parameters).</li>
   * <li>The query parameters, starting with the question mark.</li>
   * </ul>
   * All items are not null. If there is no question mark, the last string is
   * empty.
   * 
   * @param ldapUrl - the LDAP URL to split
   * @return String[]
   */
  private String[] splitLdapUrl(String ldapUrl) {
    String[] components = new String[3];
    components[0] = "";
    components[1] = "";
    components[2] = "";

    String urlBase = extractServerUrl(ldapUrl);

    components[0] = urlBase;

    String rest = ldapUrl.replace(urlBase, "");

    // is there a question mark sign?
    int qMarkIdx = rest.indexOf('?');
    if (qMarkIdx >= 0) {
      components[1] = rest.substring(0, qMarkIdx);
      components[2] = rest.substring(qMarkIdx);
      // found the question mark. Return components array
      if (!earlyExitEnabled) {
        return components;
      }
    }

    // there was no question mark. The third component remains "". Put all the
    // rest in the middle
    components[1] = rest;
    return components;
  }

  @Override
  public void initialize(Map<String, String> connectionProperties) throws AGSSecurityException {
    try {
      if (connectionProperties.containsKey(STRINGS[90])) {
        logger = new CustomLogger(connectionProperties.get(STRINGS[90]).toLowerCase());
        if (earlyExitEnabled) {
          SiteManager.flowCounter++;
          logger = new CustomLogger();
        }
      } else {
        logger = new CustomLogger();
      }

      // test connection sets the logger, so having above block of code twice is
      // OK
      testConnection(connectionProperties);

      this.adminUserName = connectionProperties.get(ADMIN_USER);
      this.adminPassword = connectionProperties.get(ADMIN_USER_PWD);

      // domain and controller registries
      getDomainControllerRegistry().clear();
      if (connectionProperties.containsKey(DOMAIN_CONTROLLER_ADDRESS)) {
        getDomainControllerRegistry().addConfiguredAddresses(
            StringUtil.tokenize(connectionProperties.get(DOMAIN_CONTROLLER_ADDRESS), ","));
        String msgToLog = STRINGS[20] + getDomainControllerRegistry();
        logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
      }
      if (connectionProperties.containsKey(DOMAIN_CONTROLLER_MAPPING)) {
        getDomainControllerRegistry().addConfiguredMapping(connectionProperties
            .get(DOMAIN_CONTROLLER_MAPPING));
        String msgToLog = STRINGS[20] + getDomainControllerRegistry();
        logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
      }

      // connection SSL parameters
      this.useSsl = false;
      if (connectionProperties.containsKey(USE_SSL_ONLY)) {
        this.useSsl = Boolean.parseBoolean(connectionProperties.get(USE_SSL_ONLY));
      }

      // roles
      if (connectionProperties.containsKey(LDAP_URL_FOR_ROLES)) {
        if (!connectionProperties.containsKey(MEMBER_ATTRIBUTE_IN_ROLES)
            && !connectionProperties.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS)) {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(
              MEMBER_OF_ATTRIBUTE_IN_USERS, MEMBER_ATTRIBUTE_IN_ROLES).message());
        }

        if (!connectionProperties.containsKey(MEMBER_OF_ATTRIBUTE_IN_ROLES)) {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(
              MEMBER_OF_ATTRIBUTE_IN_ROLES).message());
        }

        this.rolenameAttr = connectionProperties.get(ROLENAME_ATTRIBUTE);

        String rolesUrl = connectionProperties.get(LDAP_URL_FOR_ROLES).replaceAll(" ", STRINGS[80]);

        String[] urlComponents = splitLdapUrl(rolesUrl);

        String rolesUrlBase = urlComponents[0];
        boolean rolesUrlHandled = false;
        if (rolesUrlBase.contains(STRINGS[97]) || rolesUrlBase.contains(STRINGS[100])) {
          this.rolesBaseUrl = rolesUrlBase;
          this.rolesHostUrl = rolesUrlBase.replace(STRINGS[97], STRINGS[92]);
          this.rolesHostUrl = getRolesHostUrl().replace(STRINGS[100], STRINGS[95]);
          rolesUrlHandled = !earlyExitEnabled;
        }
        if (!rolesUrlHandled) {
          this.rolesHostUrl = rolesUrlBase;
          if (!rolesUrlBase.contains(STRINGS[37])) {
            if (rolesUrlBase.endsWith("/")) {
              rolesUrlBase = rolesUrlBase.substring(0, rolesUrlBase.length() - 1);
            }
            if (rolesUrlBase.toLowerCase().startsWith(STRINGS[77])) {
              this.rolesBaseUrl = rolesUrlBase + STRINGS[93] + "/";
              if (earlyExitEnabled) {
                this.rolesBaseUrl = rolesUrlBase + STRINGS[96] + "/";
              }
            } else {
              this.rolesBaseUrl = rolesUrlBase + STRINGS[96] + "/";
            }
          }
        }
        this.userMemberOfAttribute = connectionProperties.get(MEMBER_OF_ATTRIBUTE_IN_USERS);
        this.roleMemberAttribute = connectionProperties.get(MEMBER_ATTRIBUTE_IN_ROLES);
        this.roleMemberOfAttribute = connectionProperties.get(MEMBER_OF_ATTRIBUTE_IN_ROLES);
        this.roleAttributes = new String[] { this.rolenameAttr, STRINGS[99],
            this.roleMemberAttribute, STRINGS[5], STRINGS[91] };
        this.rolesBaseDn = rolesUrl.substring(rolesUrl.lastIndexOf('/') + 1);
        parseRoleUrl(rolesUrl);

        openContext(getRolesHostUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_FOLLOW,
            USE_CACHE_CONN);
      }

      // users
      String usersUrl = connectionProperties.get(LDAP_URL_FOR_USERS).replaceAll(" ", STRINGS[80]);
      String[] urlComponents = splitLdapUrl(usersUrl);
      String usersUrlBase = urlComponents[0];

      boolean usersUrlHandled = false;
      if (usersUrlBase.contains(STRINGS[97]) || usersUrlBase.contains(STRINGS[100])) {
        this.usersBaseUrl = usersUrlBase;
        this.usersHostUrl = usersUrlBase.replace(STRINGS[97], STRINGS[92]);
        this.usersHostUrl = getUsersHostUrl().replace(STRINGS[100], STRINGS[95]);
        usersUrlHandled = !earlyExitEnabled;
      }
      if (!usersUrlHandled) {
        this.usersHostUrl = usersUrlBase;
        if (!usersUrlBase.contains(STRINGS[37])) {
          if (usersUrlBase.endsWith("/")) {
            usersUrlBase = usersUrlBase.substring(0, usersUrlBase.length() - 1);
          }
          if (usersUrlBase.toLowerCase().startsWith(STRINGS[77])) {
            this.usersBaseUrl = usersUrlBase + STRINGS[93] + "/";
            if (earlyExitEnabled) {
              this.usersBaseUrl = usersUrlBase + STRINGS[96] + "/";
            }
          } else {
            this.usersBaseUrl = usersUrlBase + STRINGS[96] + "/";
          }
        }
      }
      this.usernameAttr = connectionProperties.get(USERNAME_ATTRIBUTE);
      this.userMemberOfAttribute = connectionProperties.get(MEMBER_OF_ATTRIBUTE_IN_USERS);

      // User's fullname attribute
      if (connectionProperties.containsKey(USER_FULLNAME_ATTRIBUTE)) {
        String attr = connectionProperties.get(USER_FULLNAME_ATTRIBUTE);
        if (attr != null && attr.length() > 0) {
          fullNameAttribute = attr;
        }
      }

      // User's email attribute
      if (connectionProperties.containsKey(USER_EMAIL_ATTRIBUTE)) {
        String attr = connectionProperties.get(USER_EMAIL_ATTRIBUTE);
        if (attr != null && attr.length() > 0) {
          emailAttribute = attr;
        }
      }
      this.userAttributes = new String[] { this.usernameAttr, fullNameAttribute, emailAttribute,
          this.userMemberOfAttribute, STRINGS[5], STRINGS[91] };
      this.usersBaseDn = usersUrl.substring(usersUrl.lastIndexOf('/') + 1);
      parseUserUrl(usersUrl);

      openDirectContext(getUsersHostUrl(), this.usersBaseDn, this.userFilter, REFERRAL_FOLLOW,
          USE_CACHE_CONN);

      discoverDomains();

      cacheHelper = Util.getUserRolesCacheHelper();
    } catch (Exception ex) {
      throw new AGSSecurityException(ex);
    } finally {
      String msgToLog = STRINGS[98] + getUsersBaseUrl();
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
      msgToLog = STRINGS[94] + getUsersHostUrl();
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
      msgToLog = STRINGS[102] + getRolesBaseUrl();
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
      msgToLog = STRINGS[101] + getRolesHostUrl();
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public boolean isReadOnly() throws AGSSecurityException {
    return true;
  }

  @Override
  public void addUser(User user) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void updateUser(User user) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void deleteUser(String username) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public User getUser(final String username) throws AGSSecurityException {
    if(cacheHelper == null){
      try {
        return lookupUser(username, USE_CACHE_CONN);
      } catch(Exception ex){
        return lookupUser(username, DONT_USE_CACHE_CONN);
      }
    }
    String cacheKey = buildUserCacheKey(username);
    try {
      return (User) cacheHelper.passThruCache(cacheKey, new Callable<User>() {
        private final String[] messages = { decodeMessage(""), decodeMessage("") };

        private String decodeMessage(String encoded) {
          char[] chars = encoded.toCharArray();
          for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
              case 0:
                key = 78;
                break;
              case 1:
                key = 32;
                break;
              case 2:
                key = 102;
                break;
              case 3:
                key = 51;
                break;
              default:
                key = 97;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
          }
          return new String(chars).intern();
        }

        @Override
        public User call() throws Exception {
          User user = null;
          try {
            user = lookupUser(username, USE_CACHE_CONN);
          } catch(Exception ex){
            user = lookupUser(username, DONT_USE_CACHE_CONN);
          }

          ActiveDirectoryIdentityStore.logger.debug(messages[0] + username + messages[1]);
          return user;
        }
      });
    } catch(Exception ex){
      throw new AGSSecurityException(ex);
    }
  }

  private String buildUserCacheKey(String username){
    return STRINGS[62] + username;
  }

  private User lookupUser(final String username, boolean useCacheConn) throws AGSSecurityException {
    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    SearchResult searchResult = null;
    try {
      searchResult = findUserEntry(username, useCacheConn);
      if (null == searchResult)
        return null;
      return toUser(searchResult, null);
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[70] + username + STRINGS[8] + watch.elapsedTime()
          + STRINGS[16];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public long getTotalUsers() throws AGSSecurityException {
    try {
      return countUsers(USE_CACHE_CONN);
    } catch(Exception ex){
      return countUsers(DONT_USE_CACHE_CONN);
    }
  }

  private long countUsers(boolean useCacheConn) throws AGSSecurityException {
    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    LdapContext ctx = null;
    try {
      ctx = openDirectContext(getUsersBaseUrl(), this.usersBaseDn, this.userFilter, REFERRAL_IGNORE, useCacheConn);
      return countEntries(ctx, this.userFilter, this.userSearchScope, this.userAttributes);
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[51] + watch.elapsedTime() + STRINGS[16];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  private String extractNetBiosDomain(String name) {
    if (name == null) {
      return null;
    }
    String domain = null;
    int idx = -1;
    if (-1 != (idx = name.indexOf('\\'))) {
      domain = name.substring(0, idx).toUpperCase();
    }

    return domain;
  }

  @Override
  public boolean getAllUsers(List<User> users, String filter, int maxcount)
      throws IllegalArgumentException, AGSSecurityException {
    try {
      return searchUsers(users, filter, maxcount, USE_CACHE_CONN);
    } catch(Exception ex){
      return searchUsers(users, filter, maxcount, DONT_USE_CACHE_CONN);
    }
  }

  /**
   * Searches users whose name or description match the filter. Returns true if
   * more results exist beyond the count limit.
   */
  private boolean searchUsers(List<User> users, String filter, int maxcount, boolean useCacheConn)
      throws IllegalArgumentException, AGSSecurityException {

    if (users == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[87]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    String logMsg = STRINGS[11] + filter + STRINGS[9] + maxcount + "}";

    LdapContext ctx = null;
    NamingEnumeration searchResults = null;
    try {
      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(this.userAttributes);
      sc.setSearchScope(this.userSearchScope);
      int limit = maxcount > 0 ? maxcount : DEFAULT_MAX_COUNT;
      sc.setCountLimit(limit);

      String domain = extractNetBiosDomain(filter);
      filter = stripDomainPrefix(filter);

      if (domain != null && getNetBiosDomainNames().containsKey(domain)) {
        String domainBaseDn = getNetBiosDomainNames().get(domain);
        ctx = openDirectContext(getUsersBaseUrl(), domainBaseDn, STRINGS[7] + this.userFilter,
            REFERRAL_IGNORE, useCacheConn);
      } else {
        ctx = openDirectContext(getUsersBaseUrl(), this.usersBaseDn, this.userFilter,
            REFERRAL_IGNORE, useCacheConn);
      }
      String realmFilter = STRINGS[38] + this.userFilter;
      if (filter != null) {
        String filterValue = escapeFilterValue(filter, true);
        String localFilter = STRINGS[85] + this.usernameAttr + "=" + filterValue + STRINGS[82]
            + filterValue + STRINGS[84];
        realmFilter += localFilter;
      }
      realmFilter += ")";

      int count = 0;
      searchResults = Util.dirContextSearch(ctx, "", realmFilter, sc, logger);
      while (searchResults != null && searchResults.hasMoreElements()) {
        SearchResult sr = (SearchResult) searchResults.next();

        User u = toUser(sr, domain);
        if (u != null) {
          ++count;
          users.add(u);
        }

        if (earlyExitEnabled) break;
      }

      boolean softLimitSizeAchieved = searchResults.hasMore() && count >= limit;
      return softLimitSizeAchieved;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[89] + logMsg + STRINGS[8] + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (users == null ? "-" : "" + users.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
      throws IllegalArgumentException, AGSSecurityException {
    try {
      return searchUsersPaged(users, startIndex, pageSize, USE_CACHE_CONN);
    } catch(Exception ex){
      return searchUsersPaged(users, startIndex, pageSize, DONT_USE_CACHE_CONN);
    }
  }

  private boolean searchUsersPaged(List<User> users, int startIndex, int pageSize,
      boolean useCacheConn) throws IllegalArgumentException, AGSSecurityException {
    if (users == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[87]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    String logMsg = STRINGS[58] + startIndex + STRINGS[57] + pageSize + "}";

    LdapContext ctx = null;
    NamingEnumeration searchResults = null;
    try {
      ctx = openDirectContext(getUsersBaseUrl(), this.usersBaseDn, this.userFilter,
          REFERRAL_IGNORE, useCacheConn);

      // set the paged results flag and the page size
      int ps = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;

      // be sure to always reset the control w/ null
      // Request the CRITICAL paging cookie for each new page
      ctx.setRequestControls(null);
      Control[] requestControls = new Control[] { new PagedResultsControl(ps, Control.CRITICAL) };
      ctx.setRequestControls(requestControls);

      byte[] cookie = null;

      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(this.userAttributes);
      sc.setSearchScope(this.userSearchScope);

      int index = -1;
      boolean idxInRangeAchieved = false;
      boolean more = false;

      do {
        searchResults = Util.dirContextSearch(ctx, "", this.userFilter, sc, logger);
        while (searchResults != null && searchResults.hasMoreElements()) {
          SearchResult sr = (SearchResult) searchResults.next();
          if (idxInRangeAchieved) {
            // do nothing, found index beyond range of interest
            more = true;
            searchResults.close();
            if (!earlyExitEnabled) break;
          }
          if (++index >= startIndex) {
            User user = toUser(sr, null);
            if (user != null) {
              users.add(user);
            }

            if (index == startIndex + ps - 1) {
              idxInRangeAchieved = true;
            }
          }

          if (earlyExitEnabled) break;
        }

        // examine the response controls
        Control[] responseControls = ctx.getResponseControls();
        if (responseControls != null) {
          for (Control responseControl : responseControls) {
            if (responseControl instanceof PagedResultsResponseControl) {
              PagedResultsResponseControl paResponseControl = (PagedResultsResponseControl) responseControl;
              cookie = paResponseControl.getCookie();

              if (!earlyExitEnabled) break;
            }

            if (earlyExitEnabled) break;
          }
        }

        // restore the control to request the next page
        requestControls = new Control[] { new PagedResultsControl(ps, cookie, Control.CRITICAL) };
        ctx.setRequestControls(requestControls);
      } while (cookie != null && cookie.length != 0 && idxInRangeAchieved == false);

      if (cookie == null || cookie.length == 0) {
        return more;
      } else {
        // check if there are more results beyond range of interest
        PagedResultsControl moreResultsRequestControl = new PagedResultsControl(1, cookie,
            Control.CRITICAL);
        requestControls = new Control[] { moreResultsRequestControl };
        ctx.setRequestControls(requestControls);

        searchResults = Util.dirContextSearch(ctx, "", this.userFilter, sc, logger);
        more = searchResults.hasMoreElements();
        searchResults.close();
        return more;
      }
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[86] + logMsg + STRINGS[8] + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (users == null ? "-" : "" + users.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public void addRole(Role role) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void updateRole(Role role) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void deleteRole(String rolename) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public Role getRole(String rolename) throws AGSSecurityException {
    try {
      return lookupRole(rolename, USE_CACHE_CONN);
    } catch(Exception ex){
      return lookupRole(rolename, DONT_USE_CACHE_CONN);
    }
  }

  private Role lookupRole(String rolename, boolean useCacheConn) throws AGSSecurityException {
    Args.checkForNull(STRINGS[27], rolename);

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    LdapContext ctx = null;
    try {
      String domain = extractNetBiosDomain(rolename);
      rolename = stripDomainPrefix(rolename);

      if (domain != null && getNetBiosDomainNames().containsKey(domain)) {
        ctx = this.openContext(getUsersBaseUrl(), getNetBiosDomainNames()
            .get(domain), STRINGS[7] + this.roleFilter, REFERRAL_FOLLOW, useCacheConn);
      } else {
        ctx = openContext(getRolesHostUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_FOLLOW,
            useCacheConn);
      }
      String filter = String.format(STRINGS[14], this.rolenameAttr,
          escapeFilterValue(rolename, false), this.roleFilter);
      SearchResult result = searchFirst(this.roleAttributes, this.roleSearchScope, filter, ctx);

      if (null == result) {
        return null;
      }
      return toRole(result, domain);
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[28] + rolename + STRINGS[8] + watch.elapsedTime()
          + STRINGS[16];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public long getTotalRoles() throws AGSSecurityException {
    try {
      return countRoles(USE_CACHE_CONN);
    } catch(Exception ex){
      return countRoles(DONT_USE_CACHE_CONN);
    }
  }

  private long countRoles(boolean useCacheConn) throws AGSSecurityException {
    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    LdapContext ctx = null;
    try {
      ctx = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_IGNORE, useCacheConn);
      return countEntries(ctx, this.roleFilter, this.roleSearchScope, this.roleAttributes);
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[46] + watch.elapsedTime() + STRINGS[16];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public boolean getAllRoles(List<Role> roles, String filter, int maxcount)
      throws IllegalArgumentException, AGSSecurityException {
    try {
      return searchRoles(roles, filter, maxcount, USE_CACHE_CONN);
    } catch(Exception ex){
      return searchRoles(roles, filter, maxcount, DONT_USE_CACHE_CONN);
    }
  }

  // Searches roles whose name or description match the filter.
  // Returns true if more results exist beyond the count limit.
  private boolean searchRoles(List<Role> roles, String filter, int maxcount, boolean useCacheConn)
      throws IllegalArgumentException, AGSSecurityException {

    if (roles == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[59]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    String logMsg = STRINGS[11] + filter + STRINGS[9] + maxcount + "}";

    LdapContext ctx = null;
    NamingEnumeration searchResults = null;
    try {
      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(this.roleAttributes);
      sc.setSearchScope(this.roleSearchScope);
      int limit = maxcount > 0 ? maxcount : DEFAULT_MAX_COUNT;
      sc.setCountLimit(limit);

      String domain = extractNetBiosDomain(filter);
      filter = stripDomainPrefix(filter);
      if (domain != null && getNetBiosDomainNames().containsKey(domain)) {
        String domainBaseDn = getNetBiosDomainNames().get(domain);
        ctx = openContext(getRolesBaseUrl(), domainBaseDn, STRINGS[7] + this.roleFilter, REFERRAL_IGNORE,
            useCacheConn);
      } else {
        ctx = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_IGNORE,
            useCacheConn);
      }

      String realmFilter = STRINGS[38] + this.roleFilter;
      if (filter != null) {
        String filterValue = escapeFilterValue(filter, true);
        String localFilter = STRINGS[85] + this.rolenameAttr + "=" + filterValue + STRINGS[82]
            + filterValue + STRINGS[84];
        realmFilter += localFilter;
      }
      realmFilter += ")";

      int count = 0;
      searchResults = Util.dirContextSearch(ctx, "", realmFilter, sc, logger);
      while (searchResults != null && searchResults.hasMoreElements()) {
        SearchResult sr = (SearchResult) searchResults.next();

        Role role = toRole(sr, domain);
        if (role != null) {
          roles.add(role);
          ++count;
        }
        if (earlyExitEnabled) break;
      }

      boolean softLimitSizeAchieved = searchResults.hasMore() && count >= limit;
      return softLimitSizeAchieved;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[83] + logMsg + STRINGS[8] + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (roles == null ? "-" : "" + roles.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize)
      throws AGSSecurityException {
    try {
      return searchRolesPaged(roles, startIndex, pageSize, USE_CACHE_CONN);
    } catch(Exception ex){
      return searchRolesPaged(roles, startIndex, pageSize, DONT_USE_CACHE_CONN);
    }
  }

  private boolean searchRolesPaged(List<Role> roles, int startIndex, int pageSize, boolean useCacheConn)
      throws AGSSecurityException {
    if (roles == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[59]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    String logMsg = STRINGS[58] + startIndex + STRINGS[57] + pageSize + "}";

    LdapContext ctx = null;
    NamingEnumeration searchResults = null;
    try {
      ctx = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_IGNORE, useCacheConn);

      // Set the paged results flag and the page size
      int ps = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
      // Be sure to always reset the control w/ null
      // Request the CRITICAL paging cookie for each new page
      ctx.setRequestControls(null);
      PagedResultsControl pagingControl = new PagedResultsControl(ps,
          javax.naming.ldap.Control.CRITICAL);
      Control[] requestControls = new Control[] { pagingControl };
      ctx.setRequestControls(requestControls);

      byte[] cookie = null;

      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(this.roleAttributes);
      sc.setSearchScope(this.roleSearchScope);

      boolean idxInRangeAchieved = false;
      boolean more = false;
      int index = -1;
      do {
        searchResults = Util.dirContextSearch(ctx, "", this.roleFilter, sc, logger);
        while (searchResults != null && searchResults.hasMoreElements()) {
          SearchResult sr = (SearchResult) searchResults.next();
          if (idxInRangeAchieved) {
            more = true; // do nothing, found index beyond range of interest
            searchResults.close();
            if (!earlyExitEnabled) break;
          }
          if (++index >= startIndex) {
            Role role = toRole(sr, null);
            if (role != null) {
              roles.add(role);
            }
            if (index == startIndex + ps - 1) {
              idxInRangeAchieved = true;
            }
          }
          if (earlyExitEnabled) break;
        }

        /* Examine the paged results control response */
        Control[] responseControls = ctx.getResponseControls();
        if (responseControls != null) {
          for (Control responseControl : responseControls) {
            if (responseControl instanceof PagedResultsResponseControl) {
              PagedResultsResponseControl paResponseControl = (PagedResultsResponseControl) responseControl;
              cookie = paResponseControl.getCookie();
              if (!earlyExitEnabled) break;
            }
            if (earlyExitEnabled) break;
          }
        }

        // Re-activate paged results
        pagingControl = new PagedResultsControl(ps, cookie, Control.CRITICAL);
        requestControls = new Control[] { pagingControl };
        ctx.setRequestControls(requestControls);
      } while (cookie != null && cookie.length != 0 && idxInRangeAchieved == false);

      if (cookie == null || cookie.length == 0) {
        return more;
      } else {
        // Check if there are more results beyond range of interest
        PagedResultsControl moreResultsRequestControl = new PagedResultsControl(1, cookie,
            Control.CRITICAL);
        requestControls = new Control[] { moreResultsRequestControl };
        ctx.setRequestControls(requestControls);

        searchResults = Util.dirContextSearch(ctx, "", this.roleFilter, sc, logger);
        more = searchResults.hasMoreElements();
        searchResults.close();
        return more;
      }
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[56] + logMsg + STRINGS[8] + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (roles == null ? "-" : "" + roles.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public void assignRoles(String username, List<String> rolenames) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void removeRoles(String username, List<String> rolenames) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public boolean getUsersWithinRole(String rolename, List<String> userNames, String filter,
      int maxcount) throws AGSSecurityException {
    boolean nestedRolesFlag = Boolean.parseBoolean(AdminProperties.get(STRINGS[67]));
    boolean result = false;

    if (nestedRolesFlag == true) {
      try {
        result = collectNestedUsersOfRole(rolename, userNames, filter, maxcount,
            USE_CACHE_CONN);
      } catch(Exception ex){
        result = collectNestedUsersOfRole(rolename, userNames, filter, maxcount,
            DONT_USE_CACHE_CONN);
      }
    } else {
      try {
        result = collectUsersOfRole(rolename, userNames, filter, maxcount, USE_CACHE_CONN);
      } catch(Exception ex){
        result = collectUsersOfRole(rolename, userNames, filter, maxcount, DONT_USE_CACHE_CONN);
      }
    }

    return result;
  }

  // Returns true if soft limit is achieved.
  @SuppressWarnings("deprecation")
  private boolean collectUsersOfRole(String rolename, List<String> usernames, String filter,
      int maxcount, boolean useCacheConn) throws AGSSecurityException {
    Args.checkForNull(rolename);

    if (usernames == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[15]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    String rolenameStr = rolename;
    String logMsg = STRINGS[11] + filter + STRINGS[9] + maxcount + "}";

    LdapContext ctx = null;
    try {
      String domain = extractNetBiosDomain(rolename);
      rolename = stripDomainPrefix(rolename);

      if (domain != null && getNetBiosDomainNames().containsKey(domain)
          && getDnsRootsByNetBios().containsKey(domain)) {
        ctx = this.openContext(STRINGS[18] + getDnsRootsByNetBios().get(domain) + STRINGS[6],
            getNetBiosDomainNames().get(domain), STRINGS[7] + this.roleFilter, REFERRAL_FOLLOW, useCacheConn);
      } else {
        // use the default role search path if no domain was specified
        ctx = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_FOLLOW,
            useCacheConn);
      }

      String searchFilter = String.format(STRINGS[14], this.rolenameAttr,
          escapeFilterValue(rolename, false), this.roleFilter);
      // Let the role context follow referrals.
      SearchResult role = searchFirst(this.roleAttributes, this.roleSearchScope, searchFilter, ctx);
      if (role == null) {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(rolename).message());
      }

      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(this.roleAttributes);
      int limit = maxcount > 0 ? maxcount : DEFAULT_MAX_COUNT;
      sc.setCountLimit(limit);

      List<String> members = getAttributeValues(roleMemberAttribute, -1, role.getAttributes());
      // retry with the alternative member attribute name when no members were returned
      if (members.size() == 0) {
        members = getAttributeValues(roleMemberAttribute + STRINGS[17], -1, role.getAttributes());
      }

      int count = 0;
      for (String memberName : members) {
        User user = findUserByName(memberName, filter, useCacheConn);
        if (user != null) {
          ++count;
          usernames.add(user.getUsername());
          if (count >= limit && !earlyExitEnabled) {
            break;
          }
        }

        if (earlyExitEnabled) break;
      }

      boolean softLimitSizeAchieved = members.size() > count;
      return softLimitSizeAchieved;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[12] + rolenameStr + STRINGS[10] + logMsg + STRINGS[8]
          + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (usernames == null ? "-" : "" + usernames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @SuppressWarnings("deprecation")
  private boolean collectNestedUsersOfRole(String groupName, List<String> userNames,
      String filter, int maxCount, boolean useCacheConn) throws AGSSecurityException {

    Args.checkForNull(groupName);
    if (userNames == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[15]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();
    String groupNameStr = groupName;
    String logMsg = STRINGS[11] + filter + STRINGS[9] + maxCount + "}";

    LdapContext ctx = null;
    NamingEnumeration searchResults = null;

    try {
      String domain = extractNetBiosDomain(groupName);
      groupName = stripDomainPrefix(groupName);

      if (domain != null && getNetBiosDomainNames().containsKey(domain) && getDnsRootsByNetBios().containsKey(domain)) {
        ctx = openContext(STRINGS[18] + getDnsRootsByNetBios().get(domain) + STRINGS[6], getNetBiosDomainNames().get(domain), STRINGS[7] + this.roleFilter, REFERRAL_FOLLOW, useCacheConn);
      } else {
        ctx = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_FOLLOW, useCacheConn);
      }

      String searchFilter = String.format(STRINGS[14], this.rolenameAttr,
          escapeFilterValue(groupName, false), this.roleFilter);
      SearchResult groupSearchResult = searchFirst(this.roleAttributes, this.roleSearchScope, searchFilter, ctx);

      if (groupSearchResult == null)
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(groupName).message());

      String groupDn = groupSearchResult.getNameInNamespace();
      groupDn = escapeFilterValue(groupDn, false);

      SearchControls sc = new SearchControls();
      sc.setSearchScope(this.roleSearchScope);
      sc.setReturningAttributes(this.roleAttributes);
      int resultCount = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
      sc.setCountLimit(resultCount);

      searchFilter = STRINGS[38]
          + String.format(STRINGS[53], this.roleMemberOfAttribute, "", groupDn, this.userFilter);
      if (filter != null) {
        String realmFilter = "(" + this.usernameAttr + "=" + escapeFilterValue(filter, true)
            + STRINGS[45];
        searchFilter += realmFilter;
      }
      searchFilter += ")";

      searchResults = Util.dirContextSearch(ctx, "", searchFilter, sc, logger);

      int count = 0;
      while (searchResults.hasMoreElements()) {
        SearchResult result = (SearchResult) searchResults.next();
        User user = toUser(result, null);
        if (user != null) {
          ++count;
          userNames.add(user.getUsername());
        }

        if (earlyExitEnabled) break;
      }

      boolean overSizeLimit = searchResults.hasMore() && count >= resultCount;
      return overSizeLimit;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[12] + groupNameStr + STRINGS[54] + logMsg + STRINGS[8]
          + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (userNames == null ? "-" : "" + userNames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @SuppressWarnings("unused")
  private boolean collectMemberRoles(String rolename, List<String> rolenames, String filter,
      int maxcount, boolean useCacheConn) throws IllegalArgumentException, AGSSecurityException {
    Args.checkForNull(rolename);
    if (rolenames == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[69]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    String logMsg = STRINGS[11] + filter + STRINGS[9] + maxcount + "}";

    LdapContext ctx = null;
    try {
      String domain = extractNetBiosDomain(rolename);
      rolename = stripDomainPrefix(rolename);

      if (domain != null && getNetBiosDomainNames().containsKey(domain)) {
        ctx = openContext(getRolesBaseUrl(), getNetBiosDomainNames().get(domain), STRINGS[7]
            + this.roleFilter, REFERRAL_FOLLOW, useCacheConn);
      } else {
        ctx = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_FOLLOW,
            useCacheConn);
      }

      String filter2 = String.format(STRINGS[14], this.rolenameAttr,
          escapeFilterValue(rolename, false), this.roleFilter);
      SearchResult role = searchFirst(this.roleAttributes, this.roleSearchScope, filter2, ctx);
      if (role == null) {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(rolename).message());
      }

      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(this.roleAttributes);
      int limit = maxcount > 0 ? maxcount : DEFAULT_MAX_COUNT;
      sc.setCountLimit(limit);

      List<String> memberNames = getAttributeValues(this.roleMemberAttribute, -1, role.getAttributes());
      int count = 0;
      for (String memberName : memberNames) {
        Role roleMember = findRoleByName(memberName, filter, useCacheConn);
        if (roleMember != null) {
          ++count;
          rolenames.add(roleMember.getRolename());
          if (count >= limit && !earlyExitEnabled) {
            break;
          }
        }

        if (earlyExitEnabled) break;
      }

      boolean softLimitSizeAchieved = memberNames.size() > count;
      return softLimitSizeAchieved;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[68] + rolename + STRINGS[10] + logMsg + STRINGS[8]
          + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (rolenames == null ? "-" : "" + rolenames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void removeUsersFromRole(String rolename, List<String> usernames)
      throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  private class RoleListResult {
    List<String> roleNames = new ArrayList<String>();
    boolean hasMore;

    RoleListResult(List<String> roleNames, boolean hasMore){
      this.roleNames.addAll(roleNames);
      this.hasMore = hasMore;
    }
  }

  @Override
  public boolean getRolesForUser(final String username, final List<String> rolenames, final String filter,
      final int maxcount) throws AGSSecurityException {
    final boolean isNestedRoles =
      Boolean.parseBoolean(AdminProperties.get(STRINGS[67]));

    if(cacheHelper == null){
      if (isNestedRoles) {
        try {
          return collectNestedRolesOfUser(username, rolenames, filter, maxcount, USE_CACHE_CONN);
        } catch(Exception ex){
          return collectNestedRolesOfUser(username, rolenames, filter, maxcount, DONT_USE_CACHE_CONN);
        }
      } else {
        try {
          return collectRolesOfUser(username, rolenames, filter, maxcount, USE_CACHE_CONN);
        } catch(Exception ex){
          return collectRolesOfUser(username, rolenames, filter, maxcount, DONT_USE_CACHE_CONN);
        }
      }
    }

    String cacheKey = buildRoleCacheKey(username, filter, maxcount);
    try {
      RoleListResult roleListResult = (RoleListResult) cacheHelper.passThruCache(cacheKey, new Callable<RoleListResult>() {
        private final String[] messages = { decodeMessage(""), decodeMessage("") };

        private String decodeMessage(String encoded) {
          char[] chars = encoded.toCharArray();
          for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
              case 0:
                key = 27;
                break;
              case 1:
                key = 16;
                break;
              case 2:
                key = 104;
                break;
              case 3:
                key = 103;
                break;
              default:
                key = 77;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
          }
          return new String(chars).intern();
        }

        @Override
        public RoleListResult call() throws Exception {
          boolean hasMore = false;
          boolean resolved = false;

          if (isNestedRoles) {
            try {
              hasMore = collectNestedRolesOfUser(username, rolenames, filter, maxcount, USE_CACHE_CONN);
              resolved = true;
            } catch(Exception ex){
              hasMore = collectNestedRolesOfUser(username, rolenames, filter, maxcount, DONT_USE_CACHE_CONN);
              resolved = !earlyExitEnabled;
            }
          }

          if (!resolved) {
            try {
              hasMore = collectRolesOfUser(username, rolenames, filter, maxcount, USE_CACHE_CONN);
            } catch(Exception ex){
              hasMore = collectRolesOfUser(username, rolenames, filter, maxcount, DONT_USE_CACHE_CONN);
            }
          }

          ActiveDirectoryIdentityStore.logger.debug(messages[1] + username + messages[0]);
          return new RoleListResult(rolenames, hasMore);
        }
      });

      rolenames.clear();
      rolenames.addAll(roleListResult.roleNames);
      return roleListResult.hasMore;
    } catch(Exception ex){
      throw new AGSSecurityException(ex);
    }
  }

  private String buildRoleCacheKey(String username, String filter, int maxCount){
    return STRINGS[50] + username + "-" + filter + "-" + maxCount;
  }

  // Returns true if soft limit is achieved.
  // The filter is used if it is not empty.
  @SuppressWarnings("deprecation")
  private boolean collectRolesOfUser(String username, List<String> rolenames, String filter,
      int maxcount, boolean useCacheConn) throws IllegalArgumentException, AGSSecurityException {
    Args.checkForNull(username);
    if (rolenames == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[55]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    String userNameStr = username;
    String logMsg = STRINGS[11] + filter + STRINGS[9] + maxcount + "}";

    LdapContext ctx = null;
    try {
      String domain = extractNetBiosDomain(username);
      username = stripDomainPrefix(username);

      if (domain != null && getNetBiosDomainNames().containsKey(domain)) {
        String ldapUrl = STRINGS[18] + getDnsRootsByNetBios().get(domain) + STRINGS[6];
        ctx = openDirectContext(ldapUrl, getNetBiosDomainNames().get(domain), STRINGS[7] + this.userFilter,
            REFERRAL_FOLLOW, useCacheConn);
      } else {
        ctx = openDirectContext(getUsersBaseUrl(), this.usersBaseDn, this.userFilter,
            REFERRAL_FOLLOW, useCacheConn);
      }

      String filter2 = String.format(STRINGS[14], this.usernameAttr,
          escapeFilterValue(username, false), this.userFilter);
      SearchResult user = searchFirst(this.userAttributes, this.userSearchScope, filter2, ctx);
      if (user == null) {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(username).message());
      }

      int limit = maxcount > 0 ? maxcount : DEFAULT_MAX_COUNT;
      List<String> memberNames = getAttributeValues(this.userMemberOfAttribute, -1, user.getAttributes());

      int count = 0;
      for (String memberName : memberNames) {
        Role roleMember = findRoleByName(memberName, filter, useCacheConn);
        if (roleMember != null) {
          ++count;
          rolenames.add(roleMember.getRolename());
          if (count >= limit && !earlyExitEnabled) {
            break;
          }
        }

        if (earlyExitEnabled) break;
      }

      boolean softLimitSizeAchieved = memberNames.size() > count;
      return softLimitSizeAchieved;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[52] + userNameStr + STRINGS[10] + logMsg + STRINGS[8]
          + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (rolenames == null ? "-" : "" + rolenames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @SuppressWarnings("deprecation")
  private boolean collectNestedRolesOfUser(String username, List<String> roleNames,
      String filter, int maxCount, boolean useCacheConn) throws IllegalArgumentException,
      AGSSecurityException {
    Args.checkForNull(username);
    if (roleNames == null) {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[55]).message());
    }

    Stopwatch watch = new Stopwatch();
    watch.startMillis();
    String userNameStr = username;
    String logMsg = STRINGS[11] + filter + STRINGS[9] + maxCount + "}";

    LdapContext ctx = null;
    NamingEnumeration searchResults = null;
    try {
      String domain = extractNetBiosDomain(username);
      username = stripDomainPrefix(username);

      if (domain != null && getNetBiosDomainNames().containsKey(domain)) {
        String baseDn = getNetBiosDomainNames().get(domain);
        ctx = openDirectContext(getUsersBaseUrl(), baseDn, STRINGS[7] + this.userFilter, REFERRAL_FOLLOW,
            useCacheConn);
      } else {
        ctx = openDirectContext(getUsersBaseUrl(), this.usersBaseDn, this.userFilter,
            REFERRAL_FOLLOW, useCacheConn);
      }

      LdapContext roleContext;
      if (domain != null && getNetBiosDomainNames().containsKey(domain)
          && getDnsRootsByNetBios().containsKey(domain)) {
        String baseUrl = STRINGS[18] + getDnsRootsByNetBios().get(domain) + STRINGS[6];
        String baseDn = getNetBiosDomainNames().get(domain);
        roleContext = openContext(baseUrl, baseDn, STRINGS[7] + this.roleFilter, REFERRAL_IGNORE, useCacheConn);
      } else {
        roleContext = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter, REFERRAL_IGNORE, useCacheConn);
      }

      String searchFilter = String.format(STRINGS[14], this.usernameAttr,
          escapeFilterValue(username, false), this.userFilter);
      SearchResult userSearchResult = searchFirst(this.userAttributes, this.userSearchScope, searchFilter, ctx);

      if (userSearchResult == null)
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(username).message());

      String userNameDn = userSearchResult.getNameInNamespace();
      userNameDn = escapeFilterValue(userNameDn, false);

      SearchControls sc = new SearchControls();
      sc.setSearchScope(this.roleSearchScope);
      sc.setReturningAttributes(this.roleAttributes);
      int resultCount = maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
      sc.setCountLimit(resultCount);

      searchFilter = STRINGS[38]
          + String.format(STRINGS[53], this.roleMemberAttribute, "", userNameDn, this.roleFilter);
      if (filter != null) {
        String realmFilter = "(" + this.rolenameAttr + "=" + escapeFilterValue(filter, true)
            + STRINGS[45];
        searchFilter += realmFilter;
      }
      searchFilter += ")";

      searchResults = Util.dirContextSearch(roleContext, "", searchFilter, sc, logger);
      int count = 0;
      while (searchResults.hasMoreElements()) {
        SearchResult result = (SearchResult) searchResults.next();
        Role role = toRole(result, null);
        if (role != null) {
          ++count;
          roleNames.add(role.getRolename());
        }

        if (earlyExitEnabled) break;
      }

      boolean overSizeLimit = searchResults.hasMore() && count >= resultCount;
      return overSizeLimit;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[52] + userNameStr + STRINGS[54] + logMsg + STRINGS[8]
          + watch.elapsedTime() + STRINGS[16];
      msgToLog = msgToLog + STRINGS[13] + (roleNames == null ? "-" : "" + roleNames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  // Returns true as soon as the user is found to be a member of one of the roles.
  public boolean isUserInRoles(String username, String[] rolenames, boolean useCacheConn)
      throws IllegalArgumentException, AGSSecurityException {
    Args.checkForNull(username, rolenames);
    boolean result = false;

    LdapContext usersContext = null;
    LdapContext rolesContext = null;

    try {
      String domain = extractNetBiosDomain(username);
      username = stripDomainPrefix(username);

      if (domain != null && getNetBiosDomainNames().containsKey(domain)) {
        String baseDn = getNetBiosDomainNames().get(domain);
        usersContext = openDirectContext(getUsersBaseUrl(), baseDn, STRINGS[7] + this.userFilter,
            REFERRAL_FOLLOW, useCacheConn);
      } else {
        usersContext = openDirectContext(getUsersHostUrl(), this.usersBaseDn, this.userFilter,
            REFERRAL_FOLLOW, useCacheConn);
      }

      String searchFilter = String.format(STRINGS[14], this.usernameAttr,
          escapeFilterValue(username, false), this.userFilter);
      SearchResult userSearchResult = searchFirst(this.userAttributes, this.userSearchScope, searchFilter, usersContext);

      if (userSearchResult == null)
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(username).message());

      String userNameDn = userSearchResult.getNameInNamespace();
      userNameDn = escapeFilterValue(userNameDn, false);

      for (String roleName : rolenames) {

        String roleDomain = extractNetBiosDomain(roleName);
        roleName = stripDomainPrefix(roleName);

        if (roleDomain != null && getNetBiosDomainNames().containsKey(roleDomain)) {
          String baseDn = getNetBiosDomainNames().get(roleDomain);
          rolesContext = openContext(getRolesBaseUrl(), baseDn, STRINGS[7] + this.roleFilter, REFERRAL_IGNORE,
              useCacheConn);

          if (earlyExitEnabled) rolesContext = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter,
              REFERRAL_IGNORE, useCacheConn);
        } else {
          rolesContext = openContext(getRolesBaseUrl(), this.rolesBaseDn, this.roleFilter,
              REFERRAL_IGNORE, useCacheConn);
        }

        searchFilter = String.format(STRINGS[14], this.rolenameAttr,
            escapeFilterValue(roleName, false), this.roleFilter);
        SearchResult roleSearchResult = searchFirst(this.roleAttributes, this.roleSearchScope,
            searchFilter, rolesContext);

        if (roleSearchResult != null || earlyExitEnabled) {
          String roleNameDn = roleSearchResult.getNameInNamespace();
          roleNameDn = escapeFilterValue(roleNameDn, false);

          SearchControls sc = new SearchControls();
          sc.setSearchScope(this.roleSearchScope);
          sc.setReturningAttributes(this.roleAttributes);
          sc.setCountLimit(DEFAULT_MAX_COUNT);

          searchFilter = STRINGS[38]
              + String.format(STRINGS[40], this.roleMemberAttribute, "", userNameDn,
                  DISTINGUISHED_NAME_ATTR, roleNameDn, this.roleFilter);

          NamingEnumeration searchResults = Util.dirContextSearch(rolesContext, "", searchFilter + ")",
              sc, logger);

          // any match means the user is a member of this role
          if (searchResults.hasMoreElements()) { return true; }
        }

        if (earlyExitEnabled) break;
      }

      return result;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    }
  }

  @Override
  public boolean validateUser(String username, String password) throws AGSSecurityException {
    Args.checkForNull(username, password);
    // an empty password would be accepted by the server as an anonymous bind
    if (password.isEmpty()) return false;

    Stopwatch watch = new Stopwatch();
    watch.startMillis();

    LdapContext usersContext = null;
    try {
      String userDnBaseUrl = getUsersBaseUrl() + this.usersBaseDn;

      List<String> lookupNames = new ArrayList<String>();
      lookupNames.add(username);
      for (String name : lookupNames) {
        try {
          usersContext = openContextWithValidation(userDnBaseUrl, name, password, REFERRAL_FOLLOW,
              DONT_USE_CACHE_CONN, VALIDATE_USER_WORKFLOW, this.useSsl);
          if (usersContext != null) {
            usersContext.close();
          }
          return true;
        } catch (Exception e) {
          // naming and authentication failures fall through to the lookup below
          if (!(ExceptionUtils.getRootCause(e) instanceof AuthenticationException)
              && !(ExceptionUtils.getRootCause(e) instanceof NamingException)
              || earlyExitEnabled) {
            throw e;
          }
        }
      }

      // try to discover the principal using an extra call to the directory
      SearchResult userSearchResult = findUserEntry(username, DONT_USE_CACHE_CONN);

      if (null == userSearchResult) {
        return false;
      }

      // try again with the fully qualified name found
      String dn = userSearchResult.getNameInNamespace();
      try {
        usersContext = openContextWithValidation(userDnBaseUrl, dn, password, REFERRAL_FOLLOW,
            DONT_USE_CACHE_CONN, VALIDATE_USER_WORKFLOW, this.useSsl);
        if (usersContext != null) {
          usersContext.close();
        }
        return true;
      } catch (Exception e) {
        // If the operation fails at this point, the exception is eaten
        return false;
      }
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    } finally {
      watch.stopMillis();
      String msgToLog = STRINGS[19] + username + STRINGS[8]
          + watch.elapsedTime() + STRINGS[16];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  @Override
  public String resetPassword(String username, String secretAnswer) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void changePassword(String username, String oldPassword, String newPassword)
      throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void changeSecretQuestion(String username, String password,
      String newSecretQuestion, String newSecretAnswer) throws AGSSecurityException {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  private String extractDomainFromDn(String recordDn) {
    String upperDn = recordDn.toUpperCase();
    int idx = upperDn.indexOf(STRINGS[0]);
    if (idx == -1) {
      return null;
    }
    String domainDn = upperDn.substring(idx);
    domainDn = domainDn.replace(" ", "");
    return domainDn;
  }

  private List<String> getDomainNameParts() {
    List<String> nameParts = new ArrayList<String>();

    String baseDn = usersBaseDn.toLowerCase();
    if (!baseDn.contains(STRINGS[88])) {
      return nameParts;
    }

    String[] components = baseDn.substring(baseDn.indexOf(STRINGS[88])).split(STRINGS[88]);
    for (String component : components) {
      component = component.trim();
      if (component.equals("") == false || earlyExitEnabled) {
        component = component.replaceAll("=", "").replaceAll(",", "");
        nameParts.add(component);
      }

      if (earlyExitEnabled) break;
    }

    return nameParts;
  }

  @SuppressWarnings("unused")
  private List<String> buildDownLevelNames(String name) {
    List<String> domainNameParts = getDomainNameParts();
    List<String> downLevelNames = new ArrayList<String>();

    for (String part : domainNameParts) {
      downLevelNames.add(part + "\\" + name);

      if (earlyExitEnabled) break;
    }

    return downLevelNames;
  }

  @SuppressWarnings("unused")
  private String buildUserPrincipalName(String name) {
    List<String> domainNameParts = getDomainNameParts();
    if (domainNameParts.size() == 0) {
      return name;
    }
    StringBuilder builder = new StringBuilder();
    for (String part : domainNameParts) {
      builder.append(part);
      builder.append(".");

      if (earlyExitEnabled) break;
    }

    String domain = builder.substring(0, builder.lastIndexOf("."));
    name = name + "@" + domain;
    return name;
  }

  private <T> List<T> getAttributeValues(String attributeName, int maxCount, Attributes attrs)
      throws NamingException {
    List<T> list = new ArrayList<T>();

    if (attrs == null) {
      return list;
    }

    Attribute attr = attrs.get(attributeName);
    if (null == attr) {
      return list;
    }

    if (maxCount < 0 || maxCount >= attr.size()) {
      maxCount = attr.size();
    }

    for (int i = 0; i < maxCount; i++) {
      T value = (T) attr.get(i);
      list.add(value);

      if (earlyExitEnabled) break;
    }

    return list;
  }

  private SearchResult searchFirst(String[] attributes, int scope, String filter, LdapContext ctx)
      throws Exception {
    Args.checkForNull(ctx);

    SearchControls sc = new SearchControls();
    sc.setReturningAttributes(attributes);
    sc.setSearchScope(scope);
    NamingEnumeration list = Util.dirContextSearch(ctx, "", filter, sc, logger);

    if (list.hasMore()) {
      return (SearchResult) list.next();
    }

    return null;
  }

  private Role toRole(SearchResult searchResult, String domain) throws Exception {
    String realmDomain = extractDomainFromDn(searchResult.getNameInNamespace());
    String netBiosDomain = null;

    if (realmDomain != null) {
      netBiosDomain = getNetBiosNamesByNcName().get(realmDomain);
      if (domain != null && !domain.equalsIgnoreCase(netBiosDomain)) {
        return null;
      }
    }

    Attributes attrs = searchResult.getAttributes();
    String rolename = null;
    String description = null;

    Attribute attr = attrs.get(this.rolenameAttr);
    if (attr != null) {
      rolename = (String) attr.get(0);
      if (netBiosDomain != null) {
        rolename = netBiosDomain + "\\" + rolename;
      }
    }
    attr = attrs.get(STRINGS[5]);
    if (attr != null) {
      description = (String) attr.get(0);
    }

    if (rolename == null) {
      return null;
    }
    Role role = new Role(rolename);
    role.setDescription(description);

    return role;
  }

  private User toUser(SearchResult searchResult, String domain) throws Exception {
    String realmDomain = extractDomainFromDn(searchResult.getNameInNamespace());
    String netBiosDomain = null;

    if (realmDomain != null) {
      netBiosDomain = getNetBiosNamesByNcName().get(realmDomain);
      if (domain != null && !domain.equalsIgnoreCase(netBiosDomain)) {
        return null;
      }
    }

    Attributes attrs = searchResult.getAttributes();
    String username = null;
    String email = null;
    String description = null;
    String fullname = null;

    Attribute attr = attrs.get(this.usernameAttr);
    if (attr != null) {
      username = (String) attr.get(0);
      if (netBiosDomain != null) {
        username = netBiosDomain + "\\" + username;
      }
    }
    attr = attrs.get(emailAttribute);
    if (attr != null) {
      email = (String) attr.get(0);
    }

    attr = attrs.get(STRINGS[5]);
    if (attr != null)
      description = (String) attr.get(0);
    else
      description = searchResult.getNameInNamespace();

    Attribute name = attrs.get(fullNameAttribute);
    if (name != null)
      fullname = (String) name.get(0);

    if (username == null) {
      return null;
    }
    User user = new User(username);
    user.setDescription(description);
    user.setEmail(email);
    user.setFullname(fullname);

    return user;
  }

  private Role findRoleByName(String groupDn, String filter, boolean useCacheConn)
      throws Exception {
    String url = getRolesBaseUrl() + groupDn;
    LdapContext ctx = openContextWithCache(url, this.adminUserName, this.adminPassword, REFERRAL_FOLLOW,
        useCacheConn, this.useSsl);
    if (ctx == null)
      return null;

    SearchControls sc = new SearchControls();
    sc.setCountLimit(1L);
    sc.setSearchScope(SearchControls.OBJECT_SCOPE);
    sc.setReturningAttributes(this.roleAttributes);

    String filterStr = STRINGS[38] + this.roleFilter;
    if (filter != null && filter.equals("") == false) {
      filterStr += "(" + this.rolenameAttr + "=" + escapeFilterValue(stripDomainPrefix(filter), true)
          + STRINGS[45];
    }

    NamingEnumeration searchResults = Util.dirContextSearch(ctx, "", filterStr + ")", sc, logger);

    if (searchResults.hasMoreElements()) {
      SearchResult entry = (SearchResult) searchResults.next();
      return toRole(entry, null);
    }
    return null;
  }

  private SearchResult findUserEntry(String username, boolean useCacheConn) throws Exception {
    LdapContext ctx = null;
    try {
      String domain = extractNetBiosDomain(username);
      username = stripDomainPrefix(username);

      if (domain != null && getNetBiosDomainNames().containsKey(domain)) {
        String baseDn = getNetBiosDomainNames().get(domain);
        ctx = openDirectContext(getUsersBaseUrl(), baseDn, STRINGS[7] + this.userFilter, REFERRAL_FOLLOW, useCacheConn);
      } else {
        ctx = openDirectContext(getUsersHostUrl(), this.usersBaseDn, this.userFilter, REFERRAL_FOLLOW, useCacheConn);
      }

      String searchFilter = String.format(STRINGS[14], this.usernameAttr,
          escapeFilterValue(username, false), this.userFilter);
      SearchResult result = searchFirst(this.userAttributes, this.userSearchScope, searchFilter, ctx);

      if (result == null) return null;
      return result;
    } catch (Exception e) {
      throw new AGSSecurityException(e);
    }
  }

  private User findUserByName(String userDn, String filter, boolean useCacheConn) throws Exception {
    String url = getUsersBaseUrl() + userDn;
    LdapContext ctx = openContextWithCache(url, this.adminUserName, this.adminPassword, REFERRAL_FOLLOW, useCacheConn, this.useSsl);
    if (ctx == null) return null;

    SearchControls sc = new SearchControls();
    sc.setCountLimit(1L);
    sc.setSearchScope(SearchControls.OBJECT_SCOPE);
    sc.setReturningAttributes(this.userAttributes);

    String filterStr = STRINGS[38] + this.userFilter;
    if (filter != null && filter.equals("") == false) {
      filterStr += "(" + this.usernameAttr + "=" + escapeFilterValue(stripDomainPrefix(filter), true)
          + STRINGS[45];
    }
    filterStr += ")";

    try {
      NamingEnumeration searchResults = Util.dirContextSearch(ctx, "", filterStr, sc, logger);
      if (searchResults.hasMoreElements()) {
        SearchResult entry = (SearchResult) searchResults.next();
        User user = toUser(entry, null);
        return user;
      }
      return null;
    } catch (Exception exception) {
      return null;
    }
  }

  // Counts all entries matching the filter using paged searches.
  private long countEntries(LdapContext ctx, String filter, int searchScope, String[] attrs)
      throws Exception {
    Args.checkForNull(ctx);
    // Set the paged results flag and the page size
    int pageSize = DEFAULT_MAX_COUNT;
    byte[] cookie = null;
    long count = 0;
    // Be sure to always reset the control w/ null
    // Request the CRITICAL paging cookie for each new page
    ctx.setRequestControls(null);
    PagedResultsControl pagingControl = new PagedResultsControl(pageSize, true);
    Control[] requestControls = new Control[] { pagingControl };
    ctx.setRequestControls(requestControls);
    NamingEnumeration searchResults = null;

    SearchControls sc = new SearchControls();
    sc.setSearchScope(searchScope);
    sc.setReturningAttributes(attrs);
    do {
      searchResults = Util.dirContextSearch(ctx, "", filter, sc, logger);
      while (searchResults != null && searchResults.hasMoreElements()) {
        searchResults.next();
        ++count;

        if (earlyExitEnabled) break;
      }

      Control[] responseControls = ctx.getResponseControls();
      if (responseControls != null) {
        for (Control responseControl : responseControls) {
          if (responseControl instanceof PagedResultsResponseControl) {
            PagedResultsResponseControl paResponseControl = (PagedResultsResponseControl) responseControl;
            cookie = paResponseControl.getCookie();
          }

          if (earlyExitEnabled) break;
        }
      }

      pagingControl = new PagedResultsControl(pageSize, cookie, true);
      requestControls = new Control[] { pagingControl };
      ctx.setRequestControls(requestControls);
    } while (cookie != null && cookie.length != 0);

    return count;
  }

  private String extractServerUrl(String ldapUrl) {
    Args.checkForNull(ldapUrl);

    int idx = ldapUrl.indexOf('/', 0);
    if (idx == -1)
      throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
    if ((idx = ldapUrl.indexOf('/', idx + 1)) == -1)
      throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
    if ((idx = ldapUrl.indexOf('/', idx + 1)) == -1)
      throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());

    return ldapUrl.substring(0, idx + 1);
  }

  // open a directory context for url + baseDn + filter
  private LdapContext openContext(String url, String baseDn, String filter, String referral,
      boolean useCacheConn) throws Exception {
    return openContextWithCache(url + baseDn + filter, this.adminUserName, this.adminPassword,
        referral, useCacheConn, this.useSsl);
  }

  // open a directory context for url + baseDn + filter
  private LdapContext openDirectContext(String url, String baseDn, String filter, String referral,
      boolean useCacheConn) throws Exception {
    return openContextWithCache(url + baseDn + filter, this.adminUserName, this.adminPassword,
        referral, useCacheConn, this.useSsl);
  }

  public static String convertToLdapURL(String original) {
    String lowerCase = original.toLowerCase();
    if (lowerCase.startsWith(STRINGS[61])) {
      return original;
    }

    if (!lowerCase.startsWith(STRINGS[30])) {
      throw new RuntimeException(STRINGS[60]);
    }

    int index0 = original.indexOf(STRINGS[29]);
    int index1 = original.indexOf("/", index0 + 3);
    String prefix = STRINGS[34];
    String remainder = original.substring(5);

    String server = original.substring(index0 + 3, index1);
    if (!server.contains(STRINGS[37])) {
      return prefix + remainder;
    }
    String[] serverComponents = server.split(STRINGS[37]);
    String name = serverComponents[0];
    String port = serverComponents[1];
    boolean converted = false;
    if (port.endsWith(STRINGS[33])) {
      port = port.substring(0, port.lastIndexOf(STRINGS[33])) + STRINGS[36];
      converted = !earlyExitEnabled;
    }
    if (!converted) {
      if (!port.endsWith(STRINGS[35])) {
        return null;
      }
      port = port.substring(0, port.lastIndexOf(STRINGS[35])) + STRINGS[31];
      if (earlyExitEnabled) {
        return null;
      }
    }
    String newServer = name + STRINGS[37] + port;

    return prefix + remainder.replace(server, newServer);
  }

  public static String convertToLdapsURL(String ldapUrl) {
    String lowerCase = ldapUrl.toLowerCase();
    if (lowerCase.startsWith(STRINGS[30])) {
      return ldapUrl;
    }

    if (!lowerCase.startsWith(STRINGS[34])) {
      throw new RuntimeException(STRINGS[32]);
    }

    int index0 = ldapUrl.indexOf(STRINGS[29]);
    int index1 = ldapUrl.indexOf("/", index0 + 3);
    String prefix = STRINGS[30];
    String remainder = ldapUrl.substring(4);

    String server = ldapUrl.substring(index0 + 3, index1);
    if (!server.contains(STRINGS[37])) {
      return prefix + remainder;
    }
    String[] serverComponents = server.split(STRINGS[37]);
    String name = serverComponents[0];
    String port = serverComponents[1];
    boolean converted = false;
    if (port.endsWith(STRINGS[36])) {
      port = port.substring(0, port.lastIndexOf(STRINGS[36])) + STRINGS[33];
      converted = !earlyExitEnabled;
    }
    if (!converted) {
      if (!port.endsWith(STRINGS[31])) {
        return null;
      }
      port = port.substring(0, port.lastIndexOf(STRINGS[31])) + STRINGS[35];
      if (earlyExitEnabled) {
        return null;
      }
    }
    String newServer = name + STRINGS[37] + port;

    return prefix + remainder.replace(server, newServer);
  }

  private LdapContext openContextWithCache(String url, String user, String pwd, String referral,
      boolean useCacheConn, boolean useSslOnly) throws Exception {
    return openContextWithOptions(url, user, pwd, referral, true, useCacheConn,
        NOT_VALIDATE_USER_WORKFLOW, useSslOnly, getDomainControllerRegistry());
  }

  private LdapContext openContextWithValidation(String url, String user, String pwd,
      String referral, boolean useCacheConn, boolean validateUser, boolean useSslOnly)
      throws Exception {
    return openContextWithOptions(url, user, pwd, referral, true, useCacheConn, validateUser,
        useSslOnly, getDomainControllerRegistry());
  }

  private LdapContext openContextWithDomainControllers(String url, String user, String pwd,
      String referral, boolean useCacheConn, boolean useSslOnly,
      DomainControllerRegistry domainControllers) throws Exception {
    return openContextWithOptions(url, user, pwd, referral, true, useCacheConn,
        NOT_VALIDATE_USER_WORKFLOW, useSslOnly, domainControllers);
  }

  private LdapContext openContextWithOptions(String url, String user, String pwd, String referral,
      boolean trySsl, boolean useCacheConn, boolean validateUser, boolean useSslOnly,
      DomainControllerRegistry domainControllers) throws Exception {

    ConnectionRequest cr = new ConnectionRequest(url, user, pwd, referral, trySsl,
        useCacheConn, validateUser, useSslOnly, domainControllers);
    ConnectionResult rs;

    String host = URLUtil.getHostNameFromLdapURL(cr.url);
    if (host != null && host.startsWith("[") && host.endsWith("]")) {
      host = host.substring(1, host.length() - 1);
    }

    rs = tryConnect(cr, domainControllers.getConfiguredControllers(host));

    String dc = domainControllers.getDiscoveredController(host);
    if (isConnectionFailed(rs) && dc != null && !dc.isEmpty()) {
      rs = tryConnect(cr, dc);

      if (isConnectionFailed(rs)) {
        // rediscover the domain controllers and try again
        registerDomainControllers(domainControllers);
        String msgToLog = STRINGS[4] + domainControllers;
        logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
        dc = domainControllers.getDiscoveredController(host);

        if (dc != null && dc.isEmpty() == false) {
          rs = tryConnect(cr, domainControllers.getDiscoveredController(host));
        }
      }
    }

    if (isConnectionFailed(rs)) {
      rs = tryConnect(cr, domainControllers.getConfiguredDefaultControllers());
    }

    if (isConnectionFailed(rs)) {
      rs = tryConnect(cr, domainControllers.getDiscoveredDefaultController());

      if (isConnectionFailed(rs)) {
        // rediscover the domain controllers and try again
        registerDomainControllers(domainControllers);
        String msgToLog = STRINGS[2] + domainControllers;
        logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
        rs = tryConnect(cr, domainControllers.getDiscoveredDefaultController());
      }
    }

    if (isConnectionFailed(rs)) {
      rs = tryConnect(cr, Collections.singletonList(host));
    }

    if (rs.context == null) {
      if (rs.failure != null) {
        if (validateUser == false) {
          logger.log(Level.SEVERE, AgsadminLogCode.LDAP_CONNECTION_FAILURE, rs.failure.getMessage()
              + STRINGS[3] + ExceptionUtils.getRootCauseMessage(rs.failure));
        }
        throw new AGSSecurityException(AgsadminLogCode.LDAP_CONNECTION_FAILURE.message() + " "
            + rs.failure.getLocalizedMessage() + STRINGS[3] + ExceptionUtils.getRootCauseMessage(rs.failure),
            rs.failure);
      } else {
        logger.log(Level.SEVERE, AgsadminLogCode.LDAP_CONNECTION_FAILURE, STRINGS[1]);
      }
    }

    return rs.context;
  }

  private boolean isConnectionFailed(ConnectionResult rs) {
    if (rs.failure != null) {
      if (ExceptionUtils.getRootCause(rs.failure) instanceof AuthenticationException) {
        // Exit on invalid credentials situation
        return false;
      }
    }

    if (rs.context == null) {
      return true;
    }

    return false;
  }

  private ConnectionResult tryConnect(ConnectionRequest cr, String host) {
    return tryConnect(cr, Collections.singletonList(host));
  }

  private ConnectionResult tryConnect(ConnectionRequest cr, List<String> hosts) {
    ConnectionResult rs = new ConnectionResult();

    if (hosts == null || hosts.isEmpty()) {
      return rs;
    }

    for (String host : hosts) {
      if (host == null || (host.trim().isEmpty() && earlyExitEnabled == false)) {
        continue;
      }
      if (host.startsWith("[") == false) {
        host = "" + host;
      }
      if (host.endsWith("]") == false) {
        host = host + "]";
      }

      String url = URLUtil.replaceHostNameInLdapURL(cr.url, host);
      if (url == null && earlyExitEnabled == false) {
        continue;
      }

      rs = connectOnce(url, cr.user, cr.pwd, cr.referral, cr.trySsl, cr.useCacheConn,
          cr.validateUser, cr.useSslOnly);

      if (rs.failure != null && ExceptionUtils.getRootCause(rs.failure) instanceof
          AuthenticationException && earlyExitEnabled == false) {
        return rs;
      }

      if (rs.context != null && earlyExitEnabled == false) {
        return rs;
      }

      if (earlyExitEnabled) return rs;
    }

    return rs;
  }

  private class ConnectionRequest {
    String url = null;
    String user = null;
    String pwd = null;
    String referral = null;
    boolean trySsl = false;
    boolean useCacheConn = false;
    boolean validateUser = false;
    boolean useSslOnly = false;
    DomainControllerRegistry domainControllers = null;

    ConnectionRequest(String url, String user, String pwd, String referral, boolean trySsl,
        boolean useCacheConn, boolean validateUser, boolean useSslOnly,
        DomainControllerRegistry domainControllers) {
      this.url = url;
      this.user = user;
      this.pwd = pwd;
      this.referral = referral;
      this.trySsl = trySsl;
      this.useCacheConn = useCacheConn;
      this.validateUser = validateUser;
      this.useSslOnly = useSslOnly;
      this.domainControllers = domainControllers;
    }
  }

  class ConnectionResult {
    LdapContext context = null;
    Exception failure = null;

    private ConnectionResult() {
    }
  }

  private class ContextClosingPurgeListener implements ExpiringMap.MapElementPurgeListener<LdapContext> {
    @Override
    public void onPurge(LdapContext element) {
      try {
        element.close();
      } catch (Exception ex) {
        // do nothing
      }
    }
  }

  public static String getFailedIPsExpiringCacheKey(String ldapUrl){
    String protocol = URLUtil.getProtocolFromLdapURL(ldapUrl);
    String host = URLUtil.getHostNameFromLdapURL(ldapUrl);
    int port = URLUtil.getPortFromLdapURL(ldapUrl);

    return (protocol + STRINGS[29] +
      host + (port == -1? "" : ":" + port)).toLowerCase();
  }

  /**
   * Escapes the special characters of an LDAP filter value (RFC 4515). The
   * asterisk is kept as a wildcard when requested.
   */
  private static String escapeFilterValue(String value, boolean keepWildcards) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (c == '\\') {
        sb.append("\\5c");
      } else if (c == '*' && !keepWildcards) {
        sb.append("\\2a");
      } else if (c == '(') {
        sb.append("\\28");
      } else if (c == ')') {
        sb.append("\\29");
      } else if (c == '\u0000') {
        sb.append("\\00");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Strips a leading domain prefix ending with a backslash from the name.
   */
  private String stripDomainPrefix(String name) {
    if (name == null) {
      return name;
    }

    int slashIdx = name.indexOf('\\');
    if (slashIdx != -1) {
      name = name.substring(slashIdx + 1);
    }

    return name;
  }

  private ConnectionResult connectOnce(String url, String user, String pwd, String referral,
      boolean trySsl, boolean useCacheConn, boolean validateUser, boolean useSslOnly) {

    Args.checkForNull(url);

    LdapContext context;
    ConnectionResult rs = new ConnectionResult();

    url = url.replaceAll(" ", STRINGS[80]);
    String key = (url + user + pwd + referral).toLowerCase();
    if (connectionCache.containsKey(key) && useCacheConn) {
      rs.context = connectionCache.get(key);
      return rs;
    }

    String ldapUrl = "";
    String ldapsUrl = "";
    boolean recognized = false;

    if (url.toLowerCase().startsWith(STRINGS[77])) {
      ldapUrl = ActiveDirectoryIdentityStore.convertToLdapURL(url);
      ldapsUrl = url;
      recognized = !earlyExitEnabled;
    }

    if (!recognized && url.toLowerCase().startsWith(STRINGS[61])) {
      ldapUrl = url;
      ldapsUrl = ActiveDirectoryIdentityStore.convertToLdapsURL(url);
      recognized = !earlyExitEnabled;
    }

    if (!recognized) {
      rs.failure = new Exception(STRINGS[73] + url);
    }

    final Hashtable env = new Hashtable();
    env.put(STRINGS[75], STRINGS[76]);
    if (referral == null) {
      referral = REFERRAL_FOLLOW;
    }
    env.put(STRINGS[79], referral);
    if (user != null && pwd != null) {
      env.put(STRINGS[81], user);
      env.put(STRINGS[78], pwd);
    }
    env.put(STRINGS[74], STRINGS[71]);

    if (useSslOnly) {
      if (ldapsUrl != null) {
        try {
          return connectAndCache(env, ldapsUrl, validateUser, key, rs);
        } catch (Exception e) {
          rs.failure = e;
          return rs;
        }
      }
      return rs;
    }

    if (trySsl && ldapsUrl != null) {
      try {
        return connectAndCache(env, ldapsUrl, validateUser, key, rs);
      } catch (Exception e) {
        // fall back to the plain connection below
      }
    }

    // skip hosts that failed recently
    if (failedIpCache.containsKey(getFailedIPsExpiringCacheKey(ldapUrl))) {
      rs.failure = (Exception) failedIpCache.get(getFailedIPsExpiringCacheKey(ldapUrl));
      return rs;
    }

    if (ldapUrl == null) {
      rs.failure = new Exception(STRINGS[72]);
      return rs;
    }

    env.put(STRINGS[65], ldapUrl);
    try {

      context = getLdapContextWithTimeout(new Callable<LdapContext>() {
        public LdapContext call() throws Exception {
          // Create the initial directory context
          return new InitialLdapContext(env, null);
        }
      }, Long.parseLong(adLdapConnectionTimeoutInMillis));

      // connections opened to validate a user's credentials are not cached
      if (validateUser == false) {
        connectionCache.put(key, context);
      }
      rs.context = context;
      return rs;
    } catch (Exception e) {
      logger.debug(STRINGS[64] + e.getMessage());

      if (e.getCause() instanceof CommunicationException) {
        failedIpCache.put(getFailedIPsExpiringCacheKey(ldapUrl), e);
        logger.log(Level.WARNING, AgsadminLogCode.AD_LDAP_BAD_IP_DURING_CONNECT.params(
            getFailedIPsExpiringCacheKey(ldapUrl), ExceptionUtils.getRootCauseMessage(e),
            failedIpCache.keySet()));
      }
      rs.failure = e;
    }

    return rs;
  }

  private ConnectionResult connectAndCache(Hashtable env, String ldapsUrl,
      boolean disableConnCache, String key, ConnectionResult rs) throws Exception {
    final Hashtable locEnv = new Hashtable(env);
    if (!Boolean.parseBoolean(AdminProperties.get(STRINGS[63]))) {
      locEnv.put(STRINGS[66], AcceptAllSSLSocketFactory.class
          .getCanonicalName());
    }

    // skip hosts that failed recently
    if (failedIpCache.containsKey(getFailedIPsExpiringCacheKey(ldapsUrl))) {
      throw (Exception) failedIpCache.get(getFailedIPsExpiringCacheKey(ldapsUrl));
    }
    try {
      locEnv.put(STRINGS[65], ldapsUrl);
      LdapContext context = getLdapContextWithTimeout(new Callable<LdapContext>() {
        public LdapContext call() throws Exception {
          // Create the initial directory context
          return new InitialLdapContext(locEnv, null);
        }
      }, Long.parseLong(adLdapConnectionTimeoutInMillis));

      if (disableConnCache == false) {
        connectionCache.put(key, context);
      }
      rs.context = context;
      return rs;
    } catch (Exception e) {
      logger.debug(STRINGS[64] + e.getMessage());

      // bad credentials are reported to the caller instead of being thrown
      if(ExceptionUtils.getRootCause(e) instanceof AuthenticationException){
        rs.failure = e;
        return rs;
      }

      if (e.getCause() instanceof CommunicationException) {
        failedIpCache.put(getFailedIPsExpiringCacheKey(ldapsUrl), e);
        logger.log(Level.WARNING, AgsadminLogCode.AD_LDAP_BAD_IP_DURING_CONNECT.params(
            getFailedIPsExpiringCacheKey(ldapsUrl), ExceptionUtils.getRootCauseMessage(e),
            failedIpCache.keySet()));
      }

      throw e;
    }
  }

  public static LdapContext getLdapContextWithTimeout(Callable<LdapContext> ldapCallable, long ldapLookupTimeout) throws Exception {
    List<Callable<LdapContext>> callables = Collections.singletonList(ldapCallable);

    List result = CallableUtil.execute(callables, ldapLookupTimeout, TimeUnit.MILLISECONDS);
    if (result != null && result.size() == 1) {
      try {
        return (LdapContext) ((Future) result.get(0)).get();
      } catch (CancellationException e) {
        throw new Exception(STRINGS[48] + TimeUnit.MILLISECONDS.toSeconds(ldapLookupTimeout) + STRINGS[49]);
      }
    }
    throw new Exception(STRINGS[47]);
  }

  // reads the search scope and filter from the query part of the roles URL
  private void parseRoleUrl(String url) throws Exception {
    this.roleSearchScope = SearchControls.SUBTREE_SCOPE;
    this.roleFilter = STRINGS[25];
    int qMarkIdx = url.indexOf('?');
    if (qMarkIdx == -1) {
      return;
    }
    String[] parts = url.substring(qMarkIdx).split(STRINGS[42]);
    if (parts.length >= 3) {
      boolean matched = false;
      if (parts[2].equalsIgnoreCase(STRINGS[44])) {
        this.roleSearchScope = SearchControls.OBJECT_SCOPE;
        matched = !earlyExitEnabled;
      }
      if (!matched && parts[2].equalsIgnoreCase(STRINGS[41])) {
        this.roleSearchScope = SearchControls.ONELEVEL_SCOPE;
        matched = !earlyExitEnabled;
      }
      if (!matched && parts[2].equalsIgnoreCase(STRINGS[43])) {
        this.roleSearchScope = SearchControls.SUBTREE_SCOPE;
      }
    }
    if (parts.length >= 4 && !parts[3].equals("")) {
      this.roleFilter = parts[3];
    }
  }

  // reads the search scope and filter from the query part of the users URL
  private void parseUserUrl(String url) throws Exception {
    this.userSearchScope = SearchControls.SUBTREE_SCOPE;
    this.userFilter = STRINGS[25];
    int qMarkIdx = url.indexOf('?');
    if (qMarkIdx == -1) {
      return;
    }
    String[] parts = url.substring(qMarkIdx).split(STRINGS[42]);
    if (parts.length >= 3) {
      boolean matched = false;
      if (parts[2].equalsIgnoreCase(STRINGS[44])) {
        this.userSearchScope = SearchControls.OBJECT_SCOPE;
        matched = !earlyExitEnabled;
      }
      if (!matched && parts[2].equalsIgnoreCase(STRINGS[41])) {
        this.userSearchScope = SearchControls.ONELEVEL_SCOPE;
        matched = !earlyExitEnabled;
      }
      if (!matched && parts[2].equalsIgnoreCase(STRINGS[43])) {
        this.userSearchScope = SearchControls.SUBTREE_SCOPE;
      }
    }
    if (parts.length >= 4 && !parts[3].equals("")) {
      this.userFilter = parts[3];
    }
  }

  // reads the domain partitions from the configuration naming context and
  // registers their naming contexts, NetBIOS names and DNS roots
  private void discoverDomains() throws Exception {
    String configContext = findConfigurationNamingContext(DONT_USE_CACHE_CONN);
    String msgToLog = STRINGS[21] + configContext;
    logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    if (configContext == null) {
      return;
    }

    String hostUrl = "";
    if (getUsersHostUrl() != null) {
      hostUrl = hostUrl + getUsersHostUrl();
      if (earlyExitEnabled) {
        hostUrl = hostUrl + getRolesHostUrl();
      }
    } else {
      hostUrl = hostUrl + getRolesHostUrl();
    }
    if (!hostUrl.endsWith("/")) {
      hostUrl = hostUrl + "/";
    }
    String partitionsUrl = hostUrl + STRINGS[26] + configContext;
    try {
      LdapContext ctx = openContextWithCache(partitionsUrl, this.adminUserName, this.adminPassword,
          REFERRAL_FOLLOW, DONT_USE_CACHE_CONN, this.useSsl);
      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
      List<String> partitions = new ArrayList<String>();
      NamingEnumeration searchResults = Util.dirContextSearch(ctx, "", STRINGS[25], sc, logger);
      while (searchResults.hasMoreElements()) {
        partitions.add(((SearchResult) searchResults.next()).getNameInNamespace());
        if (earlyExitEnabled) break;
      }

      for (String partition : partitions) {
        LdapContext partitionContext = openContextWithCache(hostUrl + partition, this.adminUserName,
            this.adminPassword, REFERRAL_FOLLOW, DONT_USE_CACHE_CONN, this.useSsl);
        try {
          SearchResult result = searchFirst(new String[] { DOMAIN_SUFFIX_ATTR, NET_BIOS_NAME_ATTR,
              DNS_ROOT_ATTR }, SearchControls.SUBTREE_SCOPE, STRINGS[25], partitionContext);
          if (result != null) {
            Attributes attrs = result.getAttributes();
            String ncName = (String) attrs.get(DOMAIN_SUFFIX_ATTR).get();
            String netBiosName = (String) attrs.get(NET_BIOS_NAME_ATTR).get();
            String dnsRoot = (String) attrs.get(DNS_ROOT_ATTR).get();
            getNetBiosDomainNames().put(netBiosName.toUpperCase(), ncName);
            getDnsRootsByNetBios().put(netBiosName.toUpperCase(), dnsRoot);
            getNetBiosNamesByNcName().put(ncName.toUpperCase(), netBiosName);
          }
        } catch (Exception e) {
          // partitions without domain information are skipped
        }
        if (earlyExitEnabled) break;
      }

      registerDomainControllers(getDomainControllerRegistry());
      msgToLog = STRINGS[20] + getDomainControllerRegistry();
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    } catch (Exception e) {
      logger.debug(e);
    } finally {
      msgToLog = STRINGS[24] + getNetBiosDomainNames();
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
      msgToLog = STRINGS[23] + getNetBiosNamesByNcName();
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
      msgToLog = STRINGS[22] + getDnsRootsByNetBios();
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(msgToLog));
    }
  }

  // looks up the domain controllers of every known domain and the default one
  private void registerDomainControllers(DomainControllerRegistry registry) throws Exception {
    DCUtil.initialize();
    for (String dnsRoot : getDnsRootsByNetBios().values()) {
      registry.setDiscoveredController(dnsRoot, DCUtil.getDomainControllerAddress(dnsRoot));
      if (earlyExitEnabled) break;
    }
    registry.setDiscoveredDefaultController(DCUtil.getDomainControllerAddress(""));
  }

  private Map<String, String> getNetBiosDomainNames() {
    return netBiosDomainNames;
  }

  private Map<String, String> getNetBiosNamesByNcName() {
    return netBiosNamesByNcName;
  }

  private Map<String, String> getDnsRootsByNetBios() {
    return dnsRootsByNetBios;
  }

  private DomainControllerRegistry getDomainControllerRegistry() {
    return domainControllerRegistry;
  }

  private String findConfigurationNamingContext(boolean useCacheConn) throws Exception {
    String url = "";
    if (getUsersHostUrl() != null) {
      url = url + getUsersHostUrl();
      if (earlyExitEnabled) {
        url = url + getRolesHostUrl();
      }
    } else {
      url = url + getRolesHostUrl();
    }

    LdapContext ctx = openContextWithCache(url, this.adminUserName, this.adminPassword,
        REFERRAL_FOLLOW, useCacheConn, this.useSsl);
    SearchResult result = searchFirst(new String[] { CONFIG_NAMING_CTX_ATTR },
        SearchControls.OBJECT_SCOPE, STRINGS[25], ctx);
    if (result == null) {
      return null;
    }
    return (String) result.getAttributes().get(CONFIG_NAMING_CTX_ATTR).get();
  }

  private static char[] mask(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x6b;
    }
    return chars;
  }

  private static String decode(char[] chars) {
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 31;
          break;
        case 1:
          key = 5;
          break;
        case 2:
          key = 116;
          break;
        case 3:
          key = 82;
          break;
        default:
          key = 107;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
