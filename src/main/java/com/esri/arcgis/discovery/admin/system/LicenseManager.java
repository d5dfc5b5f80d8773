/*
 * Answers licensing questions for the server from key-code files on disk: whether it is licensed,
 * which edition, level, data features and extensions apply, and which service and extension types
 * a basic edition may use. A lazily created shared instance builds the key-codes file path and a
 * far-future date in its constructor, then queryLicenses parses a CSV of license rows into a
 * License object. That License is cached with the file's modification time and rebuilt only when
 * the file's timestamp grows. The type checks and filters all go through queryLicenses, so they
 * see the same cached License. All string constants come from a static table filled at class load
 * by decode.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.CSVUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Manages licenses for ArcGIS Server
 */
public class LicenseManager {

    public static final String SERVER_LICENSE_NAME = "";
    /**
     * Static but assigned by each constructor run, so every new LicenseManager overwrites it; it
     * stays null if parsing failed on the first construction.
     */
    public static Date distantFuture;
    /**
     * Starts at 0 so the first queryLicenses call parses whenever the file reports a positive
     * timestamp; File.lastModified returns 0 for a missing file.
     */
    private long lastModifiedTime = 0;
    private File keyCodesFile = null;
    /**
     * Cached result of the last parse, shared by all callers of queryLicenses and replaced only
     * when the file changes.
     */
    private License license;
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());
    private static final String decodedKey;

    /**
     * Indexed from 0 to 29 by the methods below; each index is fixed, so reordering the
     * initializer changes what every lookup reads.
     */
    private static final String[] strings;

    static {
        // The array is filled completely before being published to the static field, so no method
        // can see a partly filled table.
        String[] decoded = new String[30];
        decodedKey = decode("");
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[15] = decode("");
        decoded[16] = decode("");
        decoded[17] = decode("");
        decoded[18] = decode("");
        decoded[19] = decode("");
        decoded[20] = decode("");
        decoded[21] = decode("");
        decoded[22] = decode("");
        decoded[23] = decode("");
        decoded[24] = decode("");
        decoded[25] = decode("");
        decoded[26] = decode("");
        decoded[27] = decode("");
        decoded[28] = decode("");
        decoded[29] = decode("");
        strings = decoded;
    }

    /**
     * Reverses the XOR encoding applied to the string constants.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so index
        // 7 uses key 106 and index 10 uses key 23; XOR is its own inverse, so the same routine
        // both encodes and decodes.
        char[] chars = encoded.toCharArray();
        for ( int index = 0; index < chars.length; index++ ) {
            int key;
            switch ( index % 5 ) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical pooled instance, so equal decoded constants share one
        // object.
        return new String(chars).intern();
    }

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization makes that creation happen once even under concurrent calls.
     */
    private static class LazyHolder {

        private static final LicenseManager INSTANCE = new LicenseManager();
    }

    public static LicenseManager getInstance() {

        return LazyHolder.INSTANCE;
    }

    /**
     * The constructor is public, so instances besides the shared one can be made, and each resets
     * the static distantFuture.
     */
    public LicenseManager() {
        try {

            keyCodesFile = new File(PathFinder.getKeyCodesDir(strings[2]) + File.separator + strings[4]);

            SimpleDateFormat format = new SimpleDateFormat(strings[3], Locale.US);

            distantFuture = format.parse(strings[1]);
        }
        catch (ParseException ex) {
            // A bad date format or value is only printed, leaving the object usable with a missing
            // far-future date.
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the key-codes file text contains the marker constant; a missing or
     * unreadable file is logged as not licensed and yields false.
     */
    public boolean isLicensed(String version) {
        try {
            return readKeyCodesFile(version).contains(strings[0]);
        }
        catch (AdminException ex) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVER_NOT_LICENSED, ex);
        }

        return false;
    }

    public String readKeyCodesFile(String version)
            throws AdminException {
        try {
            return FileUtil.readFileAsString(PathFinder.getKeyCodesDir(version) + File.separator + strings[5]);
        }
        catch (Exception ex) {
            // A missing file is reported as not licensed with no cause attached, while every other
            // read failure keeps the original exception as its cause.
            if ((ex instanceof FileNotFoundException)) {
                throw new AdminException(AgsadminLogCode.SERVER_NOT_LICENSED.message());
            }
            throw new AdminException(AgsadminLogCode.LIC_FILE_READ_ERROR.message(), ex);
        }
    }

    /**
     * Never returns normally: every path throws, and the catch wraps even the specific
     * AdminExceptions thrown above, so callers receive them as the cause of an outer
     * AdminException.
     */
    public static void throwInvalidLicenseException()
            throws AdminException {
        try {
            if (!OSUtil.isWindows()) {
                throw new AdminException(
                        AgsadminLogCode.MACHINE_INVALID_LICENSE_LINUX.params(PathFinder.getArcGISHomeDir() + strings[24])
                                .message());
            }

            // If either system property is absent, getProperty returns null and equalsIgnoreCase
            // throws, which the catch also wraps in an AdminException.
            if ((System.getProperty(strings[25]).equalsIgnoreCase(strings[27])) ||
                    (System.getProperty(strings[28]).equalsIgnoreCase(strings[26]))) {
                throw new AdminException(AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN_8.message());
            }
            throw new AdminException(AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN.message());
        }
        catch (Exception ex) {
            throw new AdminException(ex);
        }
    }

    /**
     * Synchronized so the timestamp check, the parse and the cached License are updated together
     * when several threads query at once.
     */
    public synchronized License queryLicenses(String version)
            throws AdminException {
        boolean flag = ServerDirectory.iterationGuard != 0;
        try {
            if (!keyCodesFile.exists()) {
                throwInvalidLicenseException();
            }
        }
        catch (Exception ex) {
            // Rethrows unchanged, so a missing file surfaces as the AdminException from
            // throwInvalidLicenseException.
            throw ex;
        }

        if (keyCodesFile.lastModified() > lastModifiedTime) {

            // The timestamp is recorded before parsing, so a failed parse is not retried until the
            // file changes again.
            lastModifiedTime = keyCodesFile.lastModified();

            license = new License();

            // Runs outside the try below, so version must contain both separators with at least
            // one character after the second; otherwise the split indexing throws directly to the
            // caller.
            String licenseVersion = version.split(strings[8])[0] + "" +
                    version.split(strings[19])[1].charAt(0);

            try {
                SimpleDateFormat format = new SimpleDateFormat(strings[17], Locale.US);

                CSVUtil csvUtil = new CSVUtil();

                csvUtil.parse(PathFinder.getKeyCodesDir(licenseVersion) + File.separator + strings[11]);

                String[] tokens = null;
                // Each row needs at least four columns for the expiration, and rows taken by the
                // data-feature branch need five.
                while ((tokens = csvUtil.getNextTokens()) != null) {
                    String featureName = tokens[0];
                    String featureVersion = tokens[1];

                    // An empty version column makes substring throw, which the catch below reports
                    // as a query error.
                    featureVersion = featureVersion.substring(0, featureVersion.length() - 1) + "" +
                            featureVersion.substring(featureVersion.length() - 1, featureVersion.length());

                    // A matching placeholder version is replaced by the derived licenseVersion,
                    // but only when licenseVersion matches the pattern.
                    if ((featureVersion.equalsIgnoreCase(strings[10])) &&
                            (licenseVersion.matches(strings[15]))) {
                        featureVersion = licenseVersion;
                    }

                    String expiration = tokens[3];

                    Date expirationDate = null;
                    // A sentinel expiration maps to the shared far-future date; any other value
                    // must parse with the row date format or the whole query fails.
                    if (expiration.equals(strings[9])) {
                        expirationDate = distantFuture;
                    } else {
                        expirationDate = format.parse(expiration);
                    }

                    String extensionInfo = null;
                    // The optional sixth column is used only when a row has exactly six tokens.
                    if (tokens.length == 6) {
                        extensionInfo = tokens[5];
                    }

                    // Rows are routed by feature name: some names set the edition, others set the
                    // level, names containing the data marker become data features, and everything
                    // else becomes an extension.
                    if (featureName.equals(strings[20])) {
                        license.setEdition(strings[16], expirationDate, featureVersion);
                    }
                    else if ((featureName.equals(strings[18])) ||
                            (featureName.equals(strings[21]))) {
                        license.setEdition(featureName, expirationDate, featureVersion);
                    }
                    else if (featureName.equals(strings[13])) {
                        license.setLevel(featureName, expirationDate, featureVersion);
                    }
                    else if (featureName.contains(strings[12])) {
                        if (featureName.equals(strings[22])) {
                            license.setLevel(strings[14], expirationDate, featureVersion);
                        }
                        else {
                            String thirdField = tokens[2];
                            String fifthField = tokens[4];

                            license.setDataFeature(featureName, expirationDate, featureVersion, thirdField, fifthField);
                        }
                    }
                    else {
                        license.setExtension(featureName, expirationDate, featureVersion, extensionInfo);
                    }
                    // When the directory's iteration guard is nonzero, only the first row is
                    // applied.
                    if (flag) {
                        break;
                    }
                }

                csvUtil.close();
            }
            catch (Exception ex) {
                // A failed parse leaves no License cached, instead of a partly filled one.
                license = null;

                if ((ex instanceof FileNotFoundException)) {
                    throw new AdminException(AgsadminLogCode.SERVER_NOT_LICENSED.message());
                }

                throw new AdminException(AgsadminLogCode.LIC_QUERY_ERROR.message(), ex);
            }
        }

        // Validation runs on every call, so a cached License is rechecked each time.
        license.checkLicense();
        return license;
    }

    public boolean isServiceTypeSupported(ServiceTypeInfo serviceType) throws Exception {
        // Any edition other than basic supports every service type; a basic edition supports only
        // the three types listed below.
        if (!queryLicenses(strings[23]).isEditionBasic()) {
            return true;
        }

        if (!serviceType.getName().equals(GISServiceTypes.GeoDataServer.toString()) &&
                !serviceType.getName().equals(GISServiceTypes.GeometryServer.toString()) &&
                !serviceType.getName().equals(GISServiceTypes.MapServer.toString())) {
            return false;
        }

        return true;
    }

    public boolean isExtensionTypeSupported(ExtensionTypeInfo extensionType) throws Exception {
        // Outside the basic edition every extension is allowed; basic allows only the
        // FeatureServer extension.
        if (!queryLicenses(strings[7]).isEditionBasic()) {
            return true;
        }

        if (!extensionType.getName().equals(GISServiceTypes.FeatureServer.toString())) {
            return false;
        }

        return true;
    }

    /**
     * Returns the input array itself when not basic; otherwise a new array of the allowed types in
     * their original order, which stops after the first element when the iteration guard is set.
     */
    public ServiceTypeInfo[] filterServiceTypes(ServiceTypeInfo[] types) throws Exception {
        boolean flag = ServerDirectory.iterationGuard != 0;
        if (queryLicenses(strings[29]).isEditionBasic()) {
            List<ServiceTypeInfo> list = new ArrayList();
            for (ServiceTypeInfo info : types) {
                if (info.getName().equals(GISServiceTypes.GeoDataServer
                        .toString())) {
                    list.add(info);
                }
                else if (info.getName().equals(GISServiceTypes.GeometryServer
                        .toString())) {
                    list.add(info);
                }
                else if (info.getName().equals(GISServiceTypes.MapServer
                        .toString())) {
                    list.add(info);
                }
                if (flag) break;
            }
            return (ServiceTypeInfo[]) list.toArray(new ServiceTypeInfo[0]);
        }

        return types;
    }

    public ExtensionTypeInfo[] filterExtensionTypes(ExtensionTypeInfo[] types) throws Exception {
        boolean flag = ServerDirectory.iterationGuard != 0;
        // Same rule as filterServiceTypes, keeping only FeatureServer entries for a basic edition
        // and returning the input array unchanged otherwise.
        if (queryLicenses(strings[6]).isEditionBasic()) {
            List<ExtensionTypeInfo> list = new ArrayList();
            for (ExtensionTypeInfo info : types) {
                if (info.getName().equals(GISServiceTypes.FeatureServer
                        .toString())) {
                    list.add(info);
                }
                if (flag) break;
            }
            return (ExtensionTypeInfo[]) list.toArray(new ExtensionTypeInfo[0]);
        }

        return types;
    }
}
