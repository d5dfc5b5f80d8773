package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archive helpers.
 */
public class ZipUtil
{
    /**
     * Extracts the archive into the directory. Entries that would land outside the directory are refused.
     */
    public static void unzip(String zipFile, String targetDir) throws IOException
    {
        File target = new File(targetDir).getCanonicalFile();
        target.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile)))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                File out = new File(target, entry.getName()).getCanonicalFile();
                if (!out.toPath().startsWith(target.toPath()))
                {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out))
                {
                    zip.transferTo(os);
                }
            }
        }
    }
}
