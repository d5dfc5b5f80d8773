package com.esri.arcgis.discovery.json;

import java.util.Collection;
import java.util.Objects;

/**
 * An ordered sequence of values. Parsing and writing are handed on to org.json;
 * nested objects and arrays come back as this package's types.
 */
public class JSONArray
{
    private final org.json.JSONArray inner;

    public JSONArray()
    {
        this.inner = new org.json.JSONArray();
    }

    public JSONArray(String source)
    {
        this.inner = JSONObject.call(() -> new org.json.JSONArray(source));
    }

    public JSONArray(Collection<?> values)
    {
        this.inner = new org.json.JSONArray();
        if (values != null)
        {
            for (Object value : values)
            {
                put(value);
            }
        }
    }

    JSONArray(org.json.JSONArray inner)
    {
        this.inner = inner;
    }

    org.json.JSONArray unwrapped()
    {
        return inner;
    }

    public int length()
    {
        return inner.length();
    }

    public Object get(int index)
    {
        return JSONObject.wrap(JSONObject.call(() -> inner.get(index)));
    }

    public double getDouble(int index)
    {
        return JSONObject.call(() -> inner.getDouble(index));
    }

    public int getInt(int index)
    {
        return JSONObject.call(() -> inner.getInt(index));
    }

    public long getLong(int index)
    {
        return JSONObject.call(() -> inner.getLong(index));
    }

    /**
     * Returns the value as text; a value that is not a string is given as its text form.
     */
    public String getString(int index)
    {
        return String.valueOf(JSONObject.call(() -> inner.get(index)));
    }

    public JSONObject getJSONObject(int index)
    {
        return new JSONObject(JSONObject.call(() -> inner.getJSONObject(index)));
    }

    public JSONArray getJSONArray(int index)
    {
        return new JSONArray(JSONObject.call(() -> inner.getJSONArray(index)));
    }

    public String optString(int index)
    {
        return inner.optString(index);
    }

    public JSONArray put(Object value)
    {
        JSONObject.call(() -> inner.put(JSONObject.unwrap(value)));
        return this;
    }

    public Object remove(int index)
    {
        return JSONObject.wrap(inner.remove(index));
    }

    /**
     * Removes the first element that is the given value (for a JSON object or array: the same one).
     * @return whether an element was removed
     */
    public boolean remove(Object value)
    {
        Object target = JSONObject.unwrap(value);
        for (int i = 0; i < inner.length(); i++)
        {
            if (Objects.equals(inner.opt(i), target))
            {
                inner.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return inner.toString();
    }
}
