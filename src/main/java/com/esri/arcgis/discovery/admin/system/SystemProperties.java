package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Models a set of supporting administrative system properties  of an ArcGIS for Server site.
 * The methods for this class are used by operations in {@link SystemManager}.
 *  
 */
public class SystemProperties extends JSONObject
{
	/**Key for Web context URL property.**/
	public static final String WEB_CONTEXT_URL = "WebContextURL";
	/**
	 * Key for push identity to database property.
	 * true -push users and roles to database.
	 * false-don't push users/roles to database.
	 */
	public static final String PUSH_IDENTITY_TO_DATABASE = "pushIdentityToDatabase";
	/** Key for accepted message format property. **/
	public static final String MESSAGE_FORMAT  = "messageFormat";
	/** Key for accepted SOAP message version property. **/
	public static final String MESSAGE_VERSION = "messageVersion";
	/** Key for property to set service to be suspended at start-up. **/
	public static final String SUSPEND_SERVICE = "suspendServiceAtStartup";
	/** Key for property to set time in seconds to suspend a service at start-up. **/
	public static final String SUSPEND_DURATION = "suspendDuration";
	/**
	 * Key for begin port number phase range for Java services.
	 * Applicable only in conjunction with END_PORT.
	 *
	 */
	public static final String BEGIN_PORT        = "javaExtsBeginPort";
	/**Key for end port number phase range for Java services.**/
	public static final String END_PORT          = "javaExtsEndPort";
	/** Key to set Password for JPIP-protected images. **/
	public static final String JPIP_PASSWORD = "JPIPPassword";
	/**
	 * Key for disabling IP address info in logs property.
	 */
	public static final String DISABLE_IP_INFO_IN_LOGS = "disableIPLogging";
	/**
	 * Key for disable administrative directory cache property. 
	 * A missing value is treated as false, which means admin directory cache is enabled.
	 */
	public static final String DISABLE_ADMIN_DIRECTORY_CACHE = "DisableAdminDirectoryCache";
	/** Key for size of https tile request cache property. **/
	public static final String CACHE_SIZE_FOR_SECURE_TILE_REQUESTS = "CacheSizeForSecureTileRequests";
	/**
	 * Key for copy configuration store to local directory when admin API is down property.
	 */
	public static final String READ_ONLY_MODE_COPY_CONFIG_LOCAL = "readOnlyModeCopyConfigLocal";
	/**
	 * Key for restart all services when admin API is restored from read only property.
	 */
	public static final String READ_ONLY_MODE_RESTART_SERVICES = "readOnlyModeRestartServices";
	/**the number of minutes that server will cache user roles and properties.**/
	public static final String MINUTES_TO_CACHE_USERS_AND_ROLES = "minutesToCacheUsersAndRoles";
	/**
	 * The max percentage of compute cores on the server machine for running spark jobs.
	 */
	public static final String SPARK_MAX_ALLOWED_CORES = "percentageMaxAllowedComputeCores";
	/**
	 * The max percentage of compute memory on the server machine for running spark jobs.
	 */
	public static final String SPARK_MAX_ALLOWED_MEMORY = "percentageMaxAllowedComputeMemory";

	private Logger logger = LoggerFactory.getAdminLogger(
						PathFinder.getDefaultLogHomeDir(),
						PathFinder.getEtcDir(false),
						PathFinder.getDefaultStatsDir());
	
	/** initialize system properties with no content */
	public SystemProperties()
	{
		super();
	}
	
	/**
	 * constructs a new system properties object with the given content
	 * @param content the initializing content for this system properties object
	 * @throws AdminException
	 */
	public SystemProperties(String content) throws AdminException 
	{
		this(content, false);
	}
	
	/**
	 * For Internal use only.
	 * constructs a new system properties object with the given content
	 * @param content the initializing content for this system properties object
	 * @param  encryptJPIPPassword - if the JPIP password must be encrypted
	 * @throws AdminException
	 */
	public SystemProperties(String content, boolean encryptJPIPPassword) throws AdminException 
	{
		super(content);
		if(encryptJPIPPassword)
		{
			try
			{
				String jpipPassword = this.optString(strings[0]);
				if(null != jpipPassword && 0 < jpipPassword.length())
				{
					String encryptedPassword = new Cryptographer().encrypt(jpipPassword);
					this.put(strings[1], encryptedPassword);
				}
			}
			catch(Exception e)
			{
				throw new AdminException(e);
			}
		}		
	}

	/** Validates this system properties
	 */
	public void validate() throws AdminException
	{
		try
		{

			// validate javaExtsBeginPort and javaExtsEndPort
			if(has(strings[14]) && !has(strings[5])) { throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_UNSPECIFIED); }

			if(has(strings[16]) && !has(strings[12])) { throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_UNSPECIFIED); }

			if(has(strings[6]))
			{
				int beginPort = getInt(strings[4]);
				int endPort = getInt(strings[10]);
				if( (65535 <= beginPort) || (65535 < endPort) )
				{
					throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_INVALID);
				}
				else if( beginPort >= endPort )
				{
					throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_INVALID);					
				}
			}
			
			// value must be an integer
			if(has(strings[3]))
			{
				getInt(strings[2]);
			}
			
			// percentage must be in (0, 80]
			if(has(strings[9]))
			{
				int percentage = getInt(strings[11]); 
				if(percentage <= 0 || percentage > 80)
					throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_INVALID_VALUE.params(strings[13]));
			}

			// percentage must be in (0, 80]
			if(has(strings[8]))
			{
				int percentage = getInt(strings[15]); 
				if(percentage <= 0 || percentage > 80)
					throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_INVALID_VALUE.params(strings[7]));
			}
		}
		catch(AdminException e)
		{
			throw e;
		}
	}
	
	/**
	 * Gets a boolean value indicating whether the administrative directory cache is disabled.
	 * @return true if the administrative directory cache is disabled, false otherwise or on any failure.
	 */
	public static boolean checkDisableAdminDirectoryCache() 
	{
		try
		{
			Object obj = SiteManager.getInstance().getSystemManager().getProperties().get(strings[17]);
			if(obj.equals(true) || strings[18].equals(obj.toString()))
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			// property missing or site not available: treat as not disabled
		}
		return false;
	}

	private static final String[] strings = new String[]
	{
		"%]#vN&\bz\\su\t~Q[)\u000f|t`},",
		"qzE\\b3eua\\J",
		". b(w6-",
		"~$Z.H &Y$F#\u000f$i1\u001a7p(\u000e\f:I<S$7&x\u0018zO\u0011;5",
		".\bn?_\u0019\"S\u0001'Pu",
		"\u0005;We\"\u007f$:}> ",
		"\u001dCIB.V",
		"8n3|o}},(+),\u0001*7-+#x5>8>~kk/",
		"3('*p{)/?l$qy ~",
		">/s....%s\u007f||,.,",
		">>&>}&/8#8\u007f\u001b\u001f\u007fz{::`\u001d\u001a&$",
		"\u001a[! \u0001\u0003",
		"2\u0007:\n$L,\u0005`$.c!C57\f;\u0013*(",
		"73?:$x!}\"-88;-ti0/~p( ",
		"+1&)8n<w!)89/,ss76z(oc&#1'9",
		"*';o=>7s$){)",
		";\"\u0016?+ ,gx%;.h",
		"64=6\u00145\"\u0014*89\u0006/,\b",
		"\u001d\u001b\u001d\u0014]W\u001c\u000f",
	};
}
