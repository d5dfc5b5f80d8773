package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

/**
 * The SSL certificates of this machine's web server, kept in the web server's keystore
 * (webserver/conf/ + SSLManager.KEYSTORE_FILENAME, PKCS12) whose password is in the file KEYSTORE_PASS_FILE_PATH.
 * The methods named NoSync work on this machine only and tell no other machine or config store. Keys are made
 * with the JDK's keytool, read and removed with java.security.KeyStore.
 */
public class CertificateManager
{
    /** File holding the keystore password. */
    public static String KEYSTORE_PASS_FILE_PATH = PathFinder.getEtcDir(false) + File.separator + "keystore.pass";

    private static final String KEYSTORE_TYPE = "PKCS12";
    private static final int KEY_SIZE = 2048;

    /**
     * Makes a new keystore password, writes it to the pass file (readable by the owner only) and makes a new
     * keystore holding the default self-signed certificate. A keystore left from an earlier pass file is
     * replaced, as its password is lost. Returns the password.
     */
    public static String generatePassFileAndDefaultSSLCertificateNoSync() throws AdminException
    {
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        String pass = HexFormat.of().formatHex(random);
        try
        {
            File passFile = new File(KEYSTORE_PASS_FILE_PATH);
            passFile.getParentFile().mkdirs();
            FileUtil.writeStringToFile(passFile.getPath(), pass, true);
            passFile.setReadable(false, false);
            passFile.setWritable(false, false);
            passFile.setReadable(true, true);
            passFile.setWritable(true, true);
        }
        catch (Exception e)
        {
            throw new AdminException(AgsadminLogCode.GENERATE_CERTIFICATE_FAILED, e);
        }
        new File(getKeystorePath()).delete();
        generateDefaultSSLCertificateNoSync(pass);
        return pass;
    }

    /**
     * Makes the default self-signed certificate of this machine in the keystore (a new keystore when there is
     * none): alias SSLManager.SELF_SIGNED_CERTIFICATE_ALIAS, the machine's full name as common name and DNS name.
     */
    public static void generateDefaultSSLCertificateNoSync(String keystorePass) throws AdminException
    {
        String host = IPUtil.getFQLocalHost();
        File keystore = new File(getKeystorePath());
        keystore.getParentFile().mkdirs();
        List<String> command = new ArrayList<String>();
        command.add(getKeytoolPath());
        command.add("-genkeypair");
        command.add("-noprompt");
        command.add("-alias");
        command.add(SSLManager.SELF_SIGNED_CERTIFICATE_ALIAS);
        command.add("-keyalg");
        command.add(SSLManager.DEFAULT_KEY_ALGORITHM);
        command.add("-keysize");
        command.add(Integer.toString(KEY_SIZE));
        command.add("-validity");
        command.add(Integer.toString(SSLManager.SELF_SIGNED_CERTIFICATE_VALIDITY));
        command.add("-dname");
        command.add(String.format(SSLManager.SELF_SIGNED_CERTIFICATE_DNAME, host));
        command.add("-ext");
        command.add("SAN=dns:" + host);
        command.add("-keystore");
        command.add(keystore.getPath());
        command.add("-storetype");
        command.add(KEYSTORE_TYPE);
        // the password goes through the environment, not the command line
        command.add("-storepass:env");
        command.add("KEYSTORE_PASS");
        command.add("-keypass:env");
        command.add("KEYSTORE_PASS");
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("KEYSTORE_PASS", keystorePass);
        try
        {
            ProcessUtil.waitForProcessExec(builder);
        }
        catch (Exception e)
        {
            throw new AdminException(AgsadminLogCode.GENERATE_CERTIFICATE_FAILED, e);
        }
    }

    /**
     * Describes the certificate with that alias: alias, subject, issuer, valid from, valid until, and (index 5)
     * its DNS names, comma-separated.
     */
    public static List<String> listSSLCertificateNoSync(String alias, String keystorePass) throws AdminException
    {
        KeyStore keystore = loadKeystore(keystorePass);
        try
        {
            Certificate c = keystore.getCertificate(alias);
            if (!(c instanceof X509Certificate))
            {
                throw new AdminException(AgsadminLogCode.CERTIFICATE_NOT_FOUND);
            }
            X509Certificate cert = (X509Certificate) c;
            List<String> details = new ArrayList<String>();
            details.add(alias);
            details.add(cert.getSubjectX500Principal().getName());
            details.add(cert.getIssuerX500Principal().getName());
            details.add(cert.getNotBefore().toString());
            details.add(cert.getNotAfter().toString());
            StringBuilder dnsNames = new StringBuilder();
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null)
            {
                for (List<?> altName : altNames)
                {
                    // type 2 is a DNS name
                    if (Integer.valueOf(2).equals(altName.get(0)))
                    {
                        if (dnsNames.length() > 0)
                        {
                            dnsNames.append(',');
                        }
                        dnsNames.append(altName.get(1));
                    }
                }
            }
            details.add(dnsNames.toString());
            return details;
        }
        catch (AdminException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AdminException(AgsadminLogCode.CERTIFICATE_NOT_FOUND, e);
        }
    }

    /**
     * Removes the certificate with that alias from the keystore. The key of a key entry must open with keyPass.
     */
    public static void deleteSSLCertificateNoSync(String alias, String keystorePass, String keyPass) throws AdminException
    {
        KeyStore keystore = loadKeystore(keystorePass);
        try
        {
            if (!keystore.containsAlias(alias))
            {
                throw new AdminException(AgsadminLogCode.CERTIFICATE_NOT_FOUND);
            }
            if (keystore.isKeyEntry(alias))
            {
                keystore.getKey(alias, keyPass.toCharArray());
            }
            keystore.deleteEntry(alias);
            try (OutputStream out = new FileOutputStream(getKeystorePath()))
            {
                keystore.store(out, keystorePass.toCharArray());
            }
        }
        catch (AdminException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AdminException(AgsadminLogCode.REMOVE_CERTIFICATE_FAILED, e);
        }
    }

    /**
     * Makes the web server's SSL connector listen on httpsPort with the certificate certAlias (null: the
     * default one) of the keystore keystoreFile (null: the web server's keystore).
     */
    public static void updateWebServerSSLConfig(int httpsPort, String keystorePass, String certAlias, String keystoreFile)
        throws AdminException
    {
        try
        {
            TomcatUtil.updateSSLConfig(httpsPort, keystoreFile == null ? getKeystorePath() : keystoreFile, KEYSTORE_TYPE,
                keystorePass, certAlias == null ? SSLManager.SELF_SIGNED_CERTIFICATE_ALIAS : certAlias,
                PathFinder.getWebServerHomeDir(false));
        }
        catch (Exception e)
        {
            throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED, e);
        }
    }

    private static KeyStore loadKeystore(String keystorePass) throws AdminException
    {
        try
        {
            return KeyStore.getInstance(new File(getKeystorePath()), keystorePass.toCharArray());
        }
        catch (Exception e)
        {
            throw new AdminException(AgsadminLogCode.CERTIFICATE_NOT_FOUND, e);
        }
    }

    private static String getKeystorePath()
    {
        return PathFinder.getWebServerHomeDir(false) + File.separator + "conf" + File.separator
            + SSLManager.KEYSTORE_FILENAME;
    }

    private static String getKeytoolPath()
    {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator
            + (OSUtil.isWindows() ? "keytool.exe" : "keytool");
    }
}
