/*
 * Central point through which the admin layer reads and changes site-wide security: the security
 * configuration, user and role stores, role privileges, resource authorization, admin tokens and
 * the primary site administrator account. One lazily created instance is bound to a ConfigStore by
 * initialize, which must run first because the store and managers it captures are used throughout.
 * Site-wide changes follow one path: validate, persist to the store, then call every server
 * machine's admin endpoint in parallel so that machine applies the change locally; an unreachable
 * machine is flagged for synchronization rather than failing the change. Reads go through small
 * caches: the security config is reloaded only when the store's modification time advances, and
 * per-resource access answers are dropped whenever the permission etag changes. Portal federation,
 * unfederation and publishing service restarts run on background threads that the starting method
 * does not wait for.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.security.util.WebAppConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class acts as a facade for all site-wide security related operations.
 */
public class SiteSecurityManager implements ResourceManager 
{

    /**
     * Last SecurityConfig read from the store; getSecurityConfig replaces it only when the store
     * reports a modification time newer than securityConfigTimestamp, so between changes every
     * caller shares this object.
     */
    private SecurityConfig securityConfig = null;
    
    /*
     * This contains loaded identity store
     */
    private UserStore userStore = null;
    /**
     * Role store remembered from the last getRoleStore or refreshIdentityStores call; initialize
     * clears it so nothing from a previously bound store survives.
     */
    private RoleStore roleStore = null;
    /**
     * Store modification time at which securityConfig was loaded. Methods that write the security
     * config set it back to 0, which makes the next getSecurityConfig reload as long as the store
     * reports any positive time.
     */
    private long securityConfigTimestamp = 0;
    /**
     * Bound by initialize; almost every method reads from or writes to it, so calling them before
     * initialize fails.
     */
    private ConfigStore store = null;
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Used by the per-machine update tasks to mark a machine that could not be reached for later
     * synchronization.
     */
    private ServerMachineManager serverMachineManager = null;
    /**
     * Captured at initialize and replaced by the authorization paths when the site etag moves;
     * refreshPermissionLocal and the role-prefix migration also use it.
     */
    private PermissionManager permissionManager = null;
    
    /*
     * properties related to auth cache for fast check
     */
    private Map<String, Boolean> resourceAccessCache = new ConcurrentHashMap<String, Boolean>();
    /**
     * Permission etag that the entries in resourceAccessCache were computed against. Declared
     * volatile so request threads checking it see the value written by whichever thread last
     * refilled the cache.
     */
    private volatile long cacheEtag = 0;
    
    /**
     * A username equal to this key, ignoring case, gets ADMINISTER in computePrivilegeForUser;
     * re-read on initialize and on every refresh.
     */
    private String siteKey = null;
    /**
     * Site etag seen when permissionManager was last fetched; -1 until initialize runs. A mismatch
     * with SiteManager's current etag makes the authorization paths fetch the permission manager
     * again.
     */
    private long siteEtag = -1;
    
    /**
     * Read once when the singleton is built and used, in minutes, as the timeout for every fan-out
     * to the server machines. A non-numeric property value makes Long.parseLong throw while the
     * singleton is being created.
     */
    private long updateTimeout = Long.parseLong(AdminProperties.get(STRINGS[8]));
    
    /*
     * String table, stored XOR-encoded
     */
    private static final String[] STRINGS;
    
