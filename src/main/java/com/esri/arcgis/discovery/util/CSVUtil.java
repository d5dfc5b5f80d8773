package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a comma-separated file a record at a time. Fields may be quoted with '"' (a doubled quote inside is
 * one quote); quoted fields may hold commas and line breaks. Fields are trimmed unless quoted.
 */
public class CSVUtil
{
    private BufferedReader reader;

    /** Opens the file; records are then read with {@link #getNextTokens()}. */
    public void parse(String path) throws IOException
    {
        close();
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
    }

    /** The fields of the next record (blank lines are skipped), or null at the end of the file. */
    public String[] getNextTokens() throws IOException
    {
        if (reader == null)
        {
            return null;
        }
        String line;
        do
        {
            line = reader.readLine();
            if (line == null)
            {
                return null;
            }
        }
        while (line.trim().isEmpty());

        List<String> tokens = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        int i = 0;
        while (true)
        {
            if (i >= line.length())
            {
                if (quoted)
                {
                    String next = reader.readLine();
                    if (next == null)
                    {
                        break;
                    }
                    field.append('\n');
                    line = next;
                    i = 0;
                    continue;
                }
                break;
            }
            char c = line.charAt(i);
            if (quoted)
            {
                if (c == '"')
                {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"')
                    {
                        field.append('"');
                        i++;
                    }
                    else
                    {
                        quoted = false;
                    }
                }
                else
                {
                    field.append(c);
                }
            }
            else if (c == '"')
            {
                quoted = true;
                wasQuoted = true;
            }
            else if (c == ',')
            {
                tokens.add(wasQuoted ? field.toString() : field.toString().trim());
                field.setLength(0);
                wasQuoted = false;
            }
            else
            {
                field.append(c);
            }
            i++;
        }
        tokens.add(wasQuoted ? field.toString() : field.toString().trim());
        return tokens.toArray(new String[0]);
    }

    public void close() throws IOException
    {
        if (reader != null)
        {
            reader.close();
            reader = null;
        }
    }
}
