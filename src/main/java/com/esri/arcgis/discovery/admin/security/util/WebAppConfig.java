/*
 * Builds the file paths and management URL needed to regenerate two web application descriptor
 * files and to stop, start or reload deployed web application contexts through an HTTP management
 * handler. The constructor resolves every path from the home directory plus segments from the
 * decoded string table, and picks the admin URL from the local machine's registered admin URL or
 * from a default built from the web server's HTTP port. The update and reset methods copy template
 * descriptors from the source directory into the deploy directory and may splice in security
 * constraints produced by an XSL transform. They then stop three contexts, copy the descriptors
 * into the server and admin web apps, and start the same three contexts again. Every handler call
 * goes through the static invokeManageHandlerURL, which posts a context, an action and, when one
 * can be generated, an admin token.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web app config updaters.
 */
public class WebAppConfig {

    /**
     * Shared by all instances and by the static handler call; writes to the default admin log, etc
     * and stats directories.
     */
    private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * The path fields below are set once, in order, by the constructor; if it fails part way,
     * later fields stay null and String.valueOf turns them into the text "null" when other methods
     * build paths from them.
     */
    String settingsFilePath = null;
    String baseConfigDir = null;
    String configDir = null;
    String configXmlFile = null;
    String deployedConfigFile = null;
    String deployDir = null, sourceDir = null;
    String serverWebAppDir = null, adminWebAppDir = null;
    UserCredentials credentials = null;
    protected static final String WEB_XML_SECURITY_CONSTRAINT_XSL_FILE;
    protected static final String WEB_XML_SECURITY_CONSTRAINT_KEY;
    public static final String RELOAD = "";
    private static final String startAction;
    private static final String stopAction;
    private static final String adminContext;
    public static final String ARCGIS_REST_CONST = "";
    private static final String tokenContext;
    private static final String urlTemplate;
    public static final String MANAGE_HANDLER_CONTEXT = "";
    String adminUrl = null;
    /**
     * Lookup table of decoded constants, indexed by position; for example 0 and 4 name the two
     * descriptor templates and 2 and 3 the subdirectory and file name they are copied to inside
     * each web app.
     */
    private static final String[] strings;