    /**
     * Runs during class initialization, which completes before SingletonHolder can construct the
     * instance, so STRINGS is filled by the time the updateTimeout initializer reads STRINGS[8].
     */
    static
    {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            // Each entry is decoded with the same five-key sequence; the nested thread classes
            // keep their own tables with different key sequences.
            STRINGS[index] = decodeString(encoded[index], 46, 20, 93, 28, 12);
        }
    }
    
    /**
     * Reverses the XOR encoding of a string table entry; the key repeats every five characters.
     */
    private static String decodeString(String encoded, int key0, int key1, int key2, int key3, int key4)
    {
        // toCharArray returns a fresh array, so the encoded input string is not modified.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // Chooses the key by position modulo five: index 7 gives 7 % 5 = 2, so key2 applies;
            // index 10 wraps back to key0.
            switch (index % 5)
            {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                default:
                    key = key4;
                    break;
            }
            // XOR with the same key at the same position undoes itself, so encoding and decoding
            // are the same operation.
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the pooled canonical instance, so equal entries share one String object.
        return new String(chars).intern();
    }
    
    /*singleton pattern*/
    private static class SingletonHolder 
    { 
            /**
             * Created when SingletonHolder is first touched, which only getInstance does; JVM
             * class initialization guarantees this runs once even with concurrent first callers.
             */
            private static final SiteSecurityManager INSTANCE = new SiteSecurityManager();
    }

    /**
     * Return Singleton instance for this class.
     * @return singleton instance of this class.
     */
    public static SiteSecurityManager getInstance() 
    {
            return SingletonHolder.INSTANCE;
    }

    /**
     * Default constructor.
     */
    private SiteSecurityManager() 
    {
		
    }
    
    /**
     * Takes the machine and permission managers from SiteManager's singleton rather than from the
     * siteManager argument. The site etag recorded here is what the authorization paths later
     * compare to notice that the site changed.
     */
    @Override
    public void initialize(ConfigStore store, SiteManager siteManager) throws AdminException
    {
	    	Args.checkForNull(store);
	    	this.store = store;
	    	//Clear old state
		userStore = null;
		// Both stores are rebuilt on demand from the newly bound store's security config the next
		// time they are requested.
		roleStore = null;
		
		serverMachineManager = SiteManager.getInstance().getServerMachineManager();
		permissionManager = SiteManager.getInstance().getPermissionManager();
		siteKey = store.getSiteKey();
		// Recorded after permissionManager so the pair describes the same site state.
		siteEtag = SiteManager.getInstance().getEtag();
    }
    
    /**
     * siteKey is re-read on every call, but handlers, identity stores and the token manager are
     * rebuilt only once the site reports ready, in that order; a failure in an earlier step skips
     * the later ones.
     */
    @Override
    public void refresh(ConfigStore store)
    throws AdminException
    {
	    	siteKey = store.getSiteKey();
	    	if(SiteManager.getInstance().isSiteReady())
	    	{
	    		updateSecurityConfigLocal();
	    		updateIdentityStoreLocal();
	    		updateTokenConfigLocal();
	    	}
    }

    /**
     * Nothing to release; state is dropped by the next initialize.
     */
    @Override
    public void cleanup()
    throws AdminException 
    {
		
    }

	@Override
	public ConfigStore getConfigStore() 
	{
		return store;
	} 
    
    /**
     * Retrieve the public key for this configuration store. 
     * @return String The public key.
     */
    public String getPublicKey() throws AdminException
    {
        // Any store failure is wrapped, so callers see only AdminException.
        try 
        {
            return store.getPublicKey();
        } 
        catch (Exception e) 
        {
             throw new AdminException(e);
        }
    }
    
    /**
     * Enable super user account to the configuration store. 
     * @throws AdminException will be thrown in case of any error.
     */
    public void enableSuperUserAccount() throws AdminException
    {
        // Read-modify-write of the stored superuser record: only the disabled flag changes, every
        // other field is written back as read.
        try 
        {
            User superuser = store.getSuperUser();
            superuser.setDisabled(false);
            store.putSuperUser(superuser);
            logger.log(Level.INFO, AgsadminLogCode.PSA_ENABLED_SUCCESSFULLY);
        } 
        catch (Exception e) 
        {
            throw new AdminException(e);
        } 
    }
    
    /**
     * Disable super user account to the configuration store. 
     * @throws AdminException will be thrown in case of any error.
     */
    public void disableSuperUserAccount() throws AdminException
    {
	    	// Refuses to disable the primary account unless some role holds ADMINISTER and at
	    	// least one such role has a member, so another administrator account remains.
	    	boolean hasAdmin = false;
        
        try 
        {
        		//Read roles
        		String[] roles = store.getAllRolesWithPrivilege(Privilege.ADMINISTER);
        		// No administrator roles at all: log and fail before the account is touched.
        		if(roles.length == 0)
        		{
        			logger.log(Level.SEVERE, AgsadminLogCode.PSA_DISABLE_FAILED_NO_ADMINS);
            		throw new AdminException(AgsadminLogCode.PSA_DISABLE_FAILED_NO_ADMINS.message());
        		}
        		
        		for(String role : roles)
        		{
        			List<String> usernames = new ArrayList<String>();
            		// One member in one admin role is enough; the loop stops at the first role
            		// that has any user.
            		getRoleStore().getUsersWithinRole(role, usernames, null, -1);
            		if(usernames.size() > 0)
            		{
            			hasAdmin = true;
            			break;
            		}
        		}
        		// Admin roles exist but all are empty: same failure as having none.
        		if(!hasAdmin)
        		{
        			logger.log(Level.SEVERE, AgsadminLogCode.PSA_DISABLE_FAILED_NO_ADMINS);
            		throw new AdminException(AgsadminLogCode.PSA_DISABLE_FAILED_NO_ADMINS.message());
        		}
        		
            User superuser = store.getSuperUser();
            superuser.setDisabled(true);
            store.putSuperUser(superuser);
            logger.log(Level.INFO, AgsadminLogCode.PSA_DISABLED_SUCCESSFULLY);
        } 
        catch (AdminException e) 
        {
        		// Rethrown unchanged so the specific no-admins message is not buried inside a
        		// generic wrapper by the catch below.
        		throw e;
        }
        catch (Exception e) 
        {
            throw new AdminException(e);
        } 
    }
    
    /**
     * Compute privilege for a set of roles.
     * <p/>
     * Useful for deciding privilege for a user who is member of many roles.
     * @param roles List of roles whose privilege has to be found.
     * @return Privilege Privilege for a set of roles.
     */
    public Privilege getPrivilegeForRoles(List<String> roles) throws AdminException
    {   	
        // Null lists are rejected; an empty list yields ACCESS in both branches because the loops
        // never run.
        Args.checkForNull(roles);
        try 
        {
            Privilege privilege = Privilege.ACCESS;
            // With portal token authentication the privilege comes from the role names themselves,
            // not from the store's role-to-privilege map.
            if(getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)
            {
            	    for(String rolename : roles )
            	    {
	            	    // A name matching STRINGS[2], ignoring case, wins outright and ends the
	            	    // loop; a STRINGS[3] match only raises the result to PUBLISH and scanning
	            	    // continues, so [STRINGS[3] match, STRINGS[2] match] ends as ADMINISTER.
	            	    if(rolename.equalsIgnoreCase(STRINGS[2]))
	            	    {
	            	    	 privilege = Privilege.ADMINISTER;
	            	    	 break;
	            	    }
	            	    if(rolename.equalsIgnoreCase(STRINGS[3]))
	            	    {
	            	    	 privilege = Privilege.PUBLISH;
	            	    }
            	    }
            	    return privilege;
            }
            else
            {
	            for (String rolename : roles) 
	            {
	                // Roles with no stored privilege are ignored. ADMINISTER returns at once;
	                // otherwise the privilege with the highest value() seen is kept, starting from
	                // ACCESS, so the result never drops below ACCESS.
	                Privilege p = store.getRolePrivilege(rolename);
	                if (p != null) 
	                {
	                    if (p == Privilege.ADMINISTER) 
	                    {
	                        return p;
	                    }
	                    else if (p.value() > privilege.value() ) 
	                    {
	                        privilege = p;
	                    }
	                }
	            }
            }
            return privilege;
        } 
        catch (Exception e) 
        {
        		// The failure message includes the whole role list, not just the role that failed.
        		LogCode code = AgsadminLogCode.FAILED_TO_GET_PRIVILEGE_FOR_ROLE.params(roles.toString());
        		logger.log(Level.SEVERE, code, e);
            throw new AdminException(code, e);
        }
    }

    /**
     * Get privilege for a given role.
     * @param rolename A role name.
     * @return Privilege assigned to the given role.  
     */
    public Privilege getPrivilegeForRole(String rolename) throws AdminException
    {
        // Wraps the single role so the same branch logic as for several roles applies.
        ArrayList<String> roles = new ArrayList<String>();
        roles.add(rolename);
        return getPrivilegeForRoles(roles);
    }

    /**
     * Appends to the caller's list rather than replacing its contents. Only ADMINISTER and PUBLISH
     * are looked up; any other privilege returns with the list unchanged.
     */
    public void getRolesByPrivilege(List<String> outRoleNames, Privilege privilege) throws AdminException
    {
        Args.checkForNull(privilege);
        Args.checkForNull(STRINGS[0], outRoleNames);

        try
        {
            if(privilege == Privilege.ADMINISTER || privilege == Privilege.PUBLISH)
            {
                String[] roleNames = store.getAllRolesWithPrivilege(privilege);
                if(roleNames != null)
                {
                    for(String roleName : roleNames)
                    {
                        // Null and empty names from the store are dropped.
                        if(roleName == null || roleName.equals(""))
                        {
                            continue;
                        }
                        outRoleNames.add(roleName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogCode code = AgsadminLogCode.FAILED_TO_GET_ROLES_BY_PRIVILEGE.params(privilege.toString());
            logger.log(Level.SEVERE, code, e);
            throw new AdminException(code, e);
        }
    }

    /**
     * Compute privilege for a user.
     * @param username User name for which privilege has to be computed.
     * @return Privilege of the user.
     */
    public Privilege computePrivilegeForUser(String username) throws AdminException
    {
        // Passing null makes the two-argument overload look the roles up in the role store.
        return computePrivilegeForUser(username, null);
    }

    /**
     * Identities are checked in a fixed order, and the first match decides: enabled superuser by
     * exact name, site key ignoring case, web adaptor shared key, then an ordinary user whose
     * roles decide through getPrivilegeForRoles.
     */
    public Privilege computePrivilegeForUser(String username, List<String> rolenames) throws AdminException
    {
        Args.checkForNull(username);

        try
        {
            //Check if super user
            User superuser = store.getSuperUser();
            // Exact, case-sensitive name match; a disabled superuser falls through to the later
            // checks like any other name.
            if(superuser != null && !superuser.isDisabled() && superuser.getUsername().equals(username))
            {
                return Privilege.ADMINISTER;
            }
            //The site key is always treated as administrator
            if(username.equalsIgnoreCase(siteKey))
	        {
	        	// Returned before the user store is consulted, so the site key needs no account in
	        	// it.
	        	return Privilege.ADMINISTER;
	        }
            //Check if WebAdaptor user
            if(store.getWebAdaptorConfig() != null && username.equalsIgnoreCase(store.getWebAdaptorConfig().getSharedKey()))
            {
                // The web adaptor is identified by its shared key used as a username and gets its
                // own WEBADAPTOR privilege rather than an administrative one.
                return Privilege.WEBADAPTOR;
            }

            //Check if other user
            UserStore userStore = getUserStore();
            RoleStore roleStore = getRoleStore();

            //For other users check if user exists in the store.
            User user = userStore.getUser(username);
            // Unknown users fail here; the catch below rewraps this as
            // FAILED_TO_COMPUTE_PRIVILEGE_FOR_USER, so callers never see
            // USER_ACCT_MISSING_IN_STORE directly.
            if(user == null)
            {
                LogCode code = AgsadminLogCode.USER_ACCT_MISSING_IN_STORE;
                throw new AdminException(code.message());
            }

            //Get role memberships for given user
            List<String> roles = null;
            // The supplied list is copied, so the role store lookup below never appends to the
            // caller's list.
            if (rolenames == null)
                roles = new ArrayList<String>();
            else
                roles = new ArrayList<String>(rolenames);
            
            // An empty supplied list is treated like null: memberships come from the role store.
            if(roles.isEmpty())
            {
                roleStore.getRolesForUser(username, roles, null,-1);
            }
            return getPrivilegeForRoles(roles);
        }
        catch (Exception e)
        {	
           	LogCode code = AgsadminLogCode.FAILED_TO_COMPUTE_PRIVILEGE_FOR_USER.params(username);
        	logger.log(Level.SEVERE, code, e);
            throw new AdminException(code, e);
        }
    }
    
    /**
    	* Validate a user name and password.
	 *
      * @param username User name that needs to be validated.
      * @param password Password of the user.
      * @return boolean True if user is valid.
      * @throws AdminException Throws this exception in case of any error.
      */
 	public boolean validateUser(String username, String password) throws AdminException
 	{
         // Site credentials are tried first; after that exactly one of the superuser check or the
         // user store decides, never both.
         Args.checkForNull(username, password);
         try 
         {
           //check the site credentials
        	if(store.validateSiteCredentials(username, password))
        	{
        		return true;
        	}
        	 
           User superuser = store.getSuperUser();
           // The user store handles the name when the superuser is disabled or the name differs
           // ignoring case; otherwise only store.validateSuperUser decides, so while the superuser
           // is enabled a user-store account with the same name cannot log in.
           if(superuser.isDisabled() || ! username.equalsIgnoreCase(superuser.getUsername()))
           {
        	   if(getUserStore().validateUser(username, password))
        	   {
        		   return true;
        	   }
        	   else
        	   {
        		   return false;
        	   }
           }
           else 
           {
        	   if(store.validateSuperUser(username, password))
        	   {
        		   return true;
        	   }
        	   else
        	   {
        		   return false;
        	   }
           }
       } 
       catch (Exception e) 
       {
           // Any failure, including a lookup error, becomes an AdminException carrying HTTP 401
           // instead of a false return.
           AgsadminLogCode code = AgsadminLogCode.AUTHENTICATION_FAILED;
           logger.log(Level.SEVERE, code, e);
           AdminException ae = new AdminException(code, e);
           ae.setHttpErrorCode(401);
           throw ae;
       }
     }
    
    /**
     * Checks if children of the given resource have opposing permissions compared to the parent resource.
     * @param username if null, anonymous is requesting the permission
     * @param rolenames Roles of the user.
     * @param resource Resource whose children has to be checked.
     * @param permString Operation to check.
     * @return True if children and parent resource has opposing permissions.
     * @throws AdminException Thrown in case of any error.
     */
    public boolean hasChildrenWithOpposingPermissions(String username, List<String> rolenames, Resource resource, String permString) throws AdminException 
    {
    	// A null role list is treated as empty; the copy made below means the caller's list is
    	// never modified.
    	if(rolenames == null)
    		rolenames = new ArrayList<String>();
    	    	
    	ArrayList<String> roles = new ArrayList<String>(rolenames);
    	// esriEveryone always joins the check; anonymous callers (null username) also get
    	// esriAnonymous and signed-in callers esriAuthenticated.
    	roles.add(SpecialRoles.esriEveryone.toString());
    	//check authenicated
        if(username == null)
        {
        	roles.add(SpecialRoles.esriAnonymous.toString());
        	if(SecurityConfig.flag)
	        {
	        		roles.add(SpecialRoles.esriAuthenticated.toString());
	        }
        }
        else
        	roles.add(SpecialRoles.esriAuthenticated.toString());
        
        try 
        {
            // Uses SiteManager's current permission manager rather than the cached field, and
            // converts security errors to AdminException.
            return SiteManager.getInstance().getPermissionManager().hasChildrenWithOpposingPermissions(roles, resource, permString);
        } 
        catch (AGSSecurityException e) 
        {
            throw new AdminException(e);
        }
    }
    
    /**
     * Checks if this is a federated server by ArcGIS portal.
     * @return True if the server is federated.
     * @throws AdminException Thrown in case of any error.
     */
    public boolean isFederatedServer() throws AdminException 
    {
    	//Only portal token authentication can be federated
    	if(getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)
    	{
    		// Federation is read from the portal property named by STRINGS[13], which must equal
    		// STRINGS[12] ignoring case; any other value, or a null, means not federated.
    		String status = getSecurityConfig().getPortalProperties().optString(STRINGS[13]);
    		if(status != null && status.equalsIgnoreCase(STRINGS[12]))
    			return true; 
    	}
    	// Every authentication mode other than portal token ends here.
    	return false;
    }
    
    /**
	 * Get all resources that a user is authorized to access.
	 * Used as a bulk to improve performance.
	 * @param username login user name, or null
	 * @param roles Roles of the user.
	 * @param res    Input array of Resources. This array is going to be filtered out for authorized Resources.
	 * @return Resource[] Array of Resources for which the user is authorized to has access to.
	 */
	public Resource[] getAuthorizedResources(String username, List<String> roles, Resource[] res) throws AdminException
	{
		// Filters the input array, keeping order, to the resources checkAuthorization allows for
		// an unspecified operation.
		List<Resource> auth = new ArrayList<Resource>();
		
		// get resource etag just once
		long currentEtag = 0;
		// The permission etag is read once for the whole batch; if that read fails it stays 0 and
		// checkAuthorization reads it again for each resource.
		try 
		{
			currentEtag = permissionManager.getETag();
		} 
		catch (AGSSecurityException e1) 
		{
		}
		
		for(Resource r : res)
        {
            if(checkAuthorization(username, roles, r, null, currentEtag))
                auth.add(r);
        }
		
		// Returns a new array; the input array is left unchanged.
		return auth.toArray(new Resource[0]);
	}
	
	
	/**
	 * Checks if a service is an anonymous service <br>
	 * Uses resourceAccessCache
	 * @param rsrc Resource to check.
	 * @throws AdminException
	 */
    public boolean isAnonymousService(Resource rsrc) throws AdminException
    {
    		// The site has changed since siteEtag was recorded, so the permission manager is
    		// fetched again before any etag is read.
    		if(siteEtag != SiteManager.getInstance().getEtag())
    		{
    			this.permissionManager = SiteManager.getInstance().getPermissionManager(siteEtag);
    			this.siteEtag = SiteManager.getInstance().getEtag();
    		}
		try 
		{
			// get resource etag just once
			long currentEtag = permissionManager.getETag();
			// Cached answers count only while the permission etag still matches. Entries under the
			// plain resource key are written by checkAuthorization's esriEveryone-only check, so a
			// cached true or false here answers whether everyone may access the resource.
			if(currentEtag == cacheEtag)
			{
				if(Boolean.TRUE.equals(resourceAccessCache.get(rsrc.toString())))
				{
					return true;
				}
				if(Boolean.FALSE.equals(resourceAccessCache.get(rsrc.toString())))
				{
					return false;
				}
			}
		} 
		catch (AGSSecurityException e) 
		{
		}
		
    		// No usable cached answer, or the etag read failed: run the full check as an anonymous
    		// caller with no roles and no specific operation.
    		return this.authorize(null, null, rsrc, null);
    }
	
    /**
	 * Checks if a roles can access a resource.
	 * @param username login user name, or null
	 * @param rolenames Roles of the user.
	 * @param resource Resource to check.
	 * @param permString Operation to check.
	 * @return True if access is allowed.
	 * @throws AdminException
	 */
	public boolean authorize(String username, List<String> rolenames, Resource resource, String permString) throws AdminException
	{
		// Passing 0 makes checkAuthorization read the current permission etag itself.
		return checkAuthorization(username, rolenames, resource, permString, 0);
	}

	/**
	 * Checks if a roles can access a resource. <br>
	 * Uses resourceAccessCache
	 * @param username login user name, or null
	 * @param rolenames Roles of the user.
	 * @param resource Resource to check.
	 * @param permString Operation to check.
	 * @param currentEtag Permission etag, or 0 to read it.
	 * @return True if access is allowed.
	 * @throws AdminException
	 */
	private boolean checkAuthorization(String username, List<String> rolenames, Resource resource, String permString, long currentEtag) throws AdminException
	{
		// A null role list is treated as empty.
		if(rolenames == null)
    		rolenames = new ArrayList<String>();
		// the cache holds one answer for each resource and operation
		String cacheKey = permString == null ? resource.toString() : resource.toString() + "#" + permString;
    	
		// The site has changed since siteEtag was recorded, so fetch the permission manager again
		// before using its etag.
		if(siteEtag != SiteManager.getInstance().getEtag())
		{
			this.permissionManager = SiteManager.getInstance().getPermissionManager(siteEtag);
			this.siteEtag = SiteManager.getInstance().getEtag();
		}
		
        try 
        {
        	// get resource etag just once
        	if(currentEtag == 0)
        		currentEtag = permissionManager.getETag();
			// A cached true is the only early exit; a cached false does not end the check, because
			// roles added below may still grant access.
			if(currentEtag != cacheEtag)
			{
				//permissions changed, clear the whole cache
				resourceAccessCache.clear();
			}
			else if(Boolean.TRUE.equals(resourceAccessCache.get(cacheKey)))
			{
				// Resource and operation already known to be open to esriEveryone under the
				// current etag.
				return true;
			}
		} 
        catch (AGSSecurityException e2) 
        {
		}
		
        // The first check uses esriEveryone alone, so its result depends only on resource and
        // operation and one cache entry can serve every caller. It runs only when the key has no
        // entry yet; e.g. resource "a" with operation "query" is cached under "a#query".
        ArrayList<String> checklist = new ArrayList<String>();
        if(!resourceAccessCache.containsKey(cacheKey))
        {
        	checklist.add(SpecialRoles.esriEveryone.toString());
        	try 
        	{
				// cacheEtag moves to the etag this answer belongs to before the answer is stored.
				this.cacheEtag = currentEtag;
        		if(permissionManager.checkPermission(checklist, resource, permString))
        		{
        			resourceAccessCache.put(cacheKey, true);
        			return true;
        		}
        		else
        		{
        			resourceAccessCache.put(cacheKey, false);
					// Still want to check authenticate, anonymous and user role         						        			
        		}
        			
			} 
        	catch (AGSSecurityException e1) 
        	{
			}
        }
        
        // From here the caller's roles are checked together; when the key was already cached as
        // false, esriEveryone is not in this list because it is known not to grant access.
        checklist.addAll(rolenames);
        
        //esriAuthenticated and esriAnonymous 
        ArrayList<String> checkauth = new ArrayList<String>(checklist);
        // Anonymous callers get esriAnonymous and signed-in callers esriAuthenticated.
        if(username == null)
        {
        	checkauth.add(SpecialRoles.esriAnonymous.toString());
        	if(SecurityConfig.flag)
	        {
	        	checkauth.add(SpecialRoles.esriAuthenticated.toString());
	        }
        }
        else
        {
        	checkauth.add(SpecialRoles.esriAuthenticated.toString());
        }
        
        try 
        {
            // A security error here is treated as no grant and evaluation continues with the
            // privilege checks.
            if(permissionManager.checkPermission(checkauth, resource, permString))
            	return true;
        } 
	    catch (AGSSecurityException e1) 
	    {
		}
         
        //no user security at all 
        if(!getSecurityConfig().isSecurityEnabled()) 
        {
        	// With security disabled, a resource not granted by permissions is still allowed.
        	return true;
        }
        
		// Roles carrying ADMINISTER or PUBLISH pass regardless of resource permissions; e.g. roles
		// [editors] mapped to PUBLISH return true here.
		Privilege rolePrivilege = getPrivilegeForRoles(rolenames);
		if(rolePrivilege ==  Privilege.ADMINISTER || rolePrivilege == Privilege.PUBLISH)
		{
			return true;
		}
		
		//user privilege check
		if(username != null)
		{
			// A named user is checked as well, which also covers the superuser, the site key and
			// role memberships fetched from the role store when none were supplied. A WEBADAPTOR
			// result does not pass, and an unknown user makes this throw instead of returning
			// false.
			Privilege userPrivilege = computePrivilegeForUser(username, rolenames);
			if(userPrivilege ==  Privilege.ADMINISTER || userPrivilege ==  Privilege.PUBLISH)
			{
				return true;
			}
		}									
		// Reached only when no permission, security setting or privilege allowed access.
		return false;
	
	}

    /**
     * Generate Admin token for a username.
     * @param username User name for which a token has to be generated.
     * @param password Password of the user.
     * @param client Client key passed to generateToken request.
     * @param id Id that needs to be used to generate token.
     * @param expirationDate Token expiration date.
     * @return Token A new token.
     * @throws AdminException Will throw exception in case of error.
     */
    public Token generateToken(String username, String password, String client, String id, String expirationDate) throws AdminException
    {
        //Check if password is valid
        if(!validateUser(username, password))
        {
            // Wrong credentials are rejected outside the try, so they surface as INV_LOGIN with
            // HTTP 401 rather than as TOKEN_GEN_FAILED.
            logger.log(Level.WARNING, AgsadminLogCode.INV_LOGIN);
            AdminException ae = new AdminException(AgsadminLogCode.INV_LOGIN);
            ae.setHttpErrorCode(401);
            throw ae;
        }

        try 
        {
            // The token is built from the validated username plus the caller's client, id and
            // expiration strings; the password is not passed on.
            TokenParams params = new TokenParams();
            params.setClient(client);
            params.setId(id);
            params.setUsername(username);
            params.setExpires(expirationDate);
            // The admin token manager produces the token; any failure it raises is logged with the
            // username and wrapped.
            return SiteManager.getInstance().getAdminTokenManager().generateToken(params);
        } 
        catch (Exception e) 
        {
        		LogCode code = AgsadminLogCode.TOKEN_GEN_FAILED.params(username);
        		logger.log(Level.SEVERE, code, e);
            throw new AdminException(code, e);
        }
    }

     /**
      * Rebuilds both remembered stores from the current config through the factory's create
      * methods, whereas getUserStore and getRoleStore use the factory's get methods.
      */
     public void refreshIdentityStores() throws AdminException
    {
	 try 
        {
            //Initialize identity stores
        	IdentityStoreConfig userStoreConfig = this.getSecurityConfig().getUserStoreConfig();
     		IdentityStoreConfig roleStoreConfig = this.getSecurityConfig().getRoleStoreConfig();
     		
     		// The user store is replaced first; if creating the role store then fails, the new
     		// user store is already in place.
     		userStore = IdentityStoreFactory.createUserStore(userStoreConfig, true);
     		roleStore = IdentityStoreFactory.createRoleStore(roleStoreConfig, true);
            
            logger.log(Level.INFO, AgsadminLogCode.IDENTITY_STORE_REFRESH_SUCCEEDED);
		} 
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, AgsadminLogCode.IDENTITY_STORE_REFRESH_FAILED, e);
        	throw new AdminException(AgsadminLogCode.IDENTITY_STORE_REFRESH_FAILED, e);
		}
    }


   /**
     * Assign privilege to a role.
     * @param rolename Name of the role.
     * @param capability Privilege that needs to be assigned to the role.
     * @throws AdminException Throws this exception in case of any error.
     */
    public void assignPrivilege(String rolename, Privilege capability) throws AdminException
    {
        // Both the role name and the privilege are required.
        Args.checkForNull(rolename, capability);
        try {
                store.putRolePrivilege(rolename, capability);
        } 
        catch (Exception e) 
        {
                // Failures are logged only at debug level before being wrapped.
                logger.debug(e.getLocalizedMessage());
                throw new AdminException(e);
        }
    }

    /**
     * Remove privilege from a role.
     *
     * @param rolename Name of the role.
     * @throws AdminException Throws this exception in case of any error.
     */
    public void removePrivilege(String rolename) throws AdminException
    {
        // Removes whatever privilege the role has; a role without one is passed to the store as
        // is.
        Args.checkForNull(rolename);
        try 
        {
            store.removeRolePrivilege(rolename);
        } 
        catch (Exception e) 
        {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Update token manager configuration for a Site.
     * It updates the configuration on all machine in the site.
     * @param newTokenConfig New token manager configuration.
     * @throws AdminException Throw this exception in case of any error.
     */
    public void updateTokenConfig(TokenManagerConfig newTokenConfig) throws AdminException
    {
    	try 
        {  
        	// Inside the try, so every failure in this method ends as
        	// FAILED_TO_UPDATE_TOKEN_CONFIG.
        	Args.checkForNull(newTokenConfig);
        	
            //Store the token config
        	store.putTokenManagerConfig(newTokenConfig);
        	
        	//Update the token config on all machines
        	ServerMachine[] machineEntries = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
            // The new config is stored before any machine is contacted, so a failure on a machine
            // still leaves the new config persisted. One admin token is generated and shared by
            // all machine tasks.
            String adminToken = AdminTokenUtil.generateAdminToken(store);
            List<Callable<String>> tasks = new ArrayList<Callable<String>>();
            for (ServerMachine machineEntry : machineEntries) 
            {
                // One task per machine; each asks that machine to reload the token configuration.
                TokenConfigUpdateTask task = new TokenConfigUpdateTask(machineEntry,adminToken);
                tasks.add(task);
            }
            
            // With no machines there is nothing to run and success is still logged.
            if(tasks.size()>0)  
            {	
            	//run the updates on all machines
	            List<Future<String>> futures = CallableUtil.execute(tasks, updateTimeout, TimeUnit.MINUTES);
	            for(Future<String> future : futures) 
	            {
	                try 
	                {
	                    // get rethrows a task's failure. Failures whose cause chain contains an
	                    // IOException are skipped because the task already flagged that machine
	                    // for synchronization; any other failure stops the loop with
	                    // TOKEN_MGR_UPDATE_FAIL, which the outer catch rewraps.
	                    future.get();
	                } 
	                catch (Exception e) 
	                {
	                    if(!ExceptionUtil.contains(e, IOException.class)) 
	                    {
	                        throw new AdminException(AgsadminLogCode.TOKEN_MGR_UPDATE_FAIL.message(), e);
	                    }
	                }
	            }
            }
            logger.log(Level.INFO, AgsadminLogCode.TOKEN_CONFIG_UPDATE_SUCCEEDED);
        } 
        catch (Exception e) 
        {
        		logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG, e);
        }
    }

    /**
     * Applies the stored token configuration on this machine: the admin token manager is
     * reinitialized from the config's properties, then web app handlers are updated and
     * redeployed. refresh calls this last.
     */
    public void updateTokenConfigLocal() throws AdminException
    {
    	 try 
     	 {
	         //get the new tokenconfig
	     	Map<String, String> config = store.getTokenManagerConfig().getAllProperties();
	     	//initialize the tokenmgr
	     	SiteManager.getInstance().getAdminTokenManager().initialize(config,null,null);
	     	//update webapps
	     	WebAppConfig webAppConfig = new WebAppConfig();
	  		// Handlers are redeployed after the token manager is reinitialized, so they are
	  		// rebuilt once the new token settings are in place.
	  		webAppConfig.updateAndRedeployHandlers();
     	} 
     	catch (Exception e) 
     	{
     		logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG, e);
         	throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_TOKEN_CONFIG, e);
     	}
    }

    /**
     * Same fan-out as updateTokenConfig, but nothing is persisted first: each machine is only
     * asked to refresh its permissions.
     */
    public void refreshPermission() throws AdminException
    {
    	try 
        {
        	//Refresh the permissions on all machines
        	ServerMachine[] machineEntries = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
            // One admin token shared by all machine tasks.
            String adminToken = AdminTokenUtil.generateAdminToken(store);
            List<Callable<String>> tasks = new ArrayList<Callable<String>>();
            for (ServerMachine machineEntry : machineEntries) 
            {
                PermissionRefreshTask task = new PermissionRefreshTask(machineEntry,adminToken);
                tasks.add(task);
            }
            
            if(tasks.size()>0)  
            {	
            	//update server permissions
	            List<Future<String>> futures = CallableUtil.execute(tasks, updateTimeout, TimeUnit.MINUTES);
	            for(Future<String> future : futures) 
	            {
	                try 
	                {
	                    future.get();
	                } 
	                catch (Exception e) 
	                {
	                    // IOException failures are tolerated because the task flagged the machine;
	                    // any other failure aborts with PERMISSION_REFRESH_FAIL.
	                    if(!ExceptionUtil.contains(e, IOException.class)) 
	                    {
	                        throw new AdminException(AgsadminLogCode.PERMISSION_REFRESH_FAIL.message(), e);
	                    }
	                }
	            }
            }
            logger.log(Level.INFO, AgsadminLogCode.PERMISSION_REFRESH_SUCCEEDED);
        } 
        catch (Exception e) 
        {
        		logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REFRESH_PERMISSION, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_REFRESH_PERMISSION, e);
        }
    }
    
    /**
     * Refreshes the permission manager captured at initialize or later swapped in by the
     * authorization paths; before initialize there is none.
     */
    public void refreshPermissionLocal() throws AdminException
    {
    	 try 
     	 {
	     	//re initialize permission manager
	     	permissionManager.refresh();
     	} 
     	catch (Exception e) 
     	{
     		logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REFRESH_PERMISSION, e);
         	throw new AdminException(AgsadminLogCode.FAILED_TO_REFRESH_PERMISSION, e);
     	}
    }
    
    /**
     * Configure Site security related configuration.
     * @param newSC Instance of SecurityConfig.
     * @throws AdminException Throw this exception in case of any error.
     */
   public void updateSecurityConfig(SecurityConfig newSC) throws AdminException
    {
       	// Order: validate, choose identity store configs, persist, push to machines, then portal
       	// follow-up threads and any SSL change. A failure ends as SECURITY_CONFIG_UPDATE_FAILED,
       	// but steps already completed, such as the save or a started thread, stay done.
       	try
       	{
       		Args.checkForNull(newSC);
       		
       		// Set only while validating federation with a server not seen before; their presence
       		// later decides whether federation starts.
       		String serverToken = null;
       		String serverRefer = null;
       		
       		// Previous config, used to detect a changed portal server, to choose identity stores
       		// on tier transitions, and to detect SSL changes.
       		SecurityConfig origSC = getSecurityConfig();
	        //Validate the settings
	        if(newSC.isSecurityEnabled())
	        {
		        // Validation runs only with security enabled; with it disabled the tier checks
		        // after this block still decide the identity stores.
		        AuthenticationTier authTier = newSC.getAuthTier();
		        if(authTier == null)
		        {
		            LogCode code = AgsadminLogCode.SEC_CONF_MISSING_AUTH_TIER;
		            throw new AdminException(code.message());
		        }
		
		        if(authTier == AuthenticationTier.WEB_ADAPTOR)
		        {
		            WebAdaptorConfig webAdaptorConfig = store.getWebAdaptorConfig();
		            // The web adaptor tier needs a stored web adaptor config with a non-empty
		            // shared key.
		            if(webAdaptorConfig == null || webAdaptorConfig.getSharedKey() == null 
		            		|| webAdaptorConfig.getSharedKey().length() == 0)
		            {
		                LogCode code = AgsadminLogCode.SEC_CONF_MISSING_WA_KEY;
		                throw new AdminException(code.message());
		            }
		        }
		
		        if(authTier == AuthenticationTier.ARCGIS_PORTAL)
		        {
		            JSONObject portalProps =  newSC.getPortalProperties();
		            // The portal tier needs portal URL, secret key and mode properties all
		            // present.
		            if(!(portalProps.has(ArcGISPortal.PORTAL_URL_PROP)
		                 && portalProps.has(ArcGISPortal.PORTAL_SECRET_KEY_PROP)
		                 && portalProps.has(ArcGISPortal.PORTAL_MODE_PROP)))
		            {
		                //bad config, missing properties for ArcGIS portal
		                LogCode code = AgsadminLogCode.SC_MISSING_PORTAL_PROPS;
		                throw new AdminException(code.message());
		            }
		            
		            // valueOf throws for an unknown mode string, which ends the update through the
		            // outer catch.
		            ArcGISPortalMode mode = ArcGISPortalMode.valueOf(portalProps.getString(ArcGISPortal.PORTAL_MODE_PROP));
		            if(mode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION)
		            {
		            	logger.debug(STRINGS[6]);
		            	//make sure all proeprties are there
		            	if(!(portalProps.has(ArcGISPortal.SERVER_ID_PROP)
		                 		&& portalProps.has(ArcGISPortal.SERVER_URL_PROP)))
			            {
			                //bad config, missing properties for ArcGIS portal
			                LogCode code = AgsadminLogCode.SC_MISSING_PORTAL_PROPS;
			                // Federation additionally needs the server id and server URL
			                // properties.
			                throw new AdminException(code.message());
			            }
		            	
		            	//compare old and new security config
		            	boolean newServer = true;
		            	// The server counts as new unless id, portal URL, secret key and mode all
		            	// equal the previous values ignoring case; with no previous portal
		            	// properties it is always new.
		            	JSONObject origProps = origSC.getPortalProperties();
		            	if(origProps != null)
		            	{
		            		String origId = origProps.optString(ArcGISPortal.SERVER_ID_PROP, "");
		            		String newId = portalProps.getString(ArcGISPortal.SERVER_ID_PROP);
		            		String origUrl = origProps.optString(ArcGISPortal.PORTAL_URL_PROP, "");
		            		String newUrl = portalProps.getString(ArcGISPortal.PORTAL_URL_PROP);
		            		String origKey = origProps.optString(ArcGISPortal.PORTAL_SECRET_KEY_PROP, "");
		            		String newKey = portalProps.getString(ArcGISPortal.PORTAL_SECRET_KEY_PROP);
		            		String origMode = origProps.optString(ArcGISPortal.PORTAL_MODE_PROP, "");
		            		String newMode = portalProps.getString(ArcGISPortal.PORTAL_MODE_PROP);

		            		if(origId.equalsIgnoreCase(newId)
		            			&& origUrl.equalsIgnoreCase(newUrl)
		            			&& origKey.equalsIgnoreCase(newKey)
		            			&& origMode.equalsIgnoreCase(newMode))
		            			newServer = false; //all identifty of the server unchanged
		            	}
		            	
		            	// Only a new server is verified with the portal; an unchanged one is
		            	// accepted without contacting it.
		            	if(newServer)
		            	{
		            		//check for credential
		            		JSONObject server = null;
		            		try
		            		{
		            			// The two credential entries are taken out of the object returned
		            			// by getPortalProperties; if either is missing or empty the update
		            			// fails.
		            			serverToken = (String)portalProps.remove(STRINGS[7]);
			            		serverRefer = (String)portalProps.remove(STRINGS[5]);
			            		if(serverToken == null || serverToken.equals("") || serverRefer == null || serverRefer.equals(""))
			            		{
			            			LogCode code = AgsadminLogCode.SC_MISSING_PORTAL_PROPS;
			            			throw new AdminException(code.message());
			            		}
			            		//check portal for serverId and url
			            		String id = portalProps.getString(ArcGISPortal.SERVER_ID_PROP);
			            		// Asks the portal whether the server id is registered, using those
			            		// credentials. Any error here, including the missing-credential
			            		// failure just above, becomes FEDERATED_SERVER_NOT_FOUND.
			            		server = ArcGISPortal.getArcGISPortal(newSC).getRegisteredServer(id, serverToken, serverRefer);
		            		}
		            		catch(Exception e)
		            		{
		            			//cannot verify existense of the server in portal
		            			logger.debug(STRINGS[4] + e.getLocalizedMessage());
		            			logger.debug(e);
		            			throw new AdminException(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message());
		            		}
		            		// A lookup that returns nothing is treated the same as a failed one.
		            		if(server == null)
				    		{
		            			throw new AdminException(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message());
				    		}
		            	}
		            }
		        }
		        
		        // With security enabled an authentication mode is required.
		        if (newSC.getAuthMode() == null)
		        {
		            LogCode code = AgsadminLogCode.SEC_CONF_MISSING_AUTH_MODE;
		            throw new AdminException(code.message());
		        }
	        }
		        
		        //portal ?
		        if (newSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL) 
		        {
		        	//set user/role store
		        	IdentityStoreConfig portalProps = new IdentityStoreConfig(IdentityStoreType.PORTAL, null, null);
	            	// Portal tier: one PORTAL-type config serves as both user and role store.
	            	newSC.setUserStoreConfig(portalProps);
	            	newSC.setRoleStoreConfig(portalProps);
	    		}
	    		//transit from portal
	    		else if(newSC.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL 
	    			&& origSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL)
	    		{
	    			//set user/role proeprties to builtin (default)
	    			IdentityStoreConfig builtInProps = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
		            	// Leaving the portal tier resets both stores to BUILTIN.
		            	newSC.setUserStoreConfig(builtInProps);
		            	newSC.setRoleStoreConfig(builtInProps);
		            		            	
	    			//unfederate services
	    			ServicesUnfederator servicesUnfederator = new ServicesUnfederator(origSC);
	    			// The unfederator built just above captured the caller's operation context and
	    			// throws without one, aborting the update before anything is saved. It starts
	    			// before the new config is saved, so it keeps running even if a later step
	    			// fails.
	    			servicesUnfederator.start();
	    			
	    			if(SecurityConfig.flag)
	    			{
	    				newSC.setUserStoreConfig(origSC.getUserStoreConfig());
			        	newSC.setRoleStoreConfig(origSC.getRoleStoreConfig());
	    			}
	    		}
	    		else
	    		{
	    			// Any other transition keeps the previous identity store configs.
	    			newSC.setUserStoreConfig(origSC.getUserStoreConfig());
			        newSC.setRoleStoreConfig(origSC.getRoleStoreConfig());
	    		}
	    		
	    		//Save config
				store.putSecurityConfig(newSC);
	    		// Forces the next getSecurityConfig to reload the config just saved.
	    		securityConfigTimestamp = 0;
	    		
	    		//Update the security config on all machines
	    		ServerMachine[] machineEntries = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
	            String adminToken = AdminTokenUtil.generateAdminToken(store);
	            List<Callable<String>> tasks = new ArrayList<Callable<String>>();
	            for (ServerMachine machineEntry : machineEntries) 
	            {
	                // One task per machine asks that machine to apply the stored security config.
	                SecurityConfigUpdateTask task = new SecurityConfigUpdateTask(machineEntry,adminToken);
	                tasks.add(task);
	            }
	            
	            if(tasks.size()>0)  
	            {	
	            	//run the updates on all machines
		            List<Future<String>> futures = CallableUtil.execute(tasks, updateTimeout, TimeUnit.MINUTES);
		            for(Future<String> future : futures) 
		            {
		                try 
		                {
		                    future.get();
		                } 
		                catch (Exception e) 
		                {
		                    // IOException failures are tolerated because the task flagged the
		                    // machine; any other failure aborts with SECURITY_UPDATE_FAIL.
		                    if(!ExceptionUtil.contains(e, IOException.class)) 
		                    {
		                        throw new AdminException(AgsadminLogCode.SECURITY_UPDATE_FAIL.message(), e);
		                    }
		                }
		            }
	            }
	            
	            //set user/role prooperties
		        if (newSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL) 
		        {
		        	// Goes through updateIdentityStore, which validates and encrypts the PORTAL
		        	// store configs, saves them again and pushes the identity change to every
		        	// machine.
		        	updateIdentityStore(newSC.getUserStoreConfig(), newSC.getRoleStoreConfig());
		        	//restart publishing service on all cluster
		        	PublishingServiceRestarter delayStart = new PublishingServiceRestarter();
		        	// The restart runs on its own thread and this method does not wait for it.
		        	delayStart.start();
		        	
		        	// Credentials were captured only for a new federated server, so saving an
		        	// unchanged portal server does not federate again.
		        	if(serverToken != null && serverRefer != null)
		        	{
		        		Thread t = new ServicesFederator(serverToken, serverRefer);
		        		t.start();
		        	}
	    		}
	    		else if(origSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL)
	    		{
	    			//restart publishing service remove federation
	        		PublishingServiceRestarter delayStart = new PublishingServiceRestarter();
	        		// Leaving the portal tier also restarts the publishing service, after
	        		// unfederation was started earlier.
	        		delayStart.start();
	    		}
	    		
	    		/*
	    		 * Enable or disbale SSL based on the settings 
	    		 */
	            if(newSC.isSslEnabled() != origSC.isSslEnabled() || newSC.isHttpEnabled() != origSC.isHttpEnabled())
	            {
	            	// SSL is reconfigured only when the SSL or HTTP setting differs from the
	            	// previous config.
	            	SSLManager.enableSSL(newSC.isSslEnabled(), newSC.isHttpEnabled());        	
	            }
			
	            logger.log(Level.INFO, AgsadminLogCode.SECURITY_CONFIG_UPDATE_SUCCEEDED);
       }
       catch(Exception e)
       {
           logger.log(Level.SEVERE, AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
           throw new AdminException(AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
       }
    }
   
   /**
    * Configure Site security related configuration.
    * @param newSC Instance of SecurityConfig.
    * @throws AdminException Throw this exception in case of any error.
    */
  public void updateSecurityConfigEx(SecurityConfig newSC) throws AdminException
   {
	  	boolean flag = SecurityConfig.flag;
      	try
      	{
	        // Follows the same steps as updateSecurityConfig with these differences: the
	        // new-server comparison uses the server URL property instead of the portal URL, a
	        // failed portal lookup is logged without the exception itself, and SSL is reapplied
	        // whenever either config has SSL enabled.
	        Args.checkForNull(newSC);
      		String serverToken = null;
      		String serverRefer = null;
      		
	        SecurityConfig origSC = getSecurityConfig();
	        //Validate the settings
	        if(newSC.isSecurityEnabled())
	        {
		        AuthenticationTier authTier = newSC.getAuthTier();
		        if(authTier == null)
		        {
		            LogCode code = AgsadminLogCode.SEC_CONF_MISSING_AUTH_TIER;
		            throw new AdminException(code.message());
		        }
		
		        if(authTier == AuthenticationTier.WEB_ADAPTOR)
		        {
		            WebAdaptorConfig webAdaptorConfig = store.getWebAdaptorConfig();
		            if(webAdaptorConfig == null || webAdaptorConfig.getSharedKey() == null 
		            		|| webAdaptorConfig.getSharedKey().length() == 0)
		            {
		                LogCode code = AgsadminLogCode.SEC_CONF_MISSING_WA_KEY;
		                //Throw exception only if Authentication is enabled
		                throw new AdminException(code.message());
		            }
		        }
		
		        if(authTier == AuthenticationTier.ARCGIS_PORTAL)
		        {
		            JSONObject portalProps =  newSC.getPortalProperties();
		            if(!(portalProps.has(ArcGISPortal.PORTAL_URL_PROP)
		                 && portalProps.has(ArcGISPortal.PORTAL_SECRET_KEY_PROP)
		                 && portalProps.has(ArcGISPortal.PORTAL_MODE_PROP)))
		            {
		                //bad config, missing properties for ArcGIS portal
		                LogCode code = AgsadminLogCode.SC_MISSING_PORTAL_PROPS;
		                throw new AdminException(code.message());
		            }
		            
		            ArcGISPortalMode mode = ArcGISPortalMode.valueOf(portalProps.getString(ArcGISPortal.PORTAL_MODE_PROP));
		            if(mode == ArcGISPortalMode.ARCGIS_PORTAL_FEDERATION)
		            {
		            	logger.debug(STRINGS[6]);
		            	//make sure all proeprties are there
		            	if(!(portalProps.has(ArcGISPortal.SERVER_ID_PROP)
		                 		&& portalProps.has(ArcGISPortal.SERVER_URL_PROP)))
			            {
			                //bad config, missing properties for ArcGIS portal
			                LogCode code = AgsadminLogCode.SC_MISSING_PORTAL_PROPS;
			                throw new AdminException(code.message());
			            }
		            	
		            	//compare old and new security config
		            	boolean newServer = true;
		            	JSONObject origProps = origSC.getPortalProperties();
		            	if(origProps != null)
		            	{
		            		String origId = origProps.optString(ArcGISPortal.SERVER_ID_PROP, "");
		            		String newId = portalProps.getString(ArcGISPortal.SERVER_ID_PROP);
		            		// Because the server URL is compared here, a change of portal URL
		            		// alone does not mark the server as new in this method.
		            		String origUrl = origProps.optString(ArcGISPortal.SERVER_URL_PROP, "");
		            		String newUrl = portalProps.getString(ArcGISPortal.SERVER_URL_PROP);
		            		String origKey = origProps.optString(ArcGISPortal.PORTAL_SECRET_KEY_PROP, "");
		            		String newKey = portalProps.getString(ArcGISPortal.PORTAL_SECRET_KEY_PROP);
		            		String origMode = origProps.optString(ArcGISPortal.PORTAL_MODE_PROP, "");
		            		String newMode = portalProps.getString(ArcGISPortal.PORTAL_MODE_PROP);

		            		if(origId.equalsIgnoreCase(newId)
		            			&& origUrl.equalsIgnoreCase(newUrl)
		            			&& origKey.equalsIgnoreCase(newKey)
		            			&& origMode.equalsIgnoreCase(newMode))
		            			newServer = false; //all identifty of the server unchanged
		            	}
		            	
		            	if(newServer)
		            	{
		            		
		            		//check for credential
		            		JSONObject server = null;
		            		try
		            		{
		            			// Credentials are taken out of the portal properties; missing or
		            			// empty ones fail.
		            			serverToken = (String)portalProps.remove(STRINGS[7]);
			            		serverRefer = (String)portalProps.remove(STRINGS[5]);
			            		if(serverToken == null || serverToken.equals("") || serverRefer == null || serverRefer.equals(""))
			            		{
			            			LogCode code = AgsadminLogCode.SC_MISSING_PORTAL_PROPS;
			            			throw new AdminException(code.message());
			            		}
			            		//check portal for serverId and url
			            		String id = portalProps.getString(ArcGISPortal.SERVER_ID_PROP);
			            		server = ArcGISPortal.getArcGISPortal(newSC).getRegisteredServer(id, serverToken, serverRefer);
		            		}
		            		catch(Exception e)
		            		{
		            			//cannot verify existense of the server in portal
		            			logger.debug(STRINGS[4] + e.getLocalizedMessage());
		            			// Any failure verifying the server becomes
		            			// FEDERATED_SERVER_NOT_FOUND.
		            			throw new AdminException(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message());
		            		}
		            		if(server == null)
				    		{
				    			throw new AdminException(AgsadminLogCode.FEDERATED_SERVER_NOT_FOUND.message());
				    		}
		            	}
		            }
		        }
		                
		        if (newSC.getAuthMode() == null)
		        {
		            LogCode code = AgsadminLogCode.SEC_CONF_MISSING_AUTH_MODE;
		            throw new AdminException(code.message());
		        }
	        }
		        
		        //portal ?
	        if (newSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL) 
	        {
	        	//set user/role store
	        	IdentityStoreConfig portalProps = new IdentityStoreConfig(IdentityStoreType.PORTAL, null, null);
            	// Portal tier: both stores use one PORTAL-type config.
            	newSC.setUserStoreConfig(portalProps);
            	newSC.setRoleStoreConfig(portalProps);
    		}
    		//transit from portal
    		else if(newSC.getAuthTier() != AuthenticationTier.ARCGIS_PORTAL 
    			&& origSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL)
    		{
    			//set user/role proeprties to builtin (default)
    			IdentityStoreConfig builtInProps = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            	newSC.setUserStoreConfig(builtInProps);
            	newSC.setRoleStoreConfig(builtInProps);
            		            	
    			//unfederate services
    			ServicesUnfederator servicesUnfederator = new ServicesUnfederator(origSC);
    			// Started before the config is saved; it runs on with the caller's operation
    			// context even if a later step fails.
    			servicesUnfederator.start();
    			
    			if(flag)
    			{
    				newSC.setUserStoreConfig(origSC.getUserStoreConfig());
	        	newSC.setRoleStoreConfig(origSC.getRoleStoreConfig());
    			}
    		}
    		else
    		{
    			// Other transitions keep the previous identity store configs.
    			newSC.setUserStoreConfig(origSC.getUserStoreConfig());
	        newSC.setRoleStoreConfig(origSC.getRoleStoreConfig());
    		}
    		
    		//Save config
		store.putSecurityConfig(newSC);
    		// Forces a reload of the saved config on the next getSecurityConfig.
    		securityConfigTimestamp = 0;
    		
    		//Update the security config on all machines
    		ServerMachine[] machineEntries = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
            String adminToken = AdminTokenUtil.generateAdminToken(store);
            List<Callable<String>> tasks = new ArrayList<Callable<String>>();
            for (ServerMachine machineEntry : machineEntries) 
            {
                // Per-machine tasks, run in parallel with the same IOException tolerance as
                // updateSecurityConfig.
                SecurityConfigUpdateTask task = new SecurityConfigUpdateTask(machineEntry,adminToken);
                tasks.add(task);
            }
            
            if(tasks.size()>0)  
            {	
            	//run the updates on all machines
	            List<Future<String>> futures = CallableUtil.execute(tasks, updateTimeout, TimeUnit.MINUTES);
	            for(Future<String> future : futures) 
	            {
	                try 
	                {
	                    future.get();
	                } 
	                catch (Exception e) 
	                {
	                    if(!ExceptionUtil.contains(e, IOException.class)) 
	                    {
	                        throw new AdminException(AgsadminLogCode.SECURITY_UPDATE_FAIL.message(), e);
	                    }
	                }
	            }
            }
            
            //set user/role prooperties
	        if (newSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL) 
	        {
	        	//force refresh the role stores as the configuration changed
	        	updateIdentityStore(newSC.getUserStoreConfig(), newSC.getRoleStoreConfig());
	        	//restart publishing service on all cluster
	        	PublishingServiceRestarter delayStart = new PublishingServiceRestarter();
	        	// Restart runs in the background.
	        	delayStart.start();
	        	
	        	if(serverToken != null && serverRefer != null)
	        	{
	        		// Federation starts only when credentials were captured for a new server.
	        		Thread t = new ServicesFederator(serverToken, serverRefer);
	        		t.start();
	        	}
    		}
    		else if(origSC.getAuthTier() == AuthenticationTier.ARCGIS_PORTAL)
    		{
    			//restart publishing service remove federation
        		PublishingServiceRestarter delayStart = new PublishingServiceRestarter();
        		// Leaving the portal tier restarts the publishing service.
        		delayStart.start();
    		}
    		 
    		/*
    		 * Enable or disbale SSL based on the settings 
    		 */
            if(origSC.isSslEnabled() || newSC.isSslEnabled())
            {
            	 // Unlike updateSecurityConfig, this runs whenever the old or new config has SSL
            	 // on, even if nothing changed; with both off it is skipped even if the HTTP
            	 // setting changed.
            	 SSLManager.enableSSL(newSC.isSslEnabled(), newSC.isHttpEnabled());        	
            }
		
            logger.log(Level.INFO, AgsadminLogCode.SECURITY_CONFIG_UPDATE_SUCCEEDED);
      }
      catch(Exception e)
      {
          logger.log(Level.SEVERE, AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
          throw new AdminException(AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
      }
      if(SiteManager.toggleMode != 0)
      {
    	  	  SecurityConfig.flag = !flag;
      }
   }

    /**
     * Update the security configuration locally on end points.
     * @throws AdminException Throw this exception in case of any error.
     */
    public void updateSecurityConfigLocal() throws AdminException
    {
        try
        {
        	// Applies the stored security config on this machine by updating and redeploying the
        	// web app handlers; refresh calls this first.
        	WebAppConfig webAppConfig = new WebAppConfig();
        	webAppConfig.updateAndRedeployHandlers();
            logger.log(Level.INFO, AgsadminLogCode.SECURITY_CONFIG_UPDATE_SUCCEEDED);
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
            throw new AdminException(AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED, e);
        }
    }

    /**
     * Test identity store properties.
     * Used for testing new identity stores.
     * @param userStoreConfig New user store properties to be tested.
     * @param roleStoreConfig New role store property to be tested.
     * @return boolean True if store config is valid else false.
     * @throws AdminException Throws this exception in case of any error.
     */
    public boolean testIdentityStoreConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig) throws AdminException
    {
        // Validates the pair together, then builds each non-null store to prove it can connect; it
        // returns true or throws, never false.
        try
        {
        	IdentityStoreFactory.validateStoreConfigs(userStoreConfig, roleStoreConfig);
        	if(userStoreConfig != null )
        		IdentityStoreFactory.getUserStore(userStoreConfig);
        	if(roleStoreConfig != null )
        		IdentityStoreFactory.getRoleStore(roleStoreConfig);
        } 
        catch (Exception e) 
        {
        		// Failures are logged at debug and warning level; the original exception is
        		// wrapped.
        		logger.debug(e.getLocalizedMessage());
            logger.log(Level.WARNING, AgsadminLogCode.IDENTITY_STORE_TEST_CONNECTION_FAILED, e);
            throw new AdminException(e);
        }
        return true;
    }

   /**
     * Update identity store properties for a site.
     * If roles are deleted, then privileges and permissions containing those roles will be purged.
     * @param newUserStoreConfig New user store properties
     * @param newRoleStoreConfig New role store property
     * @throws AdminException Throw this exception in case of any error.
     */
	public void updateIdentityStore(IdentityStoreConfig newUserStoreConfig, IdentityStoreConfig newRoleStoreConfig) throws AdminException
	{
		try {
                    // Any validation failure is replaced by INCORRECT_IDENTITY_STORE_PARAMETERS
                    // without the original cause; the outer catch then wraps it as
                    // IDENTITY_STORE_UPDATE_FAILED.
                    try
                    {
                            //Validate new property values
                            if(!testIdentityStoreConfig(newUserStoreConfig, newRoleStoreConfig))
                            {
                                throw new AdminException(AgsadminLogCode.INCORRECT_IDENTITY_STORE_PARAMETERS);
                            }
                    }
                    catch (Exception e) 
                    {
                            throw new AdminException(AgsadminLogCode.INCORRECT_IDENTITY_STORE_PARAMETERS);
                    }

           	//get old security config
       		    SecurityConfig sc = getSecurityConfig();
       		    // With no config loaded a fresh SecurityConfig is used, so the store configs can
       		    // still be saved.
       		    if(sc == null)
       		    {
       		    	sc = new SecurityConfig();
       		    }
       		   
       		    //encrypt the store properties
                    newUserStoreConfig.setAllProperties(IdentityStoreFactory.createUserStore(newUserStoreConfig, false).encrypt(newUserStoreConfig.getAllProperties()));
                    // The property maps are replaced with the encrypted form produced by a store
                    // created from each config, so the caller's config objects are changed in
                    // place.
                    newRoleStoreConfig.setAllProperties(IdentityStoreFactory.createRoleStore(newRoleStoreConfig, false).encrypt(newRoleStoreConfig.getAllProperties()));
                    
                    //Get the current property
	       		IdentityStoreConfig currentUserStoreConfig = store.getSecurityConfig().getUserStoreConfig();
	     		// The current configs are read straight from the store before the save below; read
	     		// afterwards they would equal the new ones and no cleanup would run.
	     		IdentityStoreConfig currentRoleStoreConfig = store.getSecurityConfig().getRoleStoreConfig();
	     		 		
	     		//Persist the property
	     		sc.setUserStoreConfig(newUserStoreConfig);
	     		sc.setRoleStoreConfig(newRoleStoreConfig);
	     		// Saves the whole SecurityConfig, so other settings are written back as loaded.
	     		store.putSecurityConfig(sc);
	     		// Forces the next getSecurityConfig to reload.
	     		securityConfigTimestamp = 0;
	
	            //If role store type changed, then clean role to privilege mapping
	            if(currentRoleStoreConfig.getType() != newRoleStoreConfig.getType())
	            {
	                try
	                {
	                    // Role store type changed: for every privilege except WEBADAPTOR, each
	                    // role mapped to it loses its mapping. An error stops this purge with a
	                    // warning but not the update.
	                    Privilege[] privels = Privilege.values();
	                    for(Privilege privel : privels)
	                    {
	                        //skip the web adaptor privilege
	                        if(privel == Privilege.WEBADAPTOR)
	                            continue;
	
	                        String[] roles = store.getAllRolesWithPrivilege(privel);
	                        if (roles != null)
	                        {
	                            for(String r : roles)
	                            {
	                                if (r == null || r.equals(""))
	                                {
	                                    continue;
	                                }
	                                store.removeRolePrivilege(r);
	                            }
	                        }
	                    }
	                    logger.log(Level.INFO, AgsadminLogCode.PURGE_STALE_ROLE_PRIVILEGES_SUCCEEDED);
	                }
	                catch (Exception e) 
	                {
	                    logger.log(Level.WARNING, AgsadminLogCode.PURGE_STALE_ROLE_PRIVILEGES_FAILED, e);
	                }
	                   
	                try
	                {
	                	// Uses SiteManager's current permission manager. Principals named exactly
	                	// like a SpecialRoles constant keep their permissions; all other non-empty
	                	// principals are cleaned.
	                	PermissionManager permissionManager = SiteManager.getInstance().getPermissionManager(); 
	                	String[] prinipals = permissionManager.getAllPrincipals();
	                	if(prinipals != null)
	                	{
		                	for(String principal : prinipals)
		                	{
		                		if (principal == null || principal.equals(""))
		                        {
		                            continue;
		                        }
		                		//clean role permission only
		                		boolean special = false;
		                		for(SpecialRoles role : SpecialRoles.values())
		                		{
		                			if(role.name().equals(principal))
		                			{
		                				special = true;
		                				break;
		                			}
		                		}
		                		if(!special)
		                		{
		                			permissionManager.cleanPermission(principal);
		                		}
		                	}
	                	}
	                	logger.log(Level.INFO, AgsadminLogCode.PURGE_STALE_ROLE_PERMISSIONS_SUCCEEDED);
	                }
	                catch (Exception e)
	                {
	                    // Only a warning; the update continues.
	                    logger.log(Level.WARNING, AgsadminLogCode.PURGE_STALE_ROLE_PERMISSIONS_FAILED, e);
	                }

	            }
	
	            //If role store type is builtin and the role store type or the user store type changed,
	            //then role membership has to be cleared
	            if(currentRoleStoreConfig.getType() == IdentityStoreType.BUILTIN && 
	               ((newRoleStoreConfig.getType() != IdentityStoreType.BUILTIN) || 
	            		   (((currentUserStoreConfig.getType() != newUserStoreConfig.getType()))) ))
	            {
	                // Old role store was BUILTIN and either the role store leaves BUILTIN or the
	                // user store type changes: every builtin role is emptied of members.
	                try
	                {                    
	                    // Built from the old config, so the memberships removed are those of the
	                    // previous builtin store.
	                    RoleStore roleStore = IdentityStoreFactory.getRoleStore(currentRoleStoreConfig);
	
	                    List<Role> listOfRoles = new ArrayList<Role>();
	                    /*
	                     * Get all roles in the role store and also all users in all these roles.
	                     */
	                    roleStore.getAllRoles(listOfRoles, "", -1);
	                    for(Role r : listOfRoles)
	                    {
	                        if(r == null )
	                        {
	                            continue;
	                        }
	                        String rolename = r.getRolename();
	                        if(rolename == null || rolename.equals(""))
	                        {
	                            continue;
	                        }
	                        List<String> listOfUsers = new ArrayList<String>();
	                        // Membership is read first so the same list can be passed to
	                        // removeUsersFromRole; null and unnamed roles are skipped.
	                        roleStore.getUsersWithinRole(rolename, listOfUsers, "", -1);
	                        //Remove all users from the role.
	                        roleStore.removeUsersFromRole(rolename, listOfUsers);
	                    }
	
	                    logger.log(Level.INFO, AgsadminLogCode.PURGE_STALE_BUILTIN_ROLE_MEMBERSHIP_SUCCEEDED);
	                }
	                catch (Exception e)
	                {
	                    // Only a warning; the update continues to the machines.
	                    logger.log(Level.WARNING, AgsadminLogCode.PURGE_STALE_BUILTIN_ROLE_MEMBERSHIP_FAILED, e);
	                }
	            }

	            //Update the identity store on all machines
	            ServerMachine[] machineEntries = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
	            String adminToken = AdminTokenUtil.generateAdminToken(store);
	            List<Callable<String>> tasks = new ArrayList<Callable<String>>();
	            for (ServerMachine machineEntry : machineEntries)
	            {
	                IdentityStoreUpdateTask task = new IdentityStoreUpdateTask(machineEntry,adminToken);
	                tasks.add(task);
	            }

	            if(tasks.size()>0)
	            {
	                //run the updates on all machines
	                List<Future<String>> futures = CallableUtil.execute(tasks, updateTimeout, TimeUnit.MINUTES);
	                for(Future<String> future : futures)
	                {
	                    try
	                    {
	                        future.get();
	                    }
	                    catch (Exception e)
	                    {
	                        if(!ExceptionUtil.contains(e, IOException.class))
	                        {                            
	                            // A non-IO machine failure aborts with ROLE_STORE_UPDATE_FAIL,
	                            // rewrapped by the outer catch.
	                            throw new AdminException(AgsadminLogCode.ROLE_STORE_UPDATE_FAIL.message(), e);
	                        }
	                    }
	                }
	            }
	            logger.log(Level.INFO, AgsadminLogCode.IDENTITY_STORE_UPDATE_SUCCEEDED);
		}
		catch (Exception e) 
		{
            logger.log(Level.SEVERE, AgsadminLogCode.IDENTITY_STORE_UPDATE_FAILED, e);
            throw new AdminException(AgsadminLogCode.IDENTITY_STORE_UPDATE_FAILED, e);
		}
	}

    /*
     * Update the roles and user stores locally on end points.
     * @throws AdminException Throw this exception in case of any error.
     */
	public void updateIdentityStoreLocal() throws AdminException
    {
		// Rebuilds the remembered stores, then redeploys handlers; a store that cannot be built
		// stops before the redeploy.
		try
		{
	        //Reload identity stores on machine
			refreshIdentityStores();
	   		WebAppConfig webAppConfig = new WebAppConfig();
	   		// Redeploys without the handler update that updateSecurityConfigLocal performs.
	   		webAppConfig.redeployHandlers();
	        //Log that refresh of identity stores succeeded.
	        logger.log(Level.INFO, AgsadminLogCode.IDENTITY_STORE_UPDATE_SUCCEEDED);
	    }
	    catch (Exception e) 
	    {
	        logger.log(Level.SEVERE, AgsadminLogCode.IDENTITY_STORE_UPDATE_FAILED, e);
	        throw new AdminException(AgsadminLogCode.IDENTITY_STORE_UPDATE_FAILED, e);
	    }
    }
    
    /**
     * Retrieve the SecurityConfig for a site.
     * @return SecurityConfig for a site.
     * @throws AdminException Throw this exception in case of any error.
     */
    public SecurityConfig getSecurityConfig() throws AdminException
    {
        // Reloads only when the store's time is newer: with 100 cached and 150 reported, the
        // config is reloaded and 150 cached; a later call still at 150 returns the cached object.
        try
        {
            long timestamp = store.securityConfigLastModified();
            if(timestamp > securityConfigTimestamp)
            {
                securityConfig = store.getSecurityConfig();
                securityConfigTimestamp = timestamp;
            }
            // Returns null while nothing has been loaded, e.g. when the store has reported time 0
            // on every call so far.
            return securityConfig;
        }
        catch(Exception e)
        {
            // Any read failure becomes FAILED_TO_RETURN_SECURITY_CONFIGURATION.
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SECURITY_CONFIGURATION, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SECURITY_CONFIGURATION, e);
        }
    }

    /**
     * Return shared secret of the web adaptor that is trusted.
     * @return String Shared secret of the authorized web adaptor.
     * @throws AdminException Will throw this exception in case of error.
     */
    public String getWebAdaptorSharedSecret() throws AdminException
    {
        return store.getWebAdaptorConfig().getSharedKey();
    }

    /**
     * Get the configured user store.
     * @return UserStore Instance of configured user store.
     * @throws AdminException Throws this exception in case of any error.
     */
    public UserStore getUserStore() throws AdminException
    {
        // Asks the factory for the store matching the current config on every call and remembers
        // it; with no config it returns whatever was remembered, which is null right after
        // initialize.
        try
        {
            SecurityConfig sc = getSecurityConfig();
            if (sc != null) 
	    	{
            	userStore = IdentityStoreFactory.getUserStore(sc.getUserStoreConfig());
	    	}
            return userStore;
        }
        catch (Exception e)
        {
            // Logs the full exception at debug level and only its message at severe; the thrown
            // message includes it too.
            logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_RETURN_USERSTORE, e);
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_USERSTORE, new String[]{e.getLocalizedMessage()});
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_USERSTORE.message() + " " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Get the configured role store.
     * @return RoleStore Instance of configured role store.
     * @throws AdminException Throws this exception in case of any error.
     */
    public RoleStore getRoleStore() throws AdminException
    {
        try
        {
        	// Same approach as getUserStore for roles; with no config the previously remembered
        	// store, possibly null, is returned.
        	if(getSecurityConfig() != null)
        	{
            	roleStore = IdentityStoreFactory.getRoleStore(getSecurityConfig().getRoleStoreConfig());
        	}
            return roleStore;
        }
        catch (Exception e)
        {
            logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_RETURN_ROLE_STORE, e);
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_ROLE_STORE, new String[]{e.getLocalizedMessage()});
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_ROLE_STORE.message() + " " + e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Returns just the superuser's username.
     * @return String Username of super administrator.
     * @throws AdminException Will thrwo this exception in case of error.
     */
    public String getSuperUserName() throws AdminException 
    {
        return store.getSuperUser().getUsername();
    }
   
    /**
     * Updates the superuser record and changes the keystore password from the stored password to
     * the supplied one.
     */
    public void updateSuperUserAccount(User user) throws AdminException
    {
        Args.checkForNull(STRINGS[1], user);
        
        // Read before any write so the keystore password can be changed from it afterwards.
        String oldPassword = null;
        try 
        {
        	User store_user = store.getSuperUser();
        	oldPassword = store_user.getPassword();
        	String newPassword = user.getPassword();
        	
            // A different username, ignoring case, stores the supplied record as the superuser.
            if (!store_user.getUsername().equalsIgnoreCase(user.getUsername())) 
            {
                 store.putSuperUser(user);
                 if(!SecurityConfig.flag)
                 {
                	 SSLManager.changeKeyStorePassword(oldPassword, newPassword);
                	 return;
                 }
             }
            // A null password leaves the stored password unchanged.
            if(user.getPassword() != null)
            	store_user.setPassword(user.getPassword());
            
            store.putSuperUser(store_user);
            // The keystore password changes only after the account has been saved.
            SSLManager.changeKeyStorePassword(oldPassword, newPassword);
        } 
        catch (Exception e) 
        {
        	// Only the failure message is logged; the wrapped exception keeps the cause.
        	logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT,new String[]{e.getLocalizedMessage()});  
            throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT,e);
        }
        
    }
    
    public String getSecretQuestion(String userName) throws AdminException
    {
    	
    	Args.checkForNull(STRINGS[1], userName);
    	
        try
        {   
        	// The superuser is matched by name ignoring case and answered from the store without
        	// consulting the user store.
        	User admin = store.getSuperUser();
        	if( admin.getUsername().equalsIgnoreCase(userName))
        			return admin.getSecretQuestion();

            UserStore roleStore = getUserStore();
	    // Read-only user stores are rejected; an unknown user and a user without a question each
	    // get their own message.
	    if ( roleStore.isReadOnly())
	    {
                throw new AdminException(AgsadminLogCode.INVALID_RO_USER_NAME.message());
	    }
	            
            User user = roleStore.getUser(userName);
            if (user == null) 
            {
                throw new AdminException(AgsadminLogCode.USER_NOT_ADMIN_OR_MISSING.params(userName).message());
            }

            if (user.getSecretQuestion() == null )
	    {
		    throw new AdminException(AgsadminLogCode.SECRET_KEY_NOT_ASSIGNED.message());
	    }

            return user.getSecretQuestion();
              
        }
        catch (AdminException e)
        {
             // AdminExceptions are logged and rethrown as is, keeping the specific message; other
             // failures are wrapped.
             logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SECRET_QUEST,new String[]{e.getLocalizedMessage()});
             throw e;
        }
        catch (Exception e)
        {
             logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SECRET_QUEST,new String[]{e.getLocalizedMessage()});
             throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SECRET_QUEST,e);
        }
    }

    public void resetUserPassword(String username, String key) throws AdminException
    {
        Args.checkForNull(STRINGS[10], username);
        Args.checkForNull(STRINGS[11], key);
         try
         {
              String path = null;
              String newPassword = null;
              
              // The new password is written to a file in the first job registry directory; without
              // one the reset fails before any password changes.
              ServerDirectory[] sysDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.JOBREGISTRY);
              if (sysDirs.length == 0)
              {
         	 throw new AdminException(AgsadminLogCode.PWD_RESET_NO_SYS_DIR.message());
              }

              path = sysDirs[0].getDirectoryPath();

              // The file name is built from the username, so a username containing path parts
              // could point outside the directory; the check below rejects that.
              File passFile = new File(path + File.separatorChar + username + STRINGS[9]);
              // Checked before any password changes, so a rejected path leaves the account
              // untouched.
              if (!isInsideDirectory(new File(path), passFile))
              {
                 throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT);
              }

              User admin = store.getSuperUser();
              if (admin.getUsername().equalsIgnoreCase(username))
              {
                 // The key must equal the stored secret answer ignoring case; the new password is
                 // a random UUID string.
                 if(!key.equalsIgnoreCase(admin.getSecretAnswer()))
                 {
            		 throw new AdminException(AgsadminLogCode.INCORRECT_PASSWORD_QUEST_OR_ANS);
                 }
  
      		 newPassword = UUID.randomUUID().toString();
      		 admin.setPassword(newPassword); 
      		 store.putSuperUser(admin);

      		 // All clusters restart after the superuser password changes.
      		 SiteManager.getInstance().getClusterManager().restartAllClusters();
              }
              else
              {
            	  UserStore userStore = getUserStore();
            	  
                  // Read-only user stores cannot reset passwords.
                  if ( userStore.isReadOnly())
                  {
                       throw new AdminException(AgsadminLogCode.INVALID_RO_USER_NAME.message());
                  }
                  
                  //Validate that it is a member of the administrator role.
                  Privilege p = computePrivilegeForUser(username);
                  // Only users with ADMINISTER or PUBLISH may reset; the user store then produces
                  // the new password from the key.
                  if( p != Privilege.ADMINISTER && p != Privilege.PUBLISH)
                  {
                    	  throw new AdminException(AgsadminLogCode.PWD_RESET_ADM_ONLY.message());
                  }
            		  
                  newPassword = userStore.resetPassword(username,key);
              }
  
              // Written for both account kinds only after the password change has succeeded.
              FileUtil.writeStringToFile(passFile.getAbsolutePath(), newPassword, true);
              
              logger.log(Level.INFO, AgsadminLogCode.RESET_PASSWORD_SUCCEEDED.params(username));
         }
         catch (AdminException e)
         {	
    			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT,new String[]{e.getLocalizedMessage()});  
    			throw e;
         }
         catch (Exception e)
         {
    			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT,new String[]{e.getLocalizedMessage()});  
    			throw new AdminException(AgsadminLogCode.FAILED_TO_UPDATE_ACCOUNT,e);
         }
    }
    
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException
    {
        // Both paths are resolved canonically, so ".." parts and links are resolved before the
        // comparison.
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            // The trailing separator stops /data/jobs from matching /data/jobsX/file.
            basePath = basePath + File.separator;
        }
        // E.g. base /data/jobs with file /data/jobs/../x resolves to /data/x, which does not start
        // with /data/jobs/ and is rejected.
        return file.getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Only for WINDOWS role stores. Principals that resolve in the role store are mapped from
     * their stored name to the name the role store returns, names that do not resolve are
     * remembered so none is looked up twice; the map renames permission principals and then moves
     * role privileges.
     */
    public void prefixWithDomainForADRoles() throws AdminException, AGSSecurityException 
    {
    	if (getSecurityConfig().getRoleStoreConfig().getType() != IdentityStoreType.WINDOWS)
    		return;
    	
    	List<String> cachedInvalidRole = new ArrayList<String>();
    	Map<String,String> cachedValidRole = new HashMap<String, String>();
    	RoleStore roleStore = getRoleStore();

        try 
        {	
        	String[] prinipals = permissionManager.getAllPrincipals();
        	if(prinipals != null)
        	{
        		for(String role : prinipals)
        		{
        			if ( role == null || role.equals("") || role.contains(""))
        				continue;

        			//Skip the special roles.
        			boolean validate = true;
        			// Special role names are compared exactly and never renamed.
        			for(SpecialRoles specRole : SpecialRoles.values())
            		{
            			if(specRole.name().equals(role))
            			{
            				validate = false;
            				break;
            			}
            		}
            		
            		if(!validate)
            			continue;
            		
            		if (cachedValidRole.containsKey(role))
        				continue;

            		if (cachedInvalidRole.contains(role))
        				continue;
        			
        			// A role the store cannot find, or one with an empty name, is remembered as
        			// unresolvable.
        			Role exist = roleStore.getRole(role);
        			if( exist == null || exist.getRolename().equals("")) 
        			{
        				cachedInvalidRole.add(role);
        				continue;
        			}

        			cachedValidRole.put(role, exist.getRolename());
        		}
        		
            	// Called even when the map is empty.
            	permissionManager.renamePrincipals(cachedValidRole);
        	}

            // Second pass over privilege mappings, skipping WEBADAPTOR; resolved names are reused
            // from the first pass before the role store is asked.
            for (Privilege privilege : Privilege.values())
            {
        		if (privilege.equals(Privilege.WEBADAPTOR))
        			continue;
        		
        		String[] privelRoles = store.getAllRolesWithPrivilege(privilege);
        		
        		for(String role : privelRoles)
        		{
        			if ( role.contains(""))
        				continue;
        			
        			//Skip the special roles.
        			boolean validate = true;
        			for(SpecialRoles specRole : SpecialRoles.values())
            		{
            			if(specRole.name().equals(role))
            			{
            				validate = false;
            				break;
            			}
            		}
            		
            		if(!validate)
            			continue;
            		
            		if (cachedInvalidRole.contains(role))
        				continue;

            		String exist = null;
            		if (cachedValidRole.containsKey(role)) 
            		{
            			exist = cachedValidRole.get(role);
            		}
            		else
            		{
            			Role r = roleStore.getRole(role);
            			if( r == null  || r.getRolename().equals(""))
            			{
            				continue;
            			}
            			exist = r.getRolename();
            		}
            		
            		if (exist != null) 
            		{
        				// The privilege is assigned under the resolved name before the old name's
        				// mapping is removed.
        				assignPrivilege(exist, privilege);
        				removePrivilege(role);
            		}
        		}
            }

        	logger.log(Level.INFO, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_ROLES_SUCCEEDED);
        }
        catch (AdminException e)
        {	
        	logger.log(Level.SEVERE, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_ROLES_FAILED,new String[]{e.getLocalizedMessage()});  
            throw e;
        }
        catch (Exception e)
        {	
        	logger.log(Level.SEVERE, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_ROLES_FAILED,new String[]{e.getLocalizedMessage()});  
            throw new AdminException(AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_ROLES_FAILED, e);
        }
        finally
        {
        	if (cachedInvalidRole != null)
        		cachedInvalidRole.clear();
        	if (cachedValidRole != null)
        		cachedValidRole.clear();
        }
    }
    
    /**
     * Only when users come from WINDOWS and roles are BUILTIN.
     */
    public void prefixWithDomainForADUsers() throws AdminException, AGSSecurityException 
    {
    	if ((getSecurityConfig().getUserStoreConfig().getType() != IdentityStoreType.WINDOWS) ||
    			(getSecurityConfig().getRoleStoreConfig().getType() != IdentityStoreType.BUILTIN))
    		return;

        try 
        {	
        	//only for Windows users with built-in roles
        	RoleStore roleStore = getRoleStore();
        	UserStore userStore = getUserStore();
        	
        	List<Role> roles = new ArrayList<Role>();
        	roleStore.getAllRoles(roles, "", -1);
        	
        	// A user found in several roles is handled once, with all of that user's roles moved
        	// together.
        	List<String> cachedDone = new ArrayList<String>();
        	
        	for (Role role : roles)
        	{
        		List<String> usernames = new ArrayList<String>();
        		roleStore.getUsersWithinRole(role.getRolename(), usernames, "", -1);
                
                for(String un : usernames)
                {
                	if (un.contains(""))
                		continue;
                	
            		if (cachedDone.contains(un))
        				continue;

                	List<String> roleList = new ArrayList<String>();
                	// All of the user's roles are read before removal so the same list can be
                	// reassigned.
                	roleStore.getRolesForUser(un, roleList, "", -1);
                	
                	User exist = userStore.getUser(un);
        			if( exist != null && !exist.getUsername().equals(""))
        			{
	        			//reassign
	        			String username = exist.getUsername();
	        			// Memberships move from the stored name to the name the user store
	        			// returns; users not found keep theirs but are still marked done.
	        			roleStore.removeRoles(un, roleList);
	        			roleStore.assignRoles(username, roleList);
        			}
                    
        			cachedDone.add(un);
                }
        	}

        	logger.log(Level.INFO, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_USERS_SUCCEEDED);
        }
        catch (AdminException e)
        {	
        	logger.log(Level.SEVERE, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_USERS_FAILED, new String[]{e.getLocalizedMessage()});  
            throw e;
        }
        catch (Exception e)
        {	
        	logger.log(Level.SEVERE, AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_USERS_FAILED, new String[]{e.getLocalizedMessage()});  
            throw new AdminException(AgsadminLogCode.DOMAIN_PREFIX_FOR_AD_USERS_FAILED, e);
        }
    }
    
    /**
     * One machine's share of a site-wide security update: calls that machine's admin endpoint with
     * the shared admin token and returns the machine name on success.
     */
    private class SecurityConfigUpdateTask implements Callable<String>
    {
        private ServerMachine machine = null;
        private String adminToken = null;

        public SecurityConfigUpdateTask(ServerMachine machine, String adminToken)
        {
            Args.checkForNull(machine,adminToken);
            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call()
        throws Exception
        {
            AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
            try
            {                
                client.updateSecurityConfigLocal();
            }
            catch (AdminClientException e)
            {
                // Unreachable machine: mark it for synchronization and log a warning, then
                // rethrow; the caller skips failures whose cause is an IOException.
                if (ExceptionUtil.contains(e, IOException.class))
                {
	                //Set synchronize flag
	                serverMachineManager.setSynchronizeFlag(true, machine.getMachineName());
	                logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
                }
                throw e;
            }
            return machine.getMachineName();
        }
    }

    /**
     * One machine's share of a token configuration update, with the same unreachable-machine
     * handling as the security task.
     */
    private class TokenConfigUpdateTask implements Callable<String>
    {
    	    private ServerMachine machine = null;
        private String adminToken = null;

        public TokenConfigUpdateTask(ServerMachine machine, String adminToken)
        {
            Args.checkForNull(machine,adminToken);
            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call()
        throws Exception
        {
            AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
            try
            {                
                client.updateTokenConfigLocal();
            }
            catch (AdminClientException e)
            {   
                // Flags an unreachable machine for synchronization before rethrowing; other client
                // failures are rethrown without a flag.
                if (ExceptionUtil.contains(e, IOException.class))
                {
	                //Set synchronize flag
	                serverMachineManager.setSynchronizeFlag(true, machine.getMachineName());
	                logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
                }
                throw e;
            }
            return machine.getMachineName();
        }
    }
    
    /**
     * One machine's share of an identity store update, with the same unreachable-machine handling.
     */
    private class IdentityStoreUpdateTask implements Callable<String>
    {
        private ServerMachine machine = null;
        private String adminToken = null;

        public IdentityStoreUpdateTask(ServerMachine machine, String adminToken)
        {
            Args.checkForNull(machine,adminToken);
            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call()
        throws Exception
        {
            AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
            try
            {                
                client.updateIdentityStoreLocal();
            }
            catch (AdminClientException e)
            {
                // Flags an unreachable machine for synchronization before rethrowing.
                if (ExceptionUtil.contains(e, IOException.class))
                {
	                //Set synchronize flag
	                serverMachineManager.setSynchronizeFlag(true, machine.getMachineName());
	                logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
                }
                throw e;
            }
            return machine.getMachineName();
        }
    }

    /**
     * One machine's request to refresh its permissions, with the same unreachable-machine
     * handling.
     */
    private class PermissionRefreshTask implements Callable<String>
    {
    	    private ServerMachine machine = null;
        private String adminToken = null;

        public PermissionRefreshTask(ServerMachine machine, String adminToken)
        {
            Args.checkForNull(machine,adminToken);
            this.machine = machine;
            this.adminToken = adminToken;
        }

        @Override
        public String call()
        throws Exception
        {
            AdminClient client = new AdminClient(machine.getAdminURL(), adminToken);
            try
            {                
                client.refreshPermissionLocal();
            }
            catch (AdminClientException e)
            {   
                // Flags an unreachable machine for synchronization before rethrowing.
                if (ExceptionUtil.contains(e, IOException.class))
                {
	                //Set synchronize flag
	                serverMachineManager.setSynchronizeFlag(true, machine.getMachineName());
	                logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()));
                }
                throw e;
            }
            return machine.getMachineName();
        }
    }
    
    /*
     * Federate site
     */
    public class ServicesFederator extends Thread
    {
    	/**
    	 * Portal credentials captured while validating a new federated server.
    	 */
    	private String token;
    	private String referer;
    	
    	/*
    	 * String table, stored XOR-encoded
    	 */
    	private static final String[] STRINGS;
    	
    	static
    	{
    		String[] encoded = {"", ""};
    		STRINGS = new String[encoded.length];
    		for (int index = 0; index < encoded.length; index++)
    		{
    			// Same decoder as the outer table, with this class's own key sequence.
    			STRINGS[index] = decodeString(encoded[index], 3, 61, 117, 109, 110);
    		}
    	}
    	
    	public ServicesFederator(String token, String referer) 
    	{
    		Args.checkForNull(token);
    		Args.checkForNull(referer);
    		
    		this.token = token;
    		this.referer = referer;
    	}
    	
    	/**
    	 * Runs on its own thread, so it registers a fresh operation context carrying the token and
    	 * referer under the property names in its own STRINGS before federating; failures are only
    	 * logged at debug level.
    	 */
    	@Override
    	public void run() 
    	{
    		try 
        	{
    			//create a new operation context and pass the token
    			AdminOperationContext context = new AdminOperationContext();
    			context.setRequestProperty(STRINGS[0], this.token);
    			context.setRequestProperty(STRINGS[1], this.referer);
    			//run the federating code
    			AdminOperationContextManager.registerContext(context);
    			SiteManager.getInstance().getServiceManager().federate();
			} 
        	catch (Exception e) 
        	{
        		//blind fire
        		logger.debug(e);
			}
    	}
    }
    
    /*
     * Unfederate site
     */
    public class ServicesUnfederator extends Thread
    {
    	/**
    	 * Snapshot of the previous config, passed to unfederate.
    	 */
    	private SecurityConfig securityConfig;
    	private AdminOperationContext context;
    	
    	/*
    	 * String table, stored XOR-encoded
    	 */
    	private static final String[] STRINGS;
    	
    	static
    	{
    		String[] encoded = {"", ""};
    		STRINGS = new String[encoded.length];
    		for (int index = 0; index < encoded.length; index++)
    		{
    			STRINGS[index] = decodeString(encoded[index], 125, 116, 57, 32, 49);
    		}
    	}
    	
    	public ServicesUnfederator(SecurityConfig securityConfig) 
    	{
    		Args.checkForNull(securityConfig);
    		
    		this.securityConfig = securityConfig;
    		// The context is taken on the constructing thread; without one the constructor throws
    		// a RuntimeException.
    		this.context = AdminOperationContextManager.getContext();
    		
    		if(context == null)
    			throw new RuntimeException(STRINGS[0]);
    	}
    	
    	@Override
    	public void run() 
    	{
    		try 
        	{
    			//reuse the same context delivers the token
    			AdminOperationContextManager.attachCurrentThreadToContext(context);
    			// The captured context is attached first so that unfederate runs with the original
    			// request's context.
    			SiteManager.getInstance().getServiceManager().unfederate(securityConfig);
			} 
        	catch (Exception e) 
        	{
        		//blind fire
        		logger.debug(STRINGS[1] + e.getLocalizedMessage());
			}
    	}
    }
    
    /*
     * Restarts the publishing service in the background.
     */
    public class PublishingServiceRestarter extends Thread
    {
    	/*
    	 * String table, stored XOR-encoded
    	 */
    	private static final String[] STRINGS;
    	
    	static
    	{
    		String[] encoded = {"", "", "", ""};
    		STRINGS = new String[encoded.length];
    		for (int index = 0; index < encoded.length; index++)
    		{
    			STRINGS[index] = decodeString(encoded[index], 79, 125, 34, 114, 124);
    		}
    	}
    	
    	/**
    	 * Stops the one service named from STRINGS, waits 3000 ms, then starts it again; any
    	 * failure is only logged at debug level.
    	 */
    	@Override
    	public void run() 
    	{
    		try 
    		{
    			List<FQServiceName> list = new ArrayList<FQServiceName>();
        		list.add(new FQServiceName(STRINGS[1], STRINGS[0], STRINGS[3]));
        		SiteManager.getInstance().getServiceManager().stopServices(list);
        		Thread.sleep(3000);
				SiteManager.getInstance().getServiceManager().startServices(list);
			} 
    		catch (Exception e) 
    		{
    			logger.debug(STRINGS[2] + e.getLocalizedMessage());
			}
    	}
    }
}
