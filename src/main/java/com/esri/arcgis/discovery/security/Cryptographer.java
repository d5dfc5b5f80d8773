package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Encrypts and decrypts secrets (passwords and the like) with this installation's own key.
 * The key is a random AES key kept in the file cryptographer.key of the etc directory; it is made
 * on first use.
 */
public class Cryptographer extends AESCryptographer
{
    /** Marks a value as encrypted where plain and encrypted values may both occur. */
    public static final String PREFIX = "{crypt}";

    private static final String KEY_FILE = "cryptographer.key";
    private static String installationKey;

    public Cryptographer()
    {
        super(installationKey());
    }

    /**
     * Decrypts a value that starts with PREFIX; any other value is returned as it is.
     */
    public String decryptWithPrefix(String value)
    {
        if (value != null && value.startsWith(PREFIX))
        {
            return decrypt(value.substring(PREFIX.length()));
        }
        return value;
    }

    private static synchronized String installationKey()
    {
        if (installationKey == null)
        {
            File file = new File(PathFinder.getEtcDir(false), KEY_FILE);
            try
            {
                if (!file.exists())
                {
                    file.getParentFile().mkdirs();
                    try
                    {
                        Files.write(file.toPath(), KeyGen.generateRandomAESKey().getBytes(StandardCharsets.US_ASCII),
                                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                        file.setReadable(false, false);
                        file.setReadable(true, true);
                        file.setWritable(false, false);
                        file.setWritable(true, true);
                    }
                    catch (FileAlreadyExistsException e)
                    {
                        // made by another process meanwhile: use that one
                    }
                }
                String key = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
                if (key.isEmpty())
                {
                    throw new IllegalStateException("The key file is empty: " + file);
                }
                installationKey = key;
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot read or create the key file " + file, e);
            }
        }
        return installationKey;
    }
}
