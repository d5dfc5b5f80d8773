package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.util.FileUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The file name extensions allowed for uploads. The list is text of extensions separated by commas,
 * semicolons or spaces (a leading dot is ignored, case does not matter). A file without an extension, or
 * with one not in the list, is refused; an empty or missing list allows nothing.
 */
public class FileExtensionWhitelist
{
    private final Set<String> extensions = new HashSet<String>();
    private final String name;

    /**
     * @param list the allowed extensions
     * @param name the name of the list: a system property of that name names more extensions to allow
     */
    public FileExtensionWhitelist(String list, String name)
    {
        this.name = name;
        String included = System.getProperty(name);
        if (included != null)
        {
            list = list == null ? included : list + "," + included;
        }
        if (list != null)
        {
            for (String part : list.split("[,;\\s]+"))
            {
                String extension = part.trim();
                if (extension.startsWith("."))
                {
                    extension = extension.substring(1);
                }
                if (!extension.isEmpty())
                {
                    extensions.add(extension.toLowerCase(Locale.ENGLISH));
                }
            }
        }
    }

    /** Throws when the file name's extension is not allowed. */
    public void assertValidExtension(String fileName) throws AdminException
    {
        String extension = fileName == null ? null : FileUtil.getFileExtension(fileName);
        if (extension == null || !extensions.contains(extension.toLowerCase(Locale.ENGLISH)))
        {
            throw new AdminException("The file '" + fileName + "' has an extension that " + name + " does not allow.");
        }
    }
}
