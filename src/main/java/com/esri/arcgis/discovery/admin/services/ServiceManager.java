package com.esri.arcgis.discovery.admin.services;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.util.FileExtensionWhitelist;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import java.util.Arrays;
import java.util.List;

public class ServiceManager implements ResourceManager {

  /**
   * Specifies the ID of the portal.
   */
	public static final String PORTAL_TID = "";

  /**
   * Specifies the config store.
   */
	private ConfigStore configStore = null;

  /**
   * Specifies the cluster manager.
   */
	private ClusterManager clusterManager = null;

  /**
   * Specifies the site manager.
   */
	private SiteManager siteManager = null;

  /**
   * Specifies the server machine manager.
   */
	private ServerMachineManager serverMachineManager = null;
	
	/**
	 * Specifies the Product License
	 */
	private License license = null; 

  /**
   * Specifies the application logger.
   */
	protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());

  /**
   * Admin property given in minutes, held in milliseconds.
   */
	private long lockTimeoutMillis =
	  Long.parseLong(AdminProperties.get(st[83])) * 60 * 1000;

	private long connectTimeout =
	  Long.parseLong(AdminProperties.get(st[82]));

	private long maxConnections =
	  Long.parseLong(AdminProperties.get(st[78]));

	private long pollIntervalMillis =
	  Long.parseLong(AdminProperties.get(st[81]));

	private String adminUser =
	  AdminProperties.get(st[80]);

	private String adminPassword;

  /**
   * Specifies the system property for the whitelist.
   */
	public static final String ITEMINFO_WHITELIST_SYSTEM_PROPERTY = "";

  /**
   * Specifies the file extension whitelist.
   */
	FileExtensionWhitelist fileExtensionWhitelist = new FileExtensionWhitelist(
	    AdminProperties.get(st[79]),"");

  /**
   * Specifies the service manager-provider factory.
   */
  private ServiceManagementProviderFactory providerFactory;

  /**
   * Fixed list of ten strings decoded in the static initializer.
   */
  private static final List<String> configKeys;

  private static final String[] st;

  static {
    st = new String[90];
    st[0] = unscrambleToString(toScrambledChars(""));
    st[1] = unscrambleToString(toScrambledChars(""));
    st[2] = unscrambleToString(toScrambledChars(""));
    st[3] = unscrambleToString(toScrambledChars(""));
    st[4] = unscrambleToString(toScrambledChars(""));
    st[5] = unscrambleToString(toScrambledChars(""));
    st[6] = unscrambleToString(toScrambledChars(""));
    st[7] = unscrambleToString(toScrambledChars(""));
    st[8] = unscrambleToString(toScrambledChars(""));
    st[9] = unscrambleToString(toScrambledChars(""));
    st[10] = unscrambleToString(toScrambledChars(""));
    st[11] = unscrambleToString(toScrambledChars(""));
    st[12] = unscrambleToString(toScrambledChars(""));
    st[13] = unscrambleToString(toScrambledChars(""));
    st[14] = unscrambleToString(toScrambledChars(""));
    st[15] = unscrambleToString(toScrambledChars(""));
    st[16] = unscrambleToString(toScrambledChars(""));
    st[17] = unscrambleToString(toScrambledChars(""));
    st[18] = unscrambleToString(toScrambledChars(""));
    st[19] = unscrambleToString(toScrambledChars(""));
    st[20] = unscrambleToString(toScrambledChars(""));
    st[21] = unscrambleToString(toScrambledChars(""));
    st[22] = unscrambleToString(toScrambledChars(""));
    st[23] = unscrambleToString(toScrambledChars(""));
    st[24] = unscrambleToString(toScrambledChars(""));
    st[25] = unscrambleToString(toScrambledChars(""));
    st[26] = unscrambleToString(toScrambledChars(""));
    st[27] = unscrambleToString(toScrambledChars(""));
    st[28] = unscrambleToString(toScrambledChars(""));
    st[29] = unscrambleToString(toScrambledChars(""));
    st[30] = unscrambleToString(toScrambledChars(""));
    st[31] = unscrambleToString(toScrambledChars(""));
    st[32] = unscrambleToString(toScrambledChars(""));
    st[33] = unscrambleToString(toScrambledChars(""));
    st[34] = unscrambleToString(toScrambledChars(""));
    st[35] = unscrambleToString(toScrambledChars(""));
    st[36] = unscrambleToString(toScrambledChars(""));
    st[37] = unscrambleToString(toScrambledChars(""));
    st[38] = unscrambleToString(toScrambledChars(""));
    st[39] = unscrambleToString(toScrambledChars(""));
    st[40] = unscrambleToString(toScrambledChars(""));
    st[41] = unscrambleToString(toScrambledChars(""));
    st[42] = unscrambleToString(toScrambledChars(""));
    st[43] = unscrambleToString(toScrambledChars(""));
    st[44] = unscrambleToString(toScrambledChars(""));
    st[45] = unscrambleToString(toScrambledChars(""));
    st[46] = unscrambleToString(toScrambledChars(""));
    st[47] = unscrambleToString(toScrambledChars(""));
    st[48] = unscrambleToString(toScrambledChars(""));
    st[49] = unscrambleToString(toScrambledChars(""));
    st[50] = unscrambleToString(toScrambledChars(""));
    st[51] = unscrambleToString(toScrambledChars(""));
    st[52] = unscrambleToString(toScrambledChars(""));
    st[53] = unscrambleToString(toScrambledChars(""));
    st[54] = unscrambleToString(toScrambledChars(""));
    st[55] = unscrambleToString(toScrambledChars(""));
    st[56] = unscrambleToString(toScrambledChars(""));
    st[57] = unscrambleToString(toScrambledChars(""));
    st[58] = unscrambleToString(toScrambledChars(""));
    st[59] = unscrambleToString(toScrambledChars(""));
    st[60] = unscrambleToString(toScrambledChars(""));
    st[61] = unscrambleToString(toScrambledChars(""));
    st[62] = unscrambleToString(toScrambledChars(""));
    st[63] = unscrambleToString(toScrambledChars(""));
    st[64] = unscrambleToString(toScrambledChars(""));
    st[65] = unscrambleToString(toScrambledChars(""));
    st[66] = unscrambleToString(toScrambledChars(""));
    st[67] = unscrambleToString(toScrambledChars(""));
    st[68] = unscrambleToString(toScrambledChars(""));
    st[69] = unscrambleToString(toScrambledChars(""));
    st[70] = unscrambleToString(toScrambledChars(""));
    st[71] = unscrambleToString(toScrambledChars(""));
    st[72] = unscrambleToString(toScrambledChars(""));
    st[73] = unscrambleToString(toScrambledChars(""));
    st[74] = unscrambleToString(toScrambledChars(""));
    st[75] = unscrambleToString(toScrambledChars(""));
    st[76] = unscrambleToString(toScrambledChars(""));
    st[77] = unscrambleToString(toScrambledChars(""));
    st[78] = unscrambleToString(toScrambledChars(""));
    st[79] = unscrambleToString(toScrambledChars(""));
    st[80] = unscrambleToString(toScrambledChars(""));
    st[81] = unscrambleToString(toScrambledChars(""));
    st[82] = unscrambleToString(toScrambledChars(""));
    st[83] = unscrambleToString(toScrambledChars(""));
    st[84] = unscrambleToString(toScrambledChars(""));
    st[85] = unscrambleToString(toScrambledChars(""));
    st[86] = unscrambleToString(toScrambledChars(""));
    st[87] = unscrambleToString(toScrambledChars(""));
    st[88] = unscrambleToString(toScrambledChars(""));
    st[89] = unscrambleToString(toScrambledChars(""));

    String[] keys = new String[10];
    keys[0] = unscrambleToString(toScrambledChars(""));
    keys[1] = unscrambleToString(toScrambledChars(""));
    keys[2] = unscrambleToString(toScrambledChars(""));
    keys[3] = unscrambleToString(toScrambledChars(""));
    keys[4] = unscrambleToString(toScrambledChars(""));
    keys[5] = unscrambleToString(toScrambledChars(""));
    keys[6] = unscrambleToString(toScrambledChars(""));
    keys[7] = unscrambleToString(toScrambledChars(""));
    keys[8] = unscrambleToString(toScrambledChars(""));
    keys[9] = unscrambleToString(toScrambledChars(""));
    configKeys = Arrays.asList(keys);
  }

}
