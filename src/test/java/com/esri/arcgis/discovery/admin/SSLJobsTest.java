package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.User;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSL certificates of a machine (SSLManager) with the JDK's keytool.
 */
public class SSLJobsTest
{
    private static SiteManager site;
    private static ServerMachine machine;
    private static File work;
    private static HttpServer admin;

    @BeforeClass
    public static void openSite() throws Exception
    {
        admin = TestSite.startAdminListener();
        site = TestSite.open();
        machine = TestSite.registerLocalMachine(site, admin);
        work = Files.createTempDirectory("ssl-job").toFile();
    }

    @AfterClass
    public static void closeAdmin()
    {
        admin.stop(0);
    }

    @Test
    public void certificatesOfAMachine() throws Exception
    {
        SSLManager.generateCertificate(null, null, -1, null, null, -1, machine, true);
        SSLManager.generateCertificate("second", null, 2048, null, "cn=second,o=test", 30, machine, false);
        List<String> aliases = SSLManager.listCertificates(machine);
        assertTrue(aliases.toString(), containsIgnoreCase(aliases, SSLManager.SELF_SIGNED_CERTIFICATE_ALIAS));
        assertTrue(aliases.toString(), containsIgnoreCase(aliases, "second"));
        assertEquals(SSLManager.SELF_SIGNED_CERTIFICATE_ALIAS,
            site.getServerMachineManager().getServerMachineConfig(machine.getMachineName()).getWebServerCertificateAlias());
        assertTrue(SSLManager.listCertificate("second", machine).toString().contains("CN=second"));

        String csr = SSLManager.generateCSR("second", machine);
        assertTrue(csr, csr.contains("BEGIN NEW CERTIFICATE REQUEST"));

        // a CA certificate and an existing PKCS12 store made with the JDK's keytool
        File p12 = new File(work, "existing.p12");
        keytool("-genkeypair", "-alias", "mine", "-keyalg", "RSA", "-keysize", "2048", "-dname", "cn=existing",
            "-validity", "10", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "p12pass",
            "-keypass", "p12pass");
        File cer = new File(work, "ca.cer");
        keytool("-exportcert", "-rfc", "-alias", "mine", "-keystore", p12.getPath(), "-storepass", "p12pass",
            "-file", cer.getPath());
        try (InputStream in = new FileInputStream(cer))
        {
            SSLManager.importCACertificate("rootca", machine, in, cer.getName());
        }
        try (InputStream in = new FileInputStream(p12))
        {
            SSLManager.importExistingCertificate("imported", "p12pass", machine, in, p12.getName());
        }
        aliases = SSLManager.listCertificates(machine);
        assertTrue(aliases.toString(), containsIgnoreCase(aliases, "rootca"));
        assertTrue(aliases.toString(), containsIgnoreCase(aliases, "imported"));
    }

    @Test
    public void keystorePasswordFollowsTheAdministratorPassword() throws Exception
    {
        SSLManager.generateCertificate(null, null, -1, null, null, -1, machine, true);
        User admin = new User(TestSite.ADMIN);
        admin.setPassword("second-pw");
        site.getSecurityManager().updateSuperUserAccount(admin);
        // the machine's keystore now opens with the new password only
        File keyStore = findKeyStore(new File(System.getProperty("discovery.configstore")));
        assertTrue(KeyStore.getInstance(keyStore, "second-pw".toCharArray())
            .containsAlias(SSLManager.SELF_SIGNED_CERTIFICATE_ALIAS.toLowerCase()));
        try
        {
            KeyStore.getInstance(keyStore, TestSite.ADMIN_PASSWORD.toCharArray());
            fail("the keystore opened with the old password");
        }
        catch (IOException expected)
        {
        }
        assertTrue(containsIgnoreCase(SSLManager.listCertificates(machine), SSLManager.SELF_SIGNED_CERTIFICATE_ALIAS));
    }

    private static File findKeyStore(File dir)
    {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files)
        {
            File found = f.isDirectory() ? findKeyStore(f) : f.getName().equals(SSLManager.KEYSTORE_FILENAME) ? f : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static boolean containsIgnoreCase(List<String> list, String value)
    {
        for (String s : list)
        {
            if (s.equalsIgnoreCase(value))
            {
                return true;
            }
        }
        return false;
    }

    private static void keytool(String... args) throws Exception
    {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }
}
