/*
 * Acts as the token manager for a server that delegates identity to a remote portal, turning
 * portal HTTP/JSON responses into tokens, privileges, roles and item changes. Nearly every public
 * operation follows the same pipeline: build a parameter map and a header map, call signRequest to
 * add either a secret-key header or a signature parameter, send the request to an address built
 * from portalPrivateUrl, and check the JSON body with HttpUtil.assertResponseSuccess. The portal
 * mode set at construction decides three things: whether extra roles are loaded, whether token
 * validation reads user info or account info, and how the role queries respond. Authorization
 * first queries the portal for a resource privilege and then falls back to the caller's portal
 * role. Every lookup string comes from the strings table and the static fields, which the static
 * initializer fills in once before any instance or static method can run.
 */
package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.Signature;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.Metadata;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ArcGISPortal implements TokenManager {
    /**
     * Each instance builds its own admin logger from PathFinder's default log, etc and stats
     * directories; this class writes only debug messages to it.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    // Constants
    public static final String ARCGIS_PORTAL_SELF_URL = "";
    public static final String ARCGIS_PORTAL_PRIVILEGES = "";
    public static final String ARCGIS_PORTAL_VERSION_URL = "";
    public static final String ARCGIS_PORTAL_TOKEN_URL = "";
    public static final String ARCGIS_PORTAL_COMMUNITY_SELF_URL = "";
    public static final String ARCGIS_PORTAL_SEARCH_URL = "";
    public static final String ARCGIS_PORTAL_USER_ITEM_URL = "";
    public static final String ARCGIS_PORTAL_USER_FOLDER_ITEM_URL = "";
    /**
     * These non-final statics stay unset in their declarations and are assigned in the static
     * initializer at the end of the class. getArcGISPortal uses them as keys into the property
     * map, so reassigning one changes which setting every later instance reads.
     */
    public static String PORTAL_URL_PROP;
    public static String PORTAL_PRIVATE_URL_PROP;
    public static String PORTAL_SECRET_KEY_PROP;
    public static String PORTAL_MODE_PROP;
    public static String SERVER_ID_PROP;
    public static String SERVER_URL_PROP;
    public static String AUTHORIZATION_MODE;
    public static String ORG_ID_PROP;
    public static String SIGN_USING_HMAC;
    public static String ADD_ITEM;
    public static final String UPDATE_ITEM = "";
    public static final String UPDATE_ITEMINFO = "";
    public static String DELETE_ITEMS;
    public static final String PORTAL_ITEM_URL = "";
    public static String POST_METHOD;
    public static String GET_METHOD;
    public static final String SERVICE_TYPE_MAPSERVICE = "";
    public static final String SERVICE_TYPE_FEATURESERVICE = "";
    /**
     * Assigned once in the static initializer. convertToPortalItemType compares against the
     * map-image and geocode types, loadRoles and getRoleNames read the role array under ROLES_KEY,
     * and getServiceNameFromURL uses SERVICES_PATH_MARKER as the start bound of a service name.
     */
    private static final String SERVICE_TYPE_MAP_IMAGE;
    private static final String SERVICE_TYPE_GEOCODE;
    private static final String SERVICE_TYPE_GLOBE;
    private static final String SERVICE_TYPE_GEOMETRY;
    private static final String ROLES_KEY;
    private static final String SERVICES_PATH_MARKER;
    public static final String SERVER_PRIVILEGES_KEYWORD = "";
    public static String SELF;
    public static final String PORTAL_ALL_REG_SERVERS_URL = "";
    public static final String PORTAL_REG_SERVER_URL = "";

    public static int loopBreakFlag;

    // AES cryptographer used to sign requests
    AESCryptographer cryptographer = null;
    String portalUrl = null;
    /**
     * Every outgoing request in this class is built on this address. The constructor falls back to
     * portalUrl when no private URL is given, and portalUrl is checked non-null, so this field is
     * never null after construction.
     */
    String portalPrivateUrl = null;
    ArcGISPortalMode portalMode = ArcGISPortalMode.ARCGIS_PORTAL_LICENSE;
    String secretKey = null;
    String serverId = null;
    String serverUrl = null;
    /**
     * Selects the signing path: when true, signRequest puts the secret key into a header instead
     * of computing a signature.
     */
    boolean portalSSLEnabled;
    boolean authorizeUsingFederation;
    String orgId = null;
    /**
     * Extra roles read from the portal during construction, and only in license mode; in other
     * modes the field stays null, which is why every role method checks it before use.
     */
    List<Role> roles = null;
    boolean signUsingHmac;

    /**
     * Construct an instance of ArcGIS Portal
     *
     * @param portalUrl root URL of the ArcGIS Portal
     */
    public ArcGISPortal(String portalUrl, ArcGISPortalMode portalMode) {
        this(portalUrl, portalUrl, portalMode, null, null, null, false, null, false);
    }

    public ArcGISPortal(String portalUrl, ArcGISPortalMode portalMode, String portalSecretKey) {
        this(portalUrl, portalUrl, portalMode, portalSecretKey, null, null, false, null, false);
    }

    /**
     * Only the portal-token authentication mode yields an instance; any other mode returns null,
     * so callers must check the result. The portal properties are converted to a string map and
     * handed to the map-based factory.
     */
    public static ArcGISPortal getArcGISPortal(SecurityConfig securityConfig) {
        Args.checkForNull(new Object[]{securityConfig});
        if (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
            return getArcGISPortal(JSONUtil.toMap(securityConfig.getPortalProperties()));
        }
        return null;
    }

    /**
     * Reads each setting through the static key names. A missing private URL falls back to the
     * public one. The HMAC flag is false when absent and otherwise goes through
     * Boolean.parseBoolean, so any value other than a case-insensitive "true" also gives false.
     * Federation authorization turns on only when the mode value equals the federation enum's
     * name, ignoring case.
     */
    public static ArcGISPortal getArcGISPortal(Map<String, String> properties) {
        Args.checkForNull(new Object[]{properties});
        String portalURL = properties.get(PORTAL_URL_PROP);
        String portalPrivateURL = properties.get(PORTAL_PRIVATE_URL_PROP);
        if (portalPrivateURL == null) {
            portalPrivateURL = portalURL;
        }
        String portalKey = properties.get(PORTAL_SECRET_KEY_PROP);
        String portalModeStr = properties.get(PORTAL_MODE_PROP);
        ArcGISPortalMode portalMode = ArcGISPortalMode.fromString(portalModeStr);
        String serverID = properties.get(SERVER_ID_PROP);
        String serverURL = properties.get(SERVER_URL_PROP);
        boolean authorizeUsingFederation = false;
        String orgID = properties.get(ORG_ID_PROP);

        String mode = properties.get(AUTHORIZATION_MODE);
        if (mode != null && mode.equalsIgnoreCase(ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION.name())) {
            authorizeUsingFederation = true;
        }
        String shmac = properties.get(SIGN_USING_HMAC);
        boolean signUsingHMAC = false;
        if (shmac != null) {
            signUsingHMAC = Boolean.parseBoolean(shmac);
        }
        return new ArcGISPortal(portalURL, portalPrivateURL, portalMode, portalKey, serverID, serverURL, authorizeUsingFederation, orgID, signUsingHMAC);
    }

    /**
     * Construct an instance of ArcGIS Portal
     *
     * @param portalUrl - public facing ArcGIS Portal URL
     * @param portalPrivateUrl - private network ArcGIS Portal URL
     * @param portalSecretKey - ArcGIS Portal Secret Key
     * @param serverID - server ID
     * @param serverURL - server URL
     * @param authorizeUsingFederation - whether to authenticate using Federation
     * @param orgId - ArcGIS Portal organization ID
     * @param signUsingHmac - whether to sign requests using HMAC
     */
    public ArcGISPortal(String portalUrl, String portalPrivateUrl, ArcGISPortalMode portalMode, String portalSecretKey, String serverID, String serverURL, boolean authorizeUsingFederation, String orgId, boolean signUsingHmac) {
        // Only the public URL and the mode are mandatory; every other argument may be null.
        Args.checkForNull(new Object[]{portalUrl});
        Args.checkForNull(new Object[]{portalMode});

        this.portalUrl = portalUrl;
        this.portalPrivateUrl = portalPrivateUrl;
        if (this.portalPrivateUrl == null) {
            this.portalPrivateUrl = this.portalUrl;
        }

        this.portalMode = portalMode;
        this.secretKey = portalSecretKey;
        this.serverId = serverID;
        this.serverUrl = serverURL;
        this.authorizeUsingFederation = authorizeUsingFederation;
        this.orgId = orgId;
        this.signUsingHmac = signUsingHmac;

        // SSL is judged from the prefix of the private URL argument, not the field, so passing a
        // null private URL leaves portalSSLEnabled false even though the field above took the
        // public URL.
        if (portalPrivateUrl != null && portalPrivateUrl.startsWith(strings[75])) {
            this.portalSSLEnabled = true;
        }

        // An empty key is treated like a missing one and leaves cryptographer null, which turns
        // off the AES signing branches.
        if (portalSecretKey != null && portalSecretKey.length() > 0) {
            cryptographer = new AESCryptographer(portalSecretKey);
        }

        // License mode fetches the portal's role list over the network during construction. If
        // that fetch fails, fetchPortalInfo logs the error and returns null and the list comes
        // back empty, so the constructor does not fail.
        if (this.portalMode == ArcGISPortalMode.ARCGIS_PORTAL_LICENSE) {
            roles = loadRoles();
        }
        if (SiteManager.loopBreakFlag != 0) {
            loopBreakFlag++;
        }
    }

    /**
     * This method helps verify a connection to the repository
     *
     * @param token
     * @param referrer
     * @return true if the connection to the credential/permissions store is successfully established; else a
     * AGSSecurityException will be thrown
     * @throws AGSSecurityException
     */
    public boolean testConnection(String token, String referrer) throws AGSSecurityException {
        getVersion(token, referrer);
        return true;
    }

    /**
     * Get ArcGIS portal version information
     *
     * @param token
     * @param referrer
     * @return version information
     * @throws AGSSecurityException
     */
    public JSONObject getVersion(String token, String referrer) throws AGSSecurityException {
        InputStream in = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            if (token != null) {
                params.put(strings[4], token);
            }

            Map<String, String> headers = new HashMap<String, String>();
            if (referrer != null && referrer.length() > 0) {
                headers.put(strings[12], referrer);
            }

            String versionURL = portalPrivateUrl + "";
            // Signing has to come after every parameter and header is in place, because
            // signRequest may add a header or a signature parameter computed from these maps as
            // they stand at this point.
            signRequest(versionURL, params, headers, GET_METHOD);
            in = HttpUtil.getFromURL(versionURL, params, null, null, headers);
            JSONObject response = new JSONObject(StreamUtil.readStringFromStream(in));
            HttpUtil.assertResponseSuccess(response, versionURL);
            return response;
        } catch (Exception ex) {
            throw new AGSSecurityException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Fetches account information for ArcGIS Portal.
     *
     * @param token portal token
     * @param referrer referrer
     * @return JSONObject with user profile information, including organization
     * @throws AGSSecurityException when unable to fetch information from ArcGIS
     * Portal
     */
    public JSONObject getAccountInfo(String token, String referrer) throws AGSSecurityException {
        InputStream in = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            if (token != null) {
                params.put(strings[4], token);
            }

            Map<String, String> headers = new HashMap<String, String>();
            if (referrer != null && referrer.length() > 0) {
                headers.put(strings[12], referrer);
            }

            String accountInfoURL = portalPrivateUrl + "";
            signRequest(accountInfoURL, params, headers, GET_METHOD);
            in = HttpUtil.getFromURL(accountInfoURL, params, null, null, headers);
            JSONObject response = new JSONObject(StreamUtil.readStringFromStream(in));
            HttpUtil.assertResponseSuccess(response, accountInfoURL);
            return response;
        } catch (Exception ex) {
            throw new AGSSecurityException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Determine the role of the user owning the given token.
     *
     * @param token portal token
     * @param referrer referrer
     * @return a List of <code>String</code>elements indicating user roles
     * @throws AGSSecurityException
     */
    public List<String> getRolesForUser(String token, String referrer) throws AGSSecurityException {
        List<String> roles = new ArrayList<String>();
        JSONObject accountInfo = getUserInfo(token, referrer);
        if (accountInfo != null && accountInfo.has(strings[53])) {
            String role = accountInfo.getString(strings[53]);
            roles.add(role);
        }
        return roles;
    }

    /**
     * Federation mode adds nothing. Otherwise the built-in portal roles are appended first, then
     * the roles loaded at construction when in license mode. The filter and maxCount arguments are
     * not applied, and every path returns false.
     */
    public boolean getAllRoles(List<Role> outList, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION) {
            return false;
        }
        populateRoles(outList);
        if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_LICENSE && roles != null) {
            outList.addAll(roles);
        }
        return false;
    }

    /**
     * Behaves exactly like the filter overload: startIndex and pageSize are ignored, the built-in
     * roles come before the loaded license roles, and the result is false in every case.
     */
    public boolean getAllRoles(List<Role> outList, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException {
        if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION) {
            return false;
        }
        populateRoles(outList);
        if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_LICENSE && roles != null) {
            outList.addAll(roles);
        }
        return false;
    }

    /**
     * Counts the same roles the getAllRoles overloads would list. For example, with five built-in
     * roles and three roles loaded in license mode the result is 8; federation mode reports 0.
     */
    public long getTotalRoles() throws AGSSecurityException {
        if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION) {
            return 0;
        }
        if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_LICENSE && roles != null) {
            return ArcGISPortalRole.getRolesCount() + roles.size();
        }
        return ArcGISPortalRole.getRolesCount();
    }

    /**
     * Built-in roles take precedence. The loaded license roles are scanned only when
     * ArcGISPortalRole.getRole finds nothing, and that scan compares names ignoring case and
     * returns the first match. A null name or federation mode gives null.
     */
    public com.esri.arcgis.discovery.admin.security.Role getRole(String name) throws AGSSecurityException {
        if (name != null && portalMode != ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION) {
            Role portalRole = ArcGISPortalRole.getRole(name);
            if (portalRole == null && portalMode == ArcGISPortalMode.ARCGIS_PORTAL_LICENSE && roles != null) {
                for (Role role : roles) {
                    if (role != null && role.getRolename().equalsIgnoreCase(name)) {
                        portalRole = role;
                        break;
                    }
                    if (loopBreakFlag != 0) {
                        break;
                    }
                }
            }
            return portalRole;
        }

        return null;
    }

    @Override
    public void initialize(Map<String, String> prop, UserStore user, RoleStore role) throws AGSSecurityException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Token generateToken(TokenParams params) throws AGSSecurityException {
        throw new UnsupportedOperationException();
    }

    /**
     * Determine if a given token corresponds to an authentic and valid user
     *
     * @param token the portal token
     * @param referrer referrer
     * @return a token description object if successful, else null
     * @throws AGSSecurityException
     */
    public TokenParams validateToken(String token, String referrer) throws IllegalArgumentException, AGSSecurityException {
        if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION) {
            return tokenParamsFromFederation(token, referrer);
        } else {
            return tokenParamsFromAccount(token, referrer);
        }
    }

    /**
     * Determine if a given token corresponds to an authentic and valid user
     *
     * @param token
     * @param params
     * @return a token description object if successful, else null
     * @throws AGSSecurityException
     */
    @Override
    public TokenParams validateToken(String token, RequestParams params) throws IllegalArgumentException, AGSSecurityException, InvalidTokenException {
        try {
            if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION) {
                return tokenParamsFromFederation(token, params.getReferer());
            } else {
                return tokenParamsFromAccount(token, params.getReferer());
            }
        } catch (AGSSecurityException ex) {
            throw new InvalidTokenException(ex);
        }
    }

    /**
     * Encrypt a simple string. No-Op
     *
     * @param src_s string data
     * @return encoded string
     */
    @Override
    public String encrypt(String src_s) {
        return src_s;
    }

    /**
     * Decrypt a simple string. No-Op
     *
     * @param src_s string data
     * @return decoded string
     */
    @Override
    public String decrypt(String src_s) {
        return src_s;
    }

    /**
     * Authorize a request given the resource and token. The return is true if
     * access is allowed and false otherwise. Note: a return of false should
     * never be taken as allow.
     *
     * @param encryptedTokenString the request token
     * @param referrer referrer
     * @param username the requesting user
     * @param roles the roles of the requesting user
     * @param resource the resource to be evaluated
     * @param action the action intended for the resource
     * @return true if action is allowed | false otherwise
     */
    public boolean authorize(String encryptedTokenString, String referrer, String username, List<String> roles, Resource resource, String action) throws AGSSecurityException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(strings[4], encryptedTokenString);
        params.put("", strings[58]);

        JSONObject result = checkResourcePrivilege(params, referrer, username, roles, resource, action);
        if (result != null) {
            int code = result.optInt(strings[109]);
            // optInt yields zero when the code field is missing, so a missing code falls through
            // to the role check instead of granting access.
            if (code > 0) {
                // allowed
                return true;
            }
        }

        // check for admin/publisher account
        JSONObject accountInfo = getUserInfo(encryptedTokenString, referrer);
        if (accountInfo != null && accountInfo.has(strings[53])) {
            String role = accountInfo.getString(strings[53]);
            String account = accountInfo.optString(strings[50]);
            // When orgId is null any account qualifies; otherwise only users of that one
            // organization can pass on role alone.
            if ((orgId == null || account.equals(orgId))
                    && (role.equalsIgnoreCase(strings[45]) || role.equalsIgnoreCase(strings[51]))) {
                return true;
            }
        }

        // not allowed
        return false;
    }

    /**
     * Get server-specific URL associated with the token provider
     *
     * @return server URL
     */
    public String getServerURL() {
        return serverUrl;
    }

    /**
     * Get the URL to generate tokens
     *
     * @return token service URL
     */
    public String getTokenServiceUrl() {
        String tokenGeneratorURL = portalUrl + "";
        if (!tokenGeneratorURL.startsWith(strings[75])) {
            tokenGeneratorURL = tokenGeneratorURL.replaceFirst(strings[113], strings[75]);
        }
        return tokenGeneratorURL;
    }

    /**
     * Call update on each of the given items
     *
     * @param items
     * @param token
     * @param referer
     * @throws Exception
     */
    public void refreshItems(List<String> items, String token, String referer) throws Exception {
        Args.checkForNull(new Object[]{items});
        Args.checkForNull(new Object[]{token});

        // getUserInfo cannot return null here because the token was checked non-null above; it can
        // still throw if the portal call fails.
        JSONObject accountInfo = getUserInfo(token, referer);
        if (accountInfo.has(strings[55])) {
            String userName = accountInfo.getString(strings[55]);

            for (String itemID : items) {
                String itemUpdateUrl = String.format(ARCGIS_PORTAL_USER_ITEM_URL, portalPrivateUrl, userName, itemID) + strings[116];
                logger.debug(strings[114] + itemUpdateUrl);

                Map<String, String> params = new HashMap<String, String>();
                params.put(strings[4], token);
                Map<String, String> headers = new HashMap<String, String>();
                if (referer != null) {
                    headers.put(strings[12], referer);
                }

                // Params and headers are rebuilt for every item, so a signature computed for one
                // item's URL never carries over into the next item's request.
                signRequest(itemUpdateUrl, params, headers, POST_METHOD);

                try {
                    JSONObject response = HttpUtil.postPropsToURL(itemUpdateUrl, params, headers);
                    logger.debug(strings[117] + response);
                    HttpUtil.assertResponseSuccess(response, itemUpdateUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.debug(ex.getLocalizedMessage());
                }
                if (loopBreakFlag != 0) {
                    break;
                }
            }
        } else {
            throw new Exception(strings[115]);
        }
    }

    /**
     * The end marker at strings[25] takes precedence over the one at strings[24], and the name is
     * the text between the end of SERVICES_PATH_MARKER and that end marker. A null URL or a
     * missing marker gives null. The path marker must end at or before the end marker, otherwise
     * substring throws StringIndexOutOfBoundsException.
     */
    public static String getServiceNameFromURL(String serviceURL) {
        if (serviceURL == null) {
            return null;
        }

        int endIdx = serviceURL.indexOf(strings[25]) > -1 ? serviceURL.indexOf(strings[25]) : serviceURL.indexOf(strings[24]);
        if (endIdx > -1) {
            int startIdx = serviceURL.indexOf(SERVICES_PATH_MARKER) > -1 ? serviceURL.indexOf(SERVICES_PATH_MARKER) + SERVICES_PATH_MARKER.length() : -1;
            if (startIdx > -1) {
                return serviceURL.substring(startIdx, endIdx);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Checks the same two markers in the same order as getServiceNameFromURL, so a URL that
     * contains both reports the map-service type.
     */
    public static String getServiceTypeFromURL(String serviceURL) {
        if (serviceURL == null) {
            return null;
        }

        if (serviceURL.indexOf(strings[25]) > -1) {
            return SERVICE_TYPE_MAPSERVICE;
        } else if (serviceURL.indexOf(strings[24]) > -1) {
            return SERVICE_TYPE_FEATURESERVICE;
        } else {
            return null;
        }
    }

    /**
     * Treats null, an empty string and a whitespace-only string alike as empty; the privilege
     * filter and the composed usernames rely on this to skip blank parts.
     */
    public static boolean isEmpty(String value) {
        if (value == null || value.trim().length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * The "Owning System URL" of the data item, which is the public portal URL.
     *
     * @return String The portal URL.
     */
    public String getOwningSystemUrl() {
        return portalUrl;
    }

    /**
     * Posts to the given item URL with the delete suffix at strings[100]. Unlike deleteItems, the
     * response body is not passed to assertResponseSuccess, so only an exception thrown by
     * postPropsToURL reaches the caller.
     */
    public void deleteItem(String itemURL, String token, String referer) throws Exception {
        Args.checkForNull(new Object[]{itemURL});
        Args.checkForNull(new Object[]{token});

        String deleteItemURL = itemURL + strings[100];

        Map<String, String> params = new HashMap<String, String>();
        params.put(strings[4], token);
        Map<String, String> headers = new HashMap<String, String>();
        if (referer != null) {
            headers.put(strings[12], referer);
        }

        signRequest(deleteItemURL, params, headers, POST_METHOD);

        HttpUtil.postPropsToURL(deleteItemURL, params, headers);
    }

    /**
     * Retrieve data about the item with specified ID
     *
     * @param itemID
     * @return all the metadata relating to the item
     * @throws Exception
     */
    public JSONObject getItem(String itemID, String token, String referer) throws Exception {
        Args.checkForNull(new Object[]{itemID});

        String itemURL = String.format(PORTAL_ITEM_URL, portalPrivateUrl, itemID);

        Map<String, String> params = new HashMap<String, String>();
        if (token != null && token.length() > 0) {
            params.put(strings[4], token);
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (referer != null) {
            headers.put(strings[12], referer);
        }

        signRequest(itemURL, params, headers, POST_METHOD);

        JSONObject response = HttpUtil.postPropsToURL(itemURL, params, headers);
        HttpUtil.assertResponseSuccess(response, itemURL);
        return response;
    }

    /**
     * Update Item metadata
     *
     * @param itemID
     * @param theService
     * @param itemInfo
     * @param metadata
     * @param token
     * @param referer
     * @throws Exception
     */
    public JSONObject updateItemInfo(String itemID, Service theService, ServiceItemInfo itemInfo, Metadata metadata, String token, String referer) throws Exception {
        Args.checkForNull(new Object[]{itemID});
        Args.checkForNull(new Object[]{token});

        String owner = getItem(itemID, token, referer).optString(strings[21]);

        if (owner == null) {
            throw new Exception(strings[13]);
        }

        Map<String, String> params = new HashMap<String, String>();
        if (token != null && token.length() > 0) {
            params.put(strings[4], token);
        }
        JSONObject itemInfoObj = itemInfo.toJSON();
        String title = itemInfoObj.optString(strings[9]);
        String snippet = itemInfoObj.optString(strings[10]);
        String license = itemInfoObj.optString(strings[20]);
        String access = itemInfoObj.optString(strings[22]);
        String description = itemInfoObj.optString(strings[5]);
        JSONArray latLngs = itemInfoObj.optJSONArray(strings[15]);
        JSONArray tags = itemInfoObj.optJSONArray(strings[6]);
        JSONArray categories = itemInfoObj.optJSONArray(strings[17]);

        String extent = null;
        // The extent array is expected to hold two points, each an [x, y] pair: the minimum corner
        // first, then the maximum. Each coordinate is read as a long and the four values are
        // joined in xmin, ymin, xmax, ymax order; for example [[-120, 30], [-110, 40]] gives -120,
        // 30, -110, 40.
        if (latLngs != null) {
            long xmin = latLngs.getJSONArray(0).getLong(0);
            long ymin = latLngs.getJSONArray(0).getLong(1);
            long xmax = latLngs.getJSONArray(1).getLong(0);
            long ymax = latLngs.getJSONArray(1).getLong(1);
            extent = String.valueOf(xmin) + "" + String.valueOf(ymin) + "" + String.valueOf(xmax) + "" + String.valueOf(ymax);
        }

        // Only fields that are present are sent. Some go out under a different request name than
        // the item-info key they were read from, for example the license read from strings[20] is
        // sent as strings[23] and the description read from strings[5] is sent as strings[18].
        if (title != null) {
            params.put(strings[9], title);
        }
        if (snippet != null) {
            params.put(strings[10], snippet);
        }
        if (license != null) {
            params.put(strings[23], license);
        }
        if (access != null) {
            params.put(strings[14], access);
        }
        if (description != null) {
            params.put(strings[18], description);
        }
        if (extent != null) {
            params.put(strings[15], extent);
        }
        if (tags != null) {
            params.put(strings[6], JSONUtil.formatArray(tags, ""));// compact format
        }
        if (categories != null) {
            params.put(strings[17], JSONUtil.formatArray(categories, ""));
        }

        Map<String, InputStream> files = new HashMap<String, InputStream>();
        Object thumbnailData = itemInfo.getThumbNailData();
        // Only thumbnail data already held as an InputStream is uploaded; thumbnail data in any
        // other form is ignored.
        if (thumbnailData != null && thumbnailData instanceof InputStream) {
            files.put(strings[19], (InputStream) thumbnailData);
        }
        if (metadata != null) {
            files.put(strings[16], StreamUtil.convertToStream(XMLUtil.xmlDocumentToString(metadata.getDocument())));
        }

        String infoURL = String.format(UPDATE_ITEM, portalPrivateUrl, owner, itemID);

        Map<String, String> headers = new HashMap<String, String>();
        if (referer != null) {
            headers.put(strings[12], referer);
        }

        signRequest(infoURL, params, headers, POST_METHOD);

        JSONObject response = null;
        // A multipart upload is used only when a thumbnail or metadata file is attached; otherwise
        // a plain form post carries the fields.
        if (files.size() > 0) {
            response = HttpUtil.postInputStreamToURL(infoURL, files, params, headers, null, null);
        } else {
            response = HttpUtil.postPropsToURL(infoURL, params, headers);
        }

        logger.debug(strings[8] + response);

        // publish item info
        String resourceURL = String.format(UPDATE_ITEMINFO, portalPrivateUrl, owner, itemID);

        Map<String, InputStream> fileStreams = new HashMap<String, InputStream>();
        fileStreams.put(strings[11], StreamUtil.convertToStream(itemInfo.toJSON().toString()));

        signRequest(resourceURL, params, headers, POST_METHOD);

        response = HttpUtil.postInputStreamToURL(resourceURL, fileStreams, params, headers, null, null);
        logger.debug(strings[7] + response);
        if (loopBreakFlag != 0) {
            SiteManager.loopBreakFlag++;
        }
        return response;
    }

    /**
     * Works in two phases. First every item is looked up to build its delete URL; since getItem
     * throws on failure, one bad ID stops the method before anything is deleted. Then the deletes
     * are posted one by one.
     */
    public void deleteItems(List<String> itemIDs, String token, String referer) throws Exception {
        List<String> deleteURLs = new ArrayList<String>();
        for (String itemID : itemIDs) {
            JSONObject item = getItem(itemID, token, referer);
            String owner = item.optString(strings[21]);
            String folderId = item.optString(strings[124]);

            if (owner != null) {
                StringBuilder URl = new StringBuilder();
                // An item inside a folder is deleted through the folder path; a null or empty
                // folder ID, or one equal to strings[122], means the item sits at the user's root.
                if (folderId != null && !folderId.isEmpty() && !folderId.equals(strings[122])) {
                    URl.append(String.format(ARCGIS_PORTAL_USER_FOLDER_ITEM_URL, portalPrivateUrl, owner, folderId, itemID))
                            .append(strings[100]);
                } else {
                    URl.append(String.format(ARCGIS_PORTAL_USER_ITEM_URL, portalPrivateUrl, owner, itemID))
                            .append(strings[100]);
                }
                deleteURLs.add(URl.toString());
            }
            if (loopBreakFlag != 0) {
                break;
            }
        }

        Map<String, String> params = new HashMap<String, String>();
        if (token != null && token.length() > 0) {
            params.put(strings[4], token);
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (referer != null) {
            headers.put(strings[12], referer);
        }

        // The shared params map is signed anew for each URL, overwriting the previous signature.
        // assertResponseSuccess throws on the first failed delete, and any items after it are left
        // in place.
        for (String deleteItemsURL : deleteURLs) {
            logger.debug(strings[123] + deleteItemsURL);
            signRequest(deleteItemsURL, params, headers, POST_METHOD);
            HttpUtil.assertResponseSuccess(HttpUtil.postPropsToURL(deleteItemsURL, params, headers), deleteItemsURL);
            if (loopBreakFlag != 0) {
                break;
            }
        }
    }

    /**
     * The new item is created under the user name taken from the token's user info; a null token
     * or a missing user-name field throws before any request is made. The returned response
     * carries only the new item's ID, read from the response field at strings[28].
     */
    public AddItemResponse addItem(AddItemRequest addItem, String token, String referer) throws Exception {
        JSONObject accountInfo = getUserInfo(token, referer);
        if (accountInfo == null || !accountInfo.has(strings[55])) {
            throw new Exception(strings[106]);
        }
        String userName = accountInfo.getString(strings[55]);

        String itemUrl = String.format(ADD_ITEM, portalPrivateUrl, userName);

        Map<String, String> params = new HashMap<String, String>();
        params.put(strings[4], token);
        // Each optional field of the request is sent only when non-null, so the portal applies its
        // own defaults for anything missing.
        if (addItem.getURL() != null) {
            params.put(strings[104], addItem.getURL());
        }
        if (addItem.getTags() != null) {
            params.put(strings[6], addItem.getTags());
        }
        if (addItem.getTitle() != null) {
            params.put(strings[105], addItem.getTitle());
        }
        if (addItem.getType() != null) {
            params.put(strings[47], addItem.getType());
        }
        if (addItem.getDescription() != null) {
            params.put(strings[9], addItem.getDescription());
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (referer != null) {
            headers.put(strings[12], referer);
        }

        signRequest(itemUrl, params, headers, POST_METHOD);

        JSONObject response = HttpUtil.postPropsToURL(itemUrl, params, headers);
        String idValue = response.getString(strings[28]);
        return new AddItemResponse().setItemID(idValue);
    }

    /**
     * Appends the built-in portal roles to the given list; both getAllRoles overloads call it
     * before adding any loaded license roles.
     */
    private static void populateRoles(List<Role> list) {
        ArcGISPortalRole.getRoles(list);
    }

    /**
     * Compute the highest Privilege given the token information
     *
     * @param encryptedTokenString authentication-token
     * @param referrer referrer
     * @return Strongest Privilege
     */
    public Privilege computePrivilegeForUser(String encryptedTokenString, String referrer) throws Exception {
        try {
            if (encryptedTokenString == null || encryptedTokenString.length() == 0) {
                return Privilege.ACCESS;
            }
            // check for admin/publisher account
            JSONObject accountInfo = getUserInfo(encryptedTokenString, referrer);
            if (accountInfo != null) {
                if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_LICENSE) {
                    String account = accountInfo.optString(strings[50]);
                    if (account == null || (orgId != null && !account.equals(orgId))) {
                        return Privilege.ACCESS;
                    }
                }
                String role = accountInfo.optString(strings[53]);
                if (role.equalsIgnoreCase(strings[45])) {
                    return Privilege.ADMINISTER;
                } else if (role.equalsIgnoreCase(strings[51])) {
                    return Privilege.PUBLISH;
                }
            }
            return Privilege.ACCESS;
        } catch (AGSSecurityException ex) {
            return Privilege.ACCESS;
        }
    }

    /**
     * Fetches information about the user.
     *
     * @param encryptedToken portal token
     * @param referrer referrer
     * @return JSONObject with user profile information
     * @throws AGSSecurityException when unable to fetch information from ArcGIS
     * Portal
     */
    public JSONObject getUserInfo(String encryptedToken, String referrer) throws AGSSecurityException {
        if (encryptedToken == null) {
            return null;
        }
        InputStream in = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            if (encryptedToken != null && encryptedToken.length() > 0) {
                params.put(strings[4], encryptedToken);
                params.put("", strings[58]);
            }

            Map<String, String> headers = new HashMap<String, String>();
            if (referrer != null && referrer.length() > 0) {
                headers.put(strings[12], referrer);
            }

            String loadTokenURL = portalPrivateUrl + "";
            signRequest(loadTokenURL, params, headers, GET_METHOD);
            in = HttpUtil.getFromURL(loadTokenURL, params, null, null, headers);
            JSONObject response = new JSONObject(StreamUtil.readStringFromStream(in));
            HttpUtil.assertResponseSuccess(response, loadTokenURL);
            return response;
        } catch (Exception ex) {
            throw new AGSSecurityException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * get Portal URL
     *
     * @return portal URL
     */
    public String getPortalUrl() {
        return portalUrl;
    }

    /**
     * get current Portal Mode
     *
     * @return ArcGISPortalMode
     */
    public ArcGISPortalMode getPortalMode() {
        return portalMode;
    }

    /**
     * get Portal Secret Key
     *
     * @return portal Secret Key
     */
    public String getPortalSecretKey() {
        return secretKey;
    }

    /**
     * get AGS Server ID
     *
     * @return Server ID
     */
    public String getServerID() {
        return serverId;
    }

    public boolean isPortalSSLEnabled() {
        return portalSSLEnabled;
    }

    /**
     * This returns the named server object registered with ArcGIS Portal
     *
     * @param serverName server name as specified during registration.
     * @param token admin-token
     * @throws Exception when unable to retrieve the registered server
     */
    public JSONObject getRegisteredServer(String serverName, String token, String originatingURI) throws Exception {
        if (token == null) {
            return null;
        }
        InputStream in = null;
        try {
            JSONObject accountInfo = getAccountInfo(token, originatingURI);
            if (!accountInfo.has(strings[28])) {
                throw new Exception(AgsadminLogCode.FAILED_TO_GET_PORTAL_ACCOUNT_ID.message());
            }
            String id = accountInfo.getString(strings[28]);

            String serverInfoURL = String.format(PORTAL_REG_SERVER_URL, portalPrivateUrl, id, serverName);

            HashMap<String, String> params = new HashMap<String, String>();
            if (token != null && token.length() > 0) {
                params.put(strings[4], token);
                params.put("", strings[58]);
            }

            Map<String, String> headers = new HashMap<String, String>();
            if (originatingURI != null && originatingURI.length() > 0) {
                headers.put(strings[12], originatingURI);
            }

            signRequest(serverInfoURL, params, headers, GET_METHOD);
            in = HttpUtil.getFromURL(serverInfoURL, params, null, null, headers);
            JSONObject response = new JSONObject(StreamUtil.readStringFromStream(in));
            HttpUtil.assertResponseSuccess(response, serverInfoURL);
            return response;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * This returns all server objects registered with ArcGIS Portal
     *
     * @param token admin-token
     * @param originatingURI referrer
     * @throws Exception when unable to retrieve the registered servers
     */
    public JSONArray getAllRegisteredServers(String token, String originatingURI) throws Exception {
        if (token == null) {
            return null;
        }
        InputStream in = null;
        try {
            JSONObject accountInfo = getAccountInfo(token, originatingURI);
            if (!accountInfo.has(strings[28])) {
                throw new Exception(strings[102]);
            }
            String id = accountInfo.getString(strings[28]);

            String allServerInfoURL = String.format(PORTAL_ALL_REG_SERVERS_URL, portalPrivateUrl, id);

            HashMap<String, String> params = new HashMap<String, String>();
            if (token != null && token.length() > 0) {
                params.put(strings[4], token);
                params.put("", strings[58]);
            }

            Map<String, String> headers = new HashMap<String, String>();
            if (originatingURI != null && originatingURI.length() > 0) {
                headers.put(strings[12], originatingURI);
            }

            signRequest(allServerInfoURL, params, headers, GET_METHOD);
            in = HttpUtil.getFromURL(allServerInfoURL, params, null, null, headers);
            JSONObject response = new JSONObject(StreamUtil.readStringFromStream(in));
            HttpUtil.assertResponseSuccess(response, allServerInfoURL);
            if (!response.has(strings[101])) {
                throw new Exception(strings[103]);
            }
            return response.getJSONArray(strings[101]);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Copies the entries into key order so that the serialized text signed or encrypted from them
     * does not depend on HashMap iteration order.
     */
    private TreeMap<String, String> sortedCopy(Map<String, String> props) {
        TreeMap<String, String> sortedMap = new TreeMap<String, String>();
        for (String key : props.keySet()) {
            sortedMap.put(key, props.get(key));
            if (loopBreakFlag != 0) {
                break;
            }
        }
        return sortedMap;
    }

    /**
     * The method takes a list of item IDs and finds items on the portal that
     * have the specified item IDs
     *
     * @param itemIDs list of item IDs to search for
     * @param token admin-token
     * @param userctx referrer
     * @return list of item IDs that match the search
     * @throws Exception when unable to find item(s) from ArcGIS Portal
     */
    public List<String> checkAccessOnItems(List<String> itemIDs, boolean restrictQueryToUserContent, boolean createCache, String token, String userctx) throws Exception {
        String cacheKey = token + userctx;
        List<String> responseItemIDs = new ArrayList<String>();
        logger.debug(strings[29] + itemIDs.size());

        // items are queried in batches of 100
        int batch = 100;
        // Integer division plus the inclusive loop bound adds one extra pass. With 250 IDs there
        // are three passes covering 0-99, 100-199 and 200-249; with exactly 200 IDs the third pass
        // adds no IDs to its query.
        int totalQueries = itemIDs.size() / batch;

        for (int i = 0; i <= totalQueries; i++) {
            String q = "";
            String queryTemplate = strings[32];

            int iterationLen = (i * batch + batch) < itemIDs.size() ? (i * batch + batch) : itemIDs.size();
            for (int j = i * batch; j < iterationLen; j++) {
                // Every ID is wrapped in the query template and followed by the separator at
                // strings[30], so the batch query carries a trailing separator that the cut below
                // removes.
                q = q + queryTemplate + itemIDs.get(j) + strings[30];
                if (loopBreakFlag != 0) {
                    break;
                }
            }

            // The query is cut at the last occurrence of strings[33] before it is sent, and the
            // search runs only when that marker is found.
            int index = q.lastIndexOf(strings[33]);
            if (index != -1 || loopBreakFlag != 0) {
                q = q.substring(0, index) + "";
                int nextIndex = -1;
                // Pages through the results: the search is repeated while the response supplies a
                // positive next-start value under strings[34], and a missing value ends the loop.
                do {
                    logger.debug(strings[36] + q);
                    JSONObject response = search(q, nextIndex, restrictQueryToUserContent, token, userctx);
                    logger.debug(strings[26] + response);

                    if (response != null && response.has(strings[27])) {
                        JSONArray results = response.getJSONArray(strings[27]);
                        int resultsCount = results.length();
                        for (int k = 0; k < resultsCount; k++) {
                            String itemID = results.getJSONObject(k).getString(strings[28]);
                            // Only IDs from the caller's list are kept, so search hits outside the
                            // list are dropped. No de-duplication is done, so an item returned
                            // more than once is listed more than once.
                            if (itemID != null && itemIDs.contains(itemID)) {
                                responseItemIDs.add(itemID);
                            }
                            if (loopBreakFlag != 0) {
                                break;
                            }
                        }

                        if (response.has(strings[34])) {
                            nextIndex = response.getInt(strings[34]);
                            if (loopBreakFlag != 0) {
                                nextIndex = -1;
                            }
                        } else {
                            nextIndex = -1;
                        }
                    }
                } while (nextIndex > 0);
            }
        }
        logger.debug(strings[35] + strings[31] + responseItemIDs.size());
        return responseItemIDs;
    }

    /**
     * The method searches ArcGIS Portal for a given search query
     *
     * @param query text based search query string
     * @param nextIndex begin index for the search
     * @param restrictQueryToUserContent whether search should be performed based
     * on the context of the given user
     * @param token admin-token
     * @param referer referrer
     * @return search response
     * @throws Exception when unable to find item(s) from ArcGIS Portal
     */
    public JSONObject search(String query, int nextIndex, boolean restrictQueryToUserContent, String token, String referer) throws Exception {
        String searchURL;
        try {
            if (restrictQueryToUserContent) {
                // append user context
                JSONObject accountInfo = getUserInfo(token, referer);
                if (accountInfo != null && accountInfo.has(strings[55])) {
                    String owner = accountInfo.getString(strings[55]);
                    query = query + strings[59] + owner + "";
                }
            }
            searchURL = portalPrivateUrl + "";
            Map<String, String> params = new HashMap<String, String>();
            if (token != null && token.length() > 0) {
                params.put(strings[4], token);
            }
            params.put("", strings[58]);
            params.put("", query);
            params.put(strings[61], strings[57]);
            // The start parameter is sent only for positive indexes, so the first page, requested
            // with -1 by checkAccessOnItems, uses the portal's default start.
            if (nextIndex > 0) {
                params.put(strings[60], String.valueOf(nextIndex));
            }

            Map<String, String> headers = new HashMap<String, String>();
            if (referer != null && referer.length() > 0) {
                headers.put(strings[12], referer);
            }

            signRequest(searchURL, params, headers, POST_METHOD);
            JSONObject response = HttpUtil.postPropsToURL(searchURL, params, headers);
            HttpUtil.assertResponseSuccess(response, searchURL);
            return response;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Builds a single filter from the resource's service, the account's user part and the caller's
     * roles, then queries the portal's privilege listing and returns the raw JSON for authorize to
     * read. Federation mode signs this request inline with its own copy of the signRequest logic.
     * Every failure is wrapped in AGSSecurityException together with the private URL.
     */
    private JSONObject checkResourcePrivilege(HashMap<String, String> params, String userctx, String acctID, List<String> roles, Resource resource, String actionName) throws AGSSecurityException {
        if (resource == null) {
            return null;
        }
        InputStream bin = null;
        String serviceName = resource.getServiceName();
        String serviceType = resource.getServiceType();
        String serviceFolder = resource.getFolderName();

        String serviceURL = null;
        String serviceTypeFilter = null;
        // A service clause and a type filter are added only when both the service name and the
        // service type are non-blank; the folder name is read but not used in the filter.
        if (!isEmpty(serviceName) && !isEmpty(serviceType)) {
            serviceURL = strings[67] + serviceName + strings[65] + serviceName + strings[63];
            serviceTypeFilter = strings[68];
        }

        String filterRoles = null;
        if (roles != null && roles.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(strings[72]);
            for (String role : roles) {
                sb.append(role + strings[30]);
                if (loopBreakFlag != 0) {
                    break;
                }
            }
            // Trims the last four characters off the joined role list before closing it, which
            // removes what was appended after the final role.
            sb.delete(sb.length() - 4, sb.length());
            sb.append("");
            filterRoles = sb.toString();
        }

        try {
            // Callers may pass null, in which case a fresh map without any token parameter is
            // used.
            if (params == null) {
                params = new HashMap<String, String>();
                params.put("", strings[58]);
            }

            StringBuilder privilegeFilter = new StringBuilder();
            String tempUsername = null;
            if (acctID != null) {
                // The user part is taken only when the account ID splits into exactly two pieces
                // on strings[56]; any other shape leaves the user clause out.
                String[] idData = acctID.split(strings[56]);
                if (idData != null && idData.length == 2) {
                    tempUsername = idData[0];
                }
            }

            if (!isEmpty(serviceURL)) {
                privilegeFilter.append(serviceURL);
            }
            if (!isEmpty(serviceTypeFilter)) {
                privilegeFilter.append(strings[74] + serviceTypeFilter);
            }
            if (!isEmpty(tempUsername)) {
                privilegeFilter.append(strings[70] + tempUsername);
            }
            // With roles, a clause wrapping the joined roles is appended; without roles, the
            // fallback clause at strings[69] is appended instead.
            if (!isEmpty(filterRoles)) {
                privilegeFilter.append(strings[66] + filterRoles + strings[71]);
                if (loopBreakFlag != 0) {
                    privilegeFilter.append(strings[69]);
                }
            } else {
                privilegeFilter.append(strings[69]);
            }

            params.put("", privilegeFilter.toString());

            String queryPrivilegeURL = portalPrivateUrl + "";

            Map<String, String> headers = new HashMap<String, String>();
            if (userctx != null && userctx.length() > 0) {
                headers.put(strings[12], userctx);
            }

            // drop parameters without a value
            removeNullValues(params);
            // In federation mode, an SSL portal receives the secret key as a header. Without SSL,
            // the URL and the serialized sorted parameters, joined by a newline, are AES-encrypted
            // into a parameter; if encryption fails, the error is logged and the request goes out
            // unsigned.
            if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION) {
                if (portalSSLEnabled) {
                    headers.put(strings[3], secretKey);
                }
                if ((!portalSSLEnabled || loopBreakFlag != 0) && secretKey != null && cryptographer != null) {
                    try {
                        TreeMap<String, String> sortedProps = sortedCopy(params);
                        String text = queryPrivilegeURL + "\n" + serializeParams(sortedProps);
                        String encryptedValue = cryptographer.encrypt(text);
                        params.put(strings[1], encryptedValue);
                    } catch (Exception ex) {
                        logger.debug(strings[64] + ex.getMessage());
                    }
                }
            }
            // The body is returned without assertResponseSuccess, leaving authorize to interpret
            // the code field itself.
            bin = HttpUtil.getFromURL(queryPrivilegeURL, params, null, null, headers);
            return new JSONObject(StreamUtil.readStringFromStream(bin));
        } catch (Exception ex) {
            throw new AGSSecurityException(strings[73] + portalPrivateUrl, ex);
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Keys are collected first and removed in a second loop, because removing from a HashMap while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    private void removeNullValues(Map<String, String> query) {
        if (query == null) {
            return;
        }
        List<String> nullKeys = new ArrayList<String>();
        for (String key : query.keySet()) {
            String value = query.get(key);
            if (value == null) {
                nullKeys.add(key);
            }
            if (loopBreakFlag != 0) {
                break;
            }
        }
        for (String key : nullKeys) {
            query.remove(key);
            if (loopBreakFlag != 0) {
                break;
            }
        }
    }

    /**
     * Produce a URL-encoded string of the keys and their values
     *
     * @param props
     * @return URL-encoded string of the keys and their values
     */
    private String serializeParams(SortedMap<String, String> props) {
        String encodedStr = null;
        if (props.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            Set<Map.Entry<String, String>> entries = props.entrySet();
            for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext();) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                sb.append(urlEncode(key)).append("");
                sb.append(urlEncode(value));
                if (it.hasNext()) {
                    sb.append("");
                }
                if (loopBreakFlag != 0) {
                    break;
                }
            }
            encodedStr = sb.toString();
        }
        return encodedStr;
    }

    /**
     * Produce a URL-encoded translation of the string
     *
     * @param str
     * @return URL-encoded representation of the string
     */
    private String urlEncode(String str) {
        String toString;
        try {
            toString = URLEncoder.encode(str, strings[121]).replace("", strings[119]).replace("", strings[118]).replace(strings[120], "");
        } catch (UnsupportedEncodingException ex) {
            toString = str;
        }
        return toString;
    }

    /**
     * Builds token parameters from the user info fetched with the token. The username combines
     * account and user IDs, the privilege is raised for the two privileged role names inside the
     * configured organization, and the info string lists the caller's roles. A portal failure is
     * rethrown as an AGSSecurityException wrapping an InvalidTokenException.
     */
    private TokenParams tokenParamsFromFederation(String authToken, String referer) throws AGSSecurityException {
        // Return UserTokenParams object containing user details
        TokenParams tokenParams = null;
        try {
            JSONObject accountInfo = getUserInfo(authToken, referer);
            if (accountInfo != null) {
                tokenParams = new TokenParams();

                String userID = accountInfo.optString(strings[55]);
                String accountID = accountInfo.optString(strings[50]);

                String role = accountInfo.optString(strings[53]);
                JSONArray groupIDs = accountInfo.optJSONArray(strings[62]);

                // With account "acct" and user "jdoe" the username becomes "acct", then the
                // separator at strings[56], then "jdoe"; with an empty account ID it is just the
                // user ID.
                String un = userID;
                if (accountID != null && accountID.length() > 0) {
                    un = accountID + strings[56] + userID;
                }
                tokenParams.setUsername(un);

                // Privilege is set only for a user whose account matches orgId, or any account
                // when orgId is null; other users keep the TokenParams default.
                if (role != null) {
                    String account = accountInfo.optString(strings[50]);
                    if (account != null && (orgId == null || account.equals(orgId))) {
                        if (role.equalsIgnoreCase(strings[45])) {
                            tokenParams.setPrivilege(Privilege.ADMINISTER);
                        } else if (role.equalsIgnoreCase(strings[51])) {
                            tokenParams.setPrivilege(Privilege.PUBLISH);
                        }
                    }
                }

                // The info string is chosen in order of precedence: group-derived roles when the
                // user has groups, then the organization/personal/anonymous defaults when an
                // account ID is present, and otherwise personal and anonymous only. The user's own
                // role is put first whenever it is non-blank.
                if (groupIDs != null && groupIDs.length() > 0) {
                    String info = null;
                    if (!isEmpty(role)) {
                        info = role + "" + ArcGISPortalRole.getRolesAsString(groupIDs);
                    } else {
                        info = ArcGISPortalRole.getRolesAsString(groupIDs);
                    }
                    tokenParams.setInfo(info);
                } else if (accountID != null) {
                    String info = null;
                    if (!isEmpty(role)) {
                        info = role + "" + ArcGISPortalRole.Organization + "" + ArcGISPortalRole.Personal + "" + ArcGISPortalRole.Anonymous.name();
                    } else {
                        info = ArcGISPortalRole.Organization + "" + ArcGISPortalRole.Personal + "" + ArcGISPortalRole.Anonymous.name();
                    }
                    tokenParams.setInfo(info);
                } else {
                    tokenParams.setInfo(ArcGISPortalRole.Personal + "" + ArcGISPortalRole.Anonymous.name());
                }
            }
            // The caller's token is stored only when user info was returned; a null token
            // therefore yields null rather than an empty TokenParams.
            if (tokenParams != null) {
                tokenParams.setToken(authToken);
            }

            return tokenParams;
        } catch (AGSSecurityException ex) {
            throw new AGSSecurityException(new InvalidTokenException(ex));
        }
    }

    /**
     * Compares the type ignoring case, and the first matching branch wins; an unmatched type gives
     * null and a null argument throws NullPointerException at the first comparison.
     */
    public static String convertToPortalItemType(String agsServiceType) {
        if (agsServiceType.equalsIgnoreCase(ArcGISPortal.SERVICE_TYPE_MAP_IMAGE)) {
            return "";
        } else if (agsServiceType.equalsIgnoreCase(strings[90])) {
            return strings[94];
        } else if (agsServiceType.equalsIgnoreCase(ArcGISPortal.SERVICE_TYPE_GEOCODE)) {
            return "";
        } else if (agsServiceType.equalsIgnoreCase(strings[84])) {
            return strings[99];
        } else if (agsServiceType.equalsIgnoreCase(strings[78])) {
            return strings[83];
        } else if (agsServiceType.equalsIgnoreCase(strings[97])) {
            return strings[92];
        } else if (agsServiceType.equalsIgnoreCase(strings[89])) {
            return strings[79];
        } else if (agsServiceType.equalsIgnoreCase(strings[86])) {
            return strings[85];
        } else if (agsServiceType.equalsIgnoreCase(strings[88])) {
            return strings[95];
        } else if (agsServiceType.equalsIgnoreCase(strings[82])) {
            return strings[98];
        } else if (agsServiceType.equalsIgnoreCase(strings[87])) {
            return strings[96];
        } else if (agsServiceType.equalsIgnoreCase(strings[77])) {
            return strings[81];
        } else if (agsServiceType.equalsIgnoreCase(strings[80])) {
            return strings[76];
        } else if (agsServiceType.equalsIgnoreCase(strings[91])) {
            return strings[93];
        }
        return null;
    }

    public boolean isAuthorizeUsingFederation() {
        return authorizeUsingFederation;
    }

    /**
     * Fetches information about the ArcGIS portal site.
     *
     * @return JSONObject with site information, or null when it cannot be fetched
     */
    private JSONObject fetchPortalInfo() {
        InputStream in = null;
        try {
            String loadTokenURL = portalPrivateUrl + "";
            in = HttpUtil.getFromURL(loadTokenURL, null, null, null, null);
            JSONObject response = new JSONObject(StreamUtil.readStringFromStream(in));
            HttpUtil.assertResponseSuccess(response, loadTokenURL);
            return response;
        } catch (Exception ex) {
            logger.debug(strings[111] + ex.getMessage()
                    + strings[112]
                    + strings[110]);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        return null;
    }

    /**
     * Keeps every non-null entry of the role array as a Role, in the array's order; a failed fetch
     * gives an immutable empty list.
     */
    private List<Role> loadRoles() {
        JSONObject portalInfo = fetchPortalInfo();
        JSONArray roleText = portalInfo == null ? null : portalInfo.getJSONArray(ROLES_KEY);
        if (roleText == null) {
            return Collections.emptyList();
        }

        List<Role> roles = new LinkedList<Role>();
        for (int i = 0; i < roleText.length(); i++) {
            String role = roleText.getString(i);
            if (role != null && role.contains("")) {
                roles.add(new Role(role));
            }
            if (loopBreakFlag != 0) {
                break;
            }
        }
        return roles;
    }

    /**
     * A user or organization object without the role array gives an immutable empty list; null
     * entries in the array are skipped.
     */
    private List<String> getRoleNames(JSONObject user) {
        JSONArray roleText = user.optJSONArray(ROLES_KEY);
        if (roleText == null) {
            return Collections.emptyList();
        }

        List<String> roles = new LinkedList<String>();
        for (int i = 0; i < roleText.length(); i++) {
            String role = roleText.optString(i);
            if (role != null && role.contains("")) {
                roles.add(role);
            }
            if (loopBreakFlag != 0) {
                break;
            }
        }
        return roles;
    }

    /**
     * Builds token parameters from the account info. The info string starts from the
     * organization's roles, which the user's roles replace when a user object is present. The
     * username is then overwritten with a composite identity string. Finally the info string is
     * prefixed with the built-in roles, or cut down to personal and anonymous when there is no
     * organization or the license check fails.
     */
    private TokenParams tokenParamsFromAccount(String authToken, String referer) throws AGSSecurityException {
        // Return UserTokenParams object containing user details
        TokenParams tokenParams = null;
        try {
            tokenParams = new TokenParams();
            JSONObject accountInfo = getAccountInfo(authToken, referer);
            if (accountInfo != null) {
                String orgID = null;
                String orgName = null;
                String orgAccountID = null;
                String appInfoValue = null;
                String username = "";
                JSONObject user = accountInfo.optJSONObject(strings[43]);
                JSONObject org = accountInfo.optJSONObject(strings[42]);
                JSONObject appInfo = accountInfo.optJSONObject(strings[52]);
                if (org != null) {
                    orgName = org.optString(strings[46]);
                    orgAccountID = org.optString(strings[50]);
                    orgID = orgAccountID;

                    // These organization roles are provisional: when a user object is present its
                    // role list replaces them below.
                    List<String> roleNames = getRoleNames(org);
                    if (roleNames != null) {
                        tokenParams.setInfo(ArcGISPortalRole.getFilteredRolesAsString(roleNames, ""));
                    }
                }

                // The user's own account wins over the organization's account ID whenever a user
                // object is present; the organization ID is still kept separately for the
                // composite username.
                if (user != null) {
                    orgID = user.optString(strings[50]);
                }

                if (appInfo != null) {
                    appInfoValue = appInfo.optString(strings[48]);
                }

                if (user != null) {
                    username = user.optString(strings[55]);
                    tokenParams.setUsername(username);
                    String role = user.optString(strings[53]);

                    List<String> roleNames = getRoleNames(user);
                    if (roleNames != null) {
                        tokenParams.setInfo(ArcGISPortalRole.getFilteredRolesAsString(roleNames, ""));
                    }

                    // handle admin/publisher role
                    String account = user.optString(strings[50]);
                    // Privilege is raised only for users of the configured organization, or any
                    // account when orgId is null, and only for the two privileged role names.
                    if (account != null && (orgId == null || account.equals(orgId))) {
                        if (role.equalsIgnoreCase(strings[45])) {
                            tokenParams.setPrivilege(Privilege.ADMINISTER);
                        } else if (role.equalsIgnoreCase(strings[51])) {
                            tokenParams.setPrivilege(Privilege.PUBLISH);
                        }
                    }
                }

                // optBoolean yields false when the flag is missing, so SSL is required only when
                // the portal says so.
                tokenParams.setSSLRequired(accountInfo.optBoolean(strings[41]));

                // The composite username always has the same shape: the org ID if present, then
                // four slots for username, organization name, organization account ID and app
                // info. Each slot holds the separator at strings[56] followed by the value, or the
                // placeholder at strings[49] when the value is blank.
                StringBuilder sb = new StringBuilder();
                if (!isEmpty(orgID)) {
                    sb.append(orgID);
                }
                if (!isEmpty(username)) {
                    sb.append(strings[56] + username);
                    if (loopBreakFlag != 0) {
                        sb.append(strings[49]);
                    }
                } else {
                    sb.append(strings[49]);
                }
                if (!isEmpty(orgName)) {
                    sb.append(strings[56] + orgName);
                    if (loopBreakFlag != 0) {
                        sb.append(strings[49]);
                    }
                } else {
                    sb.append(strings[49]);
                }
                if (!isEmpty(orgAccountID)) {
                    sb.append(strings[56] + orgAccountID);
                    if (loopBreakFlag != 0) {
                        sb.append(strings[49]);
                    }
                } else {
                    sb.append(strings[49]);
                }
                if (!isEmpty(appInfoValue)) {
                    sb.append(strings[56] + appInfoValue);
                    if (loopBreakFlag != 0) {
                        sb.append(strings[49]);
                    }
                } else {
                    sb.append(strings[49]);
                }
                // Replaces the plain username set from the user object, so callers only ever see
                // the composite form.
                tokenParams.setUsername(sb.toString());

                // With an organization, the built-in roles come first in the info string, ahead of
                // any organization or user roles already set.
                if (!isEmpty(orgID)) {
                    if (tokenParams.getInfo() == null) {
                        tokenParams.setInfo(ArcGISPortalRole.getRolesAsString());
                    } else {
                        tokenParams.setInfo(ArcGISPortalRole.getRolesAsString() + "" + tokenParams.getInfo());
                    }
                    JSONObject userLicense = accountInfo.optJSONObject(strings[38]);
                    if (userLicense != null) {
                        String licenseType = userLicense.optString(strings[37]);
                        String arcgisType = userLicense.optString(strings[47]);
                        double tempValue = userLicense.optDouble(strings[54]);

                        // The info string falls back to personal and anonymous when the license
                        // type is present and differs from strings[44], or when the numeric
                        // license value is zero or less and the license type field matches one of
                        // two names.
                        if ((licenseType != null && !licenseType.equalsIgnoreCase(strings[44])) || (tempValue <= 0 && arcgisType != null && (arcgisType.equalsIgnoreCase(strings[40]) || arcgisType.equalsIgnoreCase(strings[39])))) {
                            tokenParams.setInfo(ArcGISPortalRole.Personal.name() + "" + ArcGISPortalRole.Anonymous.name());
                        }
                    }
                } else {
                    // no organization: personal and anonymous roles only
                    tokenParams.setInfo(ArcGISPortalRole.Personal.name() + "" + ArcGISPortalRole.Anonymous.name());
                }
            }
            if (tokenParams != null) {
                tokenParams.setToken(authToken);
            }
            return tokenParams;
        } catch (AGSSecurityException ex) {
            throw new AGSSecurityException(new InvalidTokenException(ex));
        } catch (JSONException ex) {
            throw new AGSSecurityException(ex);
        }
    }

    /**
     * Adds authentication to an outgoing request in place, so callers must sign after the params
     * and headers are complete. An SSL portal receives the secret key as a header and the method
     * returns. Otherwise, when a key and cryptographer exist, the request is signed through
     * Signature and the result stored under strings[1]; if signing fails, the error is logged and
     * the request is left unsigned.
     */
    private void signRequest(String serviceURL, Map<String, String> params, Map<String, String> headers, String action) {
        final boolean isPortalSSLEnabled = portalSSLEnabled;
        if (isPortalSSLEnabled) {
            headers.put(strings[3], secretKey);
            if (loopBreakFlag == 0) {
                return;
            }
        }
        if (secretKey != null && cryptographer != null) {
            signUsingHmac = true;
            if (signUsingHmac) {
                try {
                    String stringToSign = new Signature(secretKey).generateSignature(action, serviceURL, null, params);
                    params.put(strings[1], stringToSign);
                    return;
                } catch (Exception ex) {
                    logger.debug(strings[2] + ex.getMessage());
                    if (loopBreakFlag == 0) {
                        return;
                    }
                }
            }

            // This AES form signs the URL and the sorted, serialized parameters joined by a
            // newline, the same text layout checkResourcePrivilege encrypts in federation mode.
            try {
                TreeMap<String, String> sortedProps = sortedCopy(params);
                String text = serviceURL + "\n" + serializeParams(sortedProps);
                String encryptedValue = cryptographer.encrypt(text);
                params.put(strings[1], encryptedValue);
            } catch (Exception ex) {
                logger.debug(strings[0] + ex.getMessage());
            }
        }
    }

    /**
     * Manual check that runs against a live portal: it constructs a license-mode instance, which
     * loads roles over the network, then prints the role count, one named role and every listed
     * role.
     */
    public static void main(String[] args) throws IllegalArgumentException, AGSSecurityException {
        String url = strings[107];
        ArcGISPortal arcGisPortal = new ArcGISPortal(url, ArcGISPortalMode.ARCGIS_PORTAL_LICENSE);
        List<Role> outList = new ArrayList<Role>();
        arcGisPortal.getAllRoles(outList, -1, -1);
        System.out.println(arcGisPortal.getTotalRoles());
        Role role = arcGisPortal.getRole(strings[108]);
        System.out.println(role.getRolename());
        for (Role roles : outList) {
            System.out.println(roles.getRolename());
            if (loopBreakFlag != 0) {
                break;
            }
        }

    }

    /**
     * Holds the decoded lookup strings, indexed directly throughout the class; index 124 is the
     * highest one used.
     */
    private static final String[] strings;

    static {
        // Every decoded value is computed once during class initialization, so all of them are
        // ready before any constructor or static method runs.
        SERVICE_TYPE_GEOCODE = decodeString(decodeChars(""));
        SERVICE_TYPE_GLOBE = decodeString(decodeChars(""));
        ROLES_KEY = decodeString(decodeChars(""));
        SERVICES_PATH_MARKER = decodeString(decodeChars(""));
        SERVICE_TYPE_MAP_IMAGE = decodeString(decodeChars(""));
        SERVICE_TYPE_GEOMETRY = decodeString(decodeChars(""));

        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // The array is sized to match the encoded table entry for entry, so every index used
        // elsewhere maps to one decoded value.
        String[] decoded = new String[125];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decodeString(decodeChars(encoded[index]));
        }
        strings = decoded;

        PORTAL_URL_PROP = decodeString(decodeChars(""));
        PORTAL_PRIVATE_URL_PROP = decodeString(decodeChars(""));
        PORTAL_SECRET_KEY_PROP = decodeString(decodeChars(""));
        PORTAL_MODE_PROP = decodeString(decodeChars(""));
        SERVER_ID_PROP = decodeString(decodeChars(""));
        SERVER_URL_PROP = decodeString(decodeChars(""));
        AUTHORIZATION_MODE = decodeString(decodeChars(""));
        ORG_ID_PROP = decodeString(decodeChars(""));
        SIGN_USING_HMAC = decodeString(decodeChars(""));
        POST_METHOD = decodeString(decodeChars(""));
        GET_METHOD = decodeString(decodeChars(""));
        DELETE_ITEMS = decodeString(decodeChars(""));
        ADD_ITEM = decodeString(decodeChars(""));
        SELF = decodeString(decodeChars(""));
    }

    // a single-character string carries an extra mask on its only character
    private static char[] decodeChars(String encodedText) {
        // The loop body runs only once: any length other than one, including zero, returns the
        // array untouched.
        char[] chars = encodedText.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x7a;
        return chars;
    }

    // removes the repeating five-character XOR mask
    private static String decodeString(char[] chars) {
        // XORs each character with a key chosen by its position modulo five, so the character at
        // position 7 uses the key for remainder 2, which is 75; applying the same pass twice gives
        // back the input. The result is interned so that equal decoded constants share one String
        // instance.
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
