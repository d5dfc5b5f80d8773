// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a list of strings.
package com.esri.arcgis.system;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StrArray implements IStringArray, Iterable<String>
{
    private final List<String> values = new ArrayList<String>();

    @Override
    public void add(String value)
    {
        values.add(value);
    }

    @Override
    public Iterator<String> iterator()
    {
        return values.iterator();
    }
}
