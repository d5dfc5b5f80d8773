package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Conversions between JSON and plain collections.
 */
public class JSONUtil
{
    /** The array's values as text, joined by the separator. */
    public static String formatArray(JSONArray array, String separator)
    {
        return String.join(separator, fromStringJsonArray(array));
    }

    /** The array's values as a list of strings. */
    public static List<String> fromStringJsonArray(JSONArray array)
    {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++)
        {
            values.add(array.optString(i));
        }
        return values;
    }

    /** A JSON array of the strings, in the collection's order. */
    public static JSONArray toStringJsonArray(Collection<String> values)
    {
        return new JSONArray(values);
    }

    /** The object's top-level members as a map of key to text value. */
    public static Map<String, String> toMap(JSONObject object)
    {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = object.opt(key);
            map.put(key, value == null || value == JSONObject.NULL ? null : value.toString());
        }
        return map;
    }
}
