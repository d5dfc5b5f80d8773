package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * File and directory helpers. Text is read and written as UTF-8.
 */
public class FileUtil
{
    /** Reads the whole file as text. Throws FileNotFoundException when it is missing. */
    public static String readFileAsString(String path) throws IOException
    {
        return new String(readFileAsBytes(path), StandardCharsets.UTF_8);
    }

    /** Reads the whole file. Throws FileNotFoundException when it is missing. */
    public static byte[] readFileAsBytes(String path) throws IOException
    {
        try (InputStream in = new FileInputStream(path))
        {
            return in.readAllBytes();
        }
    }

    /** The settings in the file; empty when the file does not exist. */
    public static Properties readProperties(File file) throws IOException
    {
        Properties properties = new Properties();
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                properties.load(in);
            }
        }
        return properties;
    }

    /** Writes the settings to the file, creating missing parent directories. */
    public static void writeProperties(File file, Properties properties) throws IOException
    {
        makeParentDirs(file);
        try (OutputStream out = new FileOutputStream(file))
        {
            properties.store(out, null);
        }
    }

    /**
     * Writes the text to the file, creating missing parent directories. When overwrite is false and the file
     * exists, an IOException is thrown.
     */
    public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException
    {
        File file = new File(path);
        if (file.exists() && !overwrite)
        {
            throw new IOException("File already exists: " + path);
        }
        makeParentDirs(file);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            writer.write(content);
        }
    }

    /** Copies the input to the output, then closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        try (in; out)
        {
            in.transferTo(out);
        }
    }

    /**
     * Copies a file. When the target is an existing directory the file goes into it under its own name.
     * When overwrite is false and the target file exists, an IOException is thrown.
     */
    public static void copyFile(String source, String target, boolean overwrite) throws IOException
    {
        File from = new File(source);
        File to = new File(target);
        if (to.isDirectory())
        {
            to = new File(to, from.getName());
        }
        if (to.exists() && !overwrite)
        {
            throw new IOException("File already exists: " + to.getAbsolutePath());
        }
        makeParentDirs(to);
        try (InputStream in = new FileInputStream(from))
        {
            copy(in, new FileOutputStream(to));
        }
        to.setLastModified(from.lastModified());
    }

    /** Copies a directory tree, overwriting files that exist in the target. */
    public static void copyDir(String source, String target) throws IOException
    {
        copyDir(source, target, true, null);
    }

    /** Copies a directory tree; existing target files are overwritten only when overwrite is true. */
    public static void copyDir(String source, String target, boolean overwrite) throws IOException
    {
        copyDir(source, target, overwrite, null);
    }

    /**
     * Copies a directory tree; only files and directories the filter accepts (all when it is null) are copied.
     * Existing target files are overwritten only when overwrite is true, else they are left as they are.
     */
    public static void copyDir(String source, String target, boolean overwrite, FileFilter filter) throws IOException
    {
        File from = new File(source);
        if (!from.isDirectory())
        {
            throw new IOException("Not a directory: " + source);
        }
        File to = new File(target);
        if (!to.isDirectory() && !to.mkdirs())
        {
            throw new IOException("Cannot create directory: " + target);
        }
        File[] children = from.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (filter != null && !filter.accept(child))
            {
                continue;
            }
            File dest = new File(to, child.getName());
            if (child.isDirectory())
            {
                copyDir(child.getAbsolutePath(), dest.getAbsolutePath(), overwrite, filter);
            }
            else if (overwrite || !dest.exists())
            {
                copyFile(child.getAbsolutePath(), dest.getAbsolutePath(), true);
            }
        }
    }

    /** Writes the given files, in order, into one target file. */
    public static void concatenate(String target, String[] parts) throws IOException
    {
        try (OutputStream out = new FileOutputStream(target))
        {
            for (String part : parts)
            {
                try (InputStream in = new FileInputStream(part))
                {
                    in.transferTo(out);
                }
            }
        }
    }

    /**
     * Renames (moves) a file or directory; an existing target is not replaced. Throws when it cannot be done.
     */
    public static void renameTo(String source, String target) throws IOException
    {
        File from = new File(source);
        File to = new File(target);
        if (!from.exists())
        {
            throw new FileNotFoundException(source);
        }
        if (to.exists())
        {
            throw new IOException("Target already exists: " + target);
        }
        makeParentDirs(to);
        Files.move(from.toPath(), to.toPath());
    }

    /** Deletes a directory with all it holds (or a single file). Returns true when nothing is left of it. */
    public static boolean deleteDir(String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            return true;
        }
        deleteTree(file);
        return !file.exists();
    }

    /** Deletes the given files; missing ones are skipped. Returns true when all are gone. */
    public static boolean deleteFiles(String[] paths)
    {
        boolean all = true;
        for (String path : paths)
        {
            File file = new File(path);
            if (file.exists() && !file.delete())
            {
                all = false;
            }
        }
        return all;
    }

    /** Creates a new empty directory under java.io.tmpdir whose name starts with the prefix. */
    public static File createTempDirectory(String prefix) throws IOException
    {
        return Files.createTempDirectory(prefix == null ? null : getNormalizedFileName(prefix)).toFile();
    }

    /** True when the directory exists (or can be made) and a file can be created in it. */
    public static boolean canWrite(String dirPath)
    {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            return false;
        }
        try
        {
            File probe = File.createTempFile("probe", ".tmp", dir);
            return probe.delete();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** True when both denote the same directory once resolved. */
    public static boolean isSameDir(File dir1, File dir2)
    {
        try
        {
            return dir1.getCanonicalFile().equals(dir2.getCanonicalFile());
        }
        catch (IOException e)
        {
            return dir1.getAbsoluteFile().equals(dir2.getAbsoluteFile());
        }
    }

    /** All files (not directories) under the directory, at any depth, that the filter accepts. */
    public static List<File> findFiles(File dir, FileFilter filter)
    {
        List<File> found = new ArrayList<File>();
        collect(dir, filter, found);
        return found;
    }

    /** All files under the directory, at any depth, whose name matches the glob pattern (for example *.log). */
    public static List<File> findFiles(File dir, String pattern)
    {
        final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        return findFiles(dir, new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return matcher.matches(Paths.get(file.getName()));
            }
        });
    }

    /** The part of the file name after its last dot, or null when there is none. */
    public static String getFileExtension(String path)
    {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1)
        {
            return null;
        }
        return name.substring(dot + 1);
    }

    /**
     * Turns any name into a file name: letters, digits, '.', '-' and '_' stay, every other character
     * becomes %XX for each of its UTF-8 bytes. Different names give different file names.
     */
    public static String getNormalizedFileName(String name)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_')
            {
                sb.append(c);
            }
            else
            {
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /** Creates the missing parent directories of the file. */
    static void makeParentDirs(File file)
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory())
        {
            parent.mkdirs();
        }
    }

    private static void collect(File dir, FileFilter filter, List<File> found)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                collect(child, filter, found);
            }
            else if (filter == null || filter.accept(child))
            {
                found.add(child);
            }
        }
    }

    private static void deleteTree(File file)
    {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleteTree(child);
                }
            }
        }
        file.delete();
    }
}