    static {
        // Each constant is decoded by passing it through xorChars and then decryptToString, so
        // decoding depends only on its characters and length.
        WEB_XML_SECURITY_CONSTRAINT_KEY = decryptToString(xorChars(""));
        adminContext = decryptToString(xorChars(""));
        startAction = decryptToString(xorChars(""));
        stopAction = decryptToString(xorChars(""));
        tokenContext = decryptToString(xorChars(""));
        WEB_XML_SECURITY_CONSTRAINT_XSL_FILE = decryptToString(xorChars(""));
        // 41 entries, so indices 0 to 40 are valid; the methods below reference indices up to 40.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        String[] decoded = new String[encoded.length];
        // Entries are decoded independently; one entry's result does not depend on any other.
        for (int idx0 = 0; idx0 < encoded.length; idx0++) {
            decoded[idx0] = decryptToString(xorChars(encoded[idx0]));
        }
        strings = decoded;
        // Built once at class load as decoded prefix, then the HTTP port read from the web server
        // home directory, then decoded suffix, so a port change after loading is not picked up by
        // this class.
        urlTemplate = (new StringBuilder(decryptToString(xorChars("")))).append(String.valueOf(TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false)))).append(decryptToString(xorChars(""))).toString();
    }

    /**
     * Never throws: any failure is logged as a warning and the instance keeps whatever fields were
     * set before the failure.
     */
    public WebAppConfig() {
        try {
            baseConfigDir = (new StringBuilder(String.valueOf(PathFinder.getArcGISHomeDir()))).append(strings[13]).append(File.separator).append(strings[10]).append(File.separator).append(strings[18]).append(File.separator).append(strings[17]).toString();
            configDir = (new StringBuilder(String.valueOf(baseConfigDir))).append(File.separator).append(strings[8]).toString();
            File file = new File(configDir);
            // mkdirs also creates missing parents; the exception is thrown only when the directory
            // is absent and cannot be created, which skips all remaining path and URL setup.
            if (!file.exists() && !file.mkdirs())
                throw new Exception((new StringBuilder(String.valueOf(strings[9]))).append(configDir).append(strings[15]).toString());
            settingsFilePath = (new StringBuilder(String.valueOf(baseConfigDir))).append(File.separator).append(strings[19]).toString();
            configXmlFile = (new StringBuilder(String.valueOf(configDir))).append(File.separator).append(strings[21]).toString();
            // serverWebAppDir and adminWebAppDir share every segment except the last (20 versus
            // 12).
            serverWebAppDir = (new StringBuilder(String.valueOf(PathFinder.getArcGISHomeDir()))).append(strings[13]).append(File.separator).append(strings[22]).append(File.separator).append(strings[14]).append(File.separator).append(strings[16]).append(File.separator).append(strings[20]).toString();
            adminWebAppDir = (new StringBuilder(String.valueOf(PathFinder.getArcGISHomeDir()))).append(strings[13]).append(File.separator).append(strings[22]).append(File.separator).append(strings[14]).append(File.separator).append(strings[16]).append(File.separator).append(strings[12]).toString();
            sourceDir = (new StringBuilder(String.valueOf(PathFinder.getArcGISHomeDir()))).append(strings[13]).append(File.separator).append(strings[10]).append(File.separator).append(strings[18]).append(File.separator).append(strings[17]).toString();
            deployDir = (new StringBuilder(String.valueOf(sourceDir))).append(File.separator).append(strings[8]).toString();
            // Same file name (segment 3) that the redeploy steps use as the descriptor target
            // inside each web app.
            deployedConfigFile = (new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[3]).toString();
            SiteManager siteMgr = SiteManager.getInstance();
            String localHost = AGSIPUtil.getFQLocalHost();
            // The placeholder segment 11 in the template is replaced by the fully qualified local
            // host name; if the lookup returns null the template is used as it stands.
            String defaultUrl = localHost == null ? urlTemplate : urlTemplate.replace(strings[11], localHost);
            // On a configured site the URL registered for the local machine wins; a missing
            // machine, a null URL or a zero-length URL falls back to the default, as does an
            // unconfigured site.
            if (siteMgr.isSiteConfigured()) {
                ServerMachine localMachine = siteMgr.getServerMachineManager().getServerMachine(localHost);
                if (localMachine == null || localMachine.getAdminURL() == null || localMachine.getAdminURL().length() <= 0) {
                    adminUrl = (new StringBuilder(String.valueOf(defaultUrl))).toString();
                    return;
                } else
                    adminUrl = (new StringBuilder(String.valueOf(localMachine.getAdminURL()))).toString();
                return;
            }
            adminUrl = (new StringBuilder(String.valueOf(defaultUrl))).toString();
            return;
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, AgsadminLogCode.WEBAPPCONFIG_WARNING, ex);
            return;
        }
    }

    /**
     * Requires a security configuration; without one it fails before touching any file, and that
     * failure is rewrapped by the catch below like any other.
     */
    public void updateAndRedeployHandlers()
            throws SecurityConfigException {
        try {
            SecurityConfig securityConfig = SecurityFactory.getSecurityConfig();
            if (securityConfig == null)
                throw new SecurityConfigException(AgsadminLogCode.NULL_SEC_CFG_MSG.message());
            // Fresh templates overwrite the deploy copies first, so each run starts from the
            // template rather than from a previous run's spliced output.
            FileUtil.copyFile((new StringBuilder(String.valueOf(sourceDir))).append(File.separator).append(strings[0]).toString(), (new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[0]).toString(), true);
            FileUtil.copyFile((new StringBuilder(String.valueOf(sourceDir))).append(File.separator).append(strings[4]).toString(), (new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[4]).toString(), true);
            // With security disabled the templates are deployed unchanged.
            if (securityConfig.isSecurityEnabled()) {
                // Must run before the transform, which reads the XML file written here.
                writeSecurityConfigXml(securityConfig);
                // Only HTTP basic and digest modes get the security constraint spliced into the
                // descriptors.
                if (AuthenticationMode.HTTP_BASIC == securityConfig.getAuthMode() || AuthenticationMode.HTTP_DIGEST == securityConfig.getAuthMode()) {
                    String xslFile = (new StringBuilder(String.valueOf(sourceDir))).append(File.separator).append(WEB_XML_SECURITY_CONSTRAINT_XSL_FILE).toString();
                    String wxSec = Util.transformXML(configXmlFile, xslFile);
                    // The same transformed text replaces the key in both deploy descriptors.
                    Util.replaceTextInFile((new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[0]).toString(), WEB_XML_SECURITY_CONSTRAINT_KEY, wxSec);
                    Util.replaceTextInFile((new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[4]).toString(), WEB_XML_SECURITY_CONSTRAINT_KEY, wxSec);
                }
            }
            // Contexts are stopped in the order admin, RELOAD, token; a failing call throws and
            // skips every later step, including the starts.
            invokeManageHandlerURL(adminUrl, adminContext, stopAction);
            invokeManageHandlerURL(adminUrl, RELOAD, stopAction);
            invokeManageHandlerURL(adminUrl, tokenContext, stopAction);
            // Descriptors are copied only while the contexts are stopped; template 0 goes to the
            // server web app and template 4 to the admin web app.
            FileUtil.copyFile((new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[0]).toString(), (new StringBuilder(String.valueOf(serverWebAppDir))).append(File.separator).append(strings[2]).append(File.separator).append(strings[3]).toString(), true);
            FileUtil.copyFile((new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[4]).toString(), (new StringBuilder(String.valueOf(adminWebAppDir))).append(File.separator).append(strings[2]).append(File.separator).append(strings[3]).toString(), true);
            // Restarts the same three contexts in the same order they were stopped.
            invokeManageHandlerURL(adminUrl, adminContext, startAction);
            invokeManageHandlerURL(adminUrl, RELOAD, startAction);
            invokeManageHandlerURL(adminUrl, tokenContext, startAction);
        }
        catch (Exception ex) {
            logger.debug(ex.getLocalizedMessage());
            // The message is the failure text prefixed with string 1.
            throw new SecurityConfigException((new StringBuilder(String.valueOf(strings[1]))).append(ex.getMessage()).toString());
        }
    }

    /**
     * Same sequence as updateAndRedeployHandlers without the security step, so the plain templates
     * are deployed and no security configuration is needed.
     */
    public void resetAndRedeployHandlers()
            throws SecurityConfigException {
        try {
            FileUtil.copyFile((new StringBuilder(String.valueOf(sourceDir))).append(File.separator).append(strings[0]).toString(), (new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[0]).toString(), true);
            FileUtil.copyFile((new StringBuilder(String.valueOf(sourceDir))).append(File.separator).append(strings[4]).toString(), (new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[4]).toString(), true);
            invokeManageHandlerURL(adminUrl, adminContext, stopAction);
            invokeManageHandlerURL(adminUrl, RELOAD, stopAction);
            invokeManageHandlerURL(adminUrl, tokenContext, stopAction);
            FileUtil.copyFile((new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[0]).toString(), (new StringBuilder(String.valueOf(serverWebAppDir))).append(File.separator).append(strings[2]).append(File.separator).append(strings[3]).toString(), true);
            FileUtil.copyFile((new StringBuilder(String.valueOf(deployDir))).append(File.separator).append(strings[4]).toString(), (new StringBuilder(String.valueOf(adminWebAppDir))).append(File.separator).append(strings[2]).append(File.separator).append(strings[3]).toString(), true);
            invokeManageHandlerURL(adminUrl, adminContext, startAction);
            invokeManageHandlerURL(adminUrl, RELOAD, startAction);
            invokeManageHandlerURL(adminUrl, tokenContext, startAction);
        }
        catch (Exception ex) {
            logger.debug(ex.getLocalizedMessage());
            throw new SecurityConfigException((new StringBuilder(String.valueOf(strings[1]))).append(ex.getMessage()).toString());
        }
    }

    /**
     * Sends the RELOAD action for all three contexts, then blocks the caller for five seconds
     * (5000 ms) before logging completion.
     */
    public void redeployHandlers()
            throws SecurityConfigException {
        try {
            logger.debug(strings[40]);
            invokeManageHandlerURL(adminUrl, adminContext, RELOAD);
            invokeManageHandlerURL(adminUrl, RELOAD, RELOAD);
            invokeManageHandlerURL(adminUrl, tokenContext, RELOAD);
            Thread.sleep(5000L);
            logger.debug(strings[38]);
            return;
        }
        catch (Exception ex) {

            logger.debug(ex.getLocalizedMessage());
            throw new SecurityConfigException(AgsadminLogCode.REDEPLOY_APPS_MSG.params(ex.getMessage()).message());
        }
    }

    /**
     * Reloads only the RELOAD context, with no wait afterwards.
     */
    public void redeployRestHandlers()
            throws SecurityConfigException {
        try {
            logger.debug(strings[39]);
            invokeManageHandlerURL(adminUrl, RELOAD, RELOAD);
            logger.debug(strings[38]);
            return;
        }
        catch (Exception ex) {
            logger.debug(ex.getLocalizedMessage());
            throw new SecurityConfigException(AgsadminLogCode.REDEPLOY_APPS_MSG.params(ex.getMessage()).message());
        }
    }

    /**
     * Starts only the token context; a failure is logged at INFO and rethrown with the
     * token-service start message.
     */
    public void startTokenService()
            throws SecurityConfigException {
        try {
            invokeManageHandlerURL(adminUrl, tokenContext, startAction);
            logger.debug(strings[23]);
            return;
        }
        catch (Exception ex) {
            logger.log(Level.INFO, AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, new String[0]);
            logger.debug(ex.getLocalizedMessage());
            throw new SecurityConfigException(AgsadminLogCode.ERROR_START_TKN_SVC.params(ex.getMessage()).message());
        }
    }

    public void stopTokenService()
            throws SecurityConfigException {
        try {
            invokeManageHandlerURL(adminUrl, tokenContext, stopAction);
            logger.debug(strings[24]);
            return;
        }
        catch (Exception ex) {
            logger.log(Level.INFO, AgsadminLogCode.ERROR_STOPPING_TOKEN_SERVICE, new String[0]);
            logger.debug(ex.getLocalizedMessage());
            throw new SecurityConfigException(AgsadminLogCode.ERROR_STOP_TKN_SVC.params(ex.getMessage()).message());
        }
    }

    /**
     * Overwrites configXmlFile with a fresh document; getAuthTier and getAuthMode must be non-null
     * because their toString is called unconditionally.
     */
    private void writeSecurityConfigXml(SecurityConfig config)
            throws Exception {
        Document xmlDoc = XMLUtil.createNewXMLDocument(strings[17]);
        Element rootElem = xmlDoc.getDocumentElement();
        XMLUtil.createChildElement(rootElem, strings[36], Boolean.toString(config.isSecurityEnabled()));
        XMLUtil.createChildElement(rootElem, strings[25], config.getAuthTier().toString());
        XMLUtil.createChildElement(rootElem, strings[33], config.getAuthMode().toString());
        Element tmp;
        // Store sections are optional; each written one holds a type element (37) and a properties
        // element (28) holding the toString of all properties.
        if (config.getUserStoreConfig() != null) {
            tmp = XMLUtil.createChildElement(rootElem, strings[32], null);
            XMLUtil.createChildElement(tmp, strings[37], config.getUserStoreConfig().getType().toString());
            XMLUtil.createChildElement(tmp, strings[28], config.getUserStoreConfig().getAllProperties().toString());
        }
        if (config.getRoleStoreConfig() != null) {
            tmp = XMLUtil.createChildElement(rootElem, strings[27], null);
            XMLUtil.createChildElement(tmp, strings[37], config.getRoleStoreConfig().getType().toString());
            XMLUtil.createChildElement(tmp, strings[28], config.getRoleStoreConfig().getAllProperties().toString());
        }
        // The token manager section comes from the config store, not from the passed security
        // configuration.
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        if (store.getTokenManagerConfig() != null) {
            tmp = XMLUtil.createChildElement(rootElem, strings[26], null);
            XMLUtil.createChildElement(tmp, strings[37], store.getTokenManagerConfig().getType().toString());
            XMLUtil.createChildElement(tmp, strings[28], store.getTokenManagerConfig().getAllProperties().toString());
        }
        // Matches the splice condition in updateAndRedeployHandlers, so the XSL input carries this
        // nested element exactly when the constraint is used.
        if (AuthenticationMode.HTTP_BASIC.equals(config.getAuthMode()) || AuthenticationMode.HTTP_DIGEST.equals(config.getAuthMode())) {
            Element wxAuth = XMLUtil.createChildElement(rootElem, strings[29], null);
            Element wxwc = XMLUtil.createChildElement(wxAuth, strings[30], null);
            Element wxcol = XMLUtil.createChildElement(wxwc, strings[31], "");
            String role = strings[34];
            wxcol.setAttribute(strings[35], role);
        }
        XMLUtil.writeXMLDocument(xmlDoc, configXmlFile);
    }

    /**
     * Returns the response JSON as text; any null argument is rejected before a request is built.
     */
    public static String invokeManageHandlerURL(String urlString, String contextName, String action)
            throws Exception {
        if (urlString == null || contextName == null || action == null)
            throw new Exception(AgsadminLogCode.INV_URL_CTXNAME_AXN.message());
        // Parameters are keyed by segments 6 (context) and 5 (action).
        Map _p = new HashMap();
        _p.put(strings[6], contextName);
        _p.put(strings[5], action);
        try {
            try {
                // If token generation fails, the request is still sent, just without the token
                // parameter.
                String aToken = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
                _p.put(strings[7], aToken);
            }
            catch (Exception ex) {
                // do nothing
            }

            JSONObject response = HttpUtil.postPropsToURL(urlString, _p, null, null);
            // Throws when the response does not indicate success, so a returned string always
            // comes from a successful call.
            HttpUtil.assertResponseSuccess(response, urlString);
            return response.toString();
        }
        catch (Exception aE) {
            // Every failure becomes a plain Exception carrying only the message, so callers get
            // neither the original type nor the cause.
            throw new Exception(aE.getMessage());
        }
    }

    public static void main(String args[])
    {
        // The constructor does not throw, so the reset always runs, even with incomplete paths.
        WebAppConfig cfg = new WebAppConfig();
        try
        {
            cfg.resetAndRedeployHandlers();
        }
        catch(Exception ex)
        {
            System.out.println((new StringBuilder(String.valueOf(strings[1]))).append(ex.getMessage()).toString());
        }
    }

    // First step of decoding the encoded string constants: a single character is xor-ed with 9.
    private static char[] xorChars(String text) {
        char chars[] = text.toCharArray();
        // Inputs of any other length pass through unchanged.
        if (chars.length == 1)
            chars[0] ^= 9;

        return chars;
    }

    // Second step of decoding: every character is xor-ed with a key chosen by its position modulo 5.
    private static String decryptToString(char chars[]) {
        for (int i = 0; i < chars.length; i++) {
            // Keys by i % 5: 0 gives '>', 1 gives '!', 2 gives 'K', 3 gives 'f' and 4 gives a tab;
            // for example position 7 gives 7 % 5 = 2 and so 'K'.
            chars[i] ^= ((i % 5 != 0) ? ((i % 5 == 1) ? '!' : ((i % 5 == 2) ? 'K' : ((i % 5 == 3) ? 'f' : '\t'))) : '>');
        }

        // Interning makes equal decoded constants share a single String instance.
        return (new String(chars)).intern();
    }
}
