package com.esri.arcgis.discovery.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

/**
 * An unordered collection of name/value pairs. Parsing and writing are handed on to org.json;
 * nested objects and arrays come back as this package's JSONObject and JSONArray, and every
 * org.json failure is reported as this package's JSONException.
 */
public class JSONObject
{
    /** The JSON null value. */
    public static final Object NULL = org.json.JSONObject.NULL;

    private final org.json.JSONObject inner;

    public JSONObject()
    {
        this.inner = new org.json.JSONObject();
    }

    public JSONObject(String source)
    {
        this.inner = call(() -> new org.json.JSONObject(source));
    }

    public JSONObject(Map<?, ?> map)
    {
        this.inner = new org.json.JSONObject();
        if (map != null)
        {
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    JSONObject(org.json.JSONObject inner)
    {
        this.inner = inner;
    }

    public Object get(String key)
    {
        return wrap(call(() -> inner.get(key)));
    }

    public Object opt(String key)
    {
        return wrap(inner.opt(key));
    }

    public boolean getBoolean(String key)
    {
        return call(() -> inner.getBoolean(key));
    }

    public int getInt(String key)
    {
        return call(() -> inner.getInt(key));
    }

    public long getLong(String key)
    {
        return call(() -> inner.getLong(key));
    }

    /**
     * Returns the value as text; a value that is not a string (a number, for example) is given as its text form.
     */
    public String getString(String key)
    {
        return String.valueOf(call(() -> inner.get(key)));
    }

    public JSONObject getJSONObject(String key)
    {
        return new JSONObject(call(() -> inner.getJSONObject(key)));
    }

    public JSONArray getJSONArray(String key)
    {
        return new JSONArray(call(() -> inner.getJSONArray(key)));
    }

    public boolean has(String key)
    {
        return inner.has(key);
    }

    public boolean isNull(String key)
    {
        return inner.isNull(key);
    }

    public Iterator<String> keys()
    {
        return inner.keys();
    }

    public boolean optBoolean(String key)
    {
        return inner.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean defaultValue)
    {
        return inner.optBoolean(key, defaultValue);
    }

    public double optDouble(String key)
    {
        return inner.optDouble(key);
    }

    public int optInt(String key)
    {
        return inner.optInt(key);
    }

    public int optInt(String key, int defaultValue)
    {
        return inner.optInt(key, defaultValue);
    }

    public long optLong(String key, long defaultValue)
    {
        return inner.optLong(key, defaultValue);
    }

    public String optString(String key)
    {
        return inner.optString(key);
    }

    public String optString(String key, String defaultValue)
    {
        return inner.optString(key, defaultValue);
    }

    public JSONObject optJSONObject(String key)
    {
        org.json.JSONObject value = inner.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray optJSONArray(String key)
    {
        org.json.JSONArray value = inner.optJSONArray(key);
        return value == null ? null : new JSONArray(value);
    }

    /**
     * Puts a value; a null value removes the key.
     */
    public JSONObject put(String key, Object value)
    {
        call(() -> inner.put(key, unwrap(value)));
        return this;
    }

    /**
     * Puts a value only when both key and value are non-null.
     */
    public JSONObject putOpt(String key, Object value)
    {
        call(() -> inner.putOpt(key, unwrap(value)));
        return this;
    }

    public Object remove(String key)
    {
        return wrap(inner.remove(key));
    }

    @Override
    public String toString()
    {
        return inner.toString();
    }

    /** Writes the object as indented JSON text. */
    public String toString(int indentFactor)
    {
        return call(() -> inner.toString(indentFactor));
    }

    /** Turns org.json containers into this package's types. */
    static Object wrap(Object value)
    {
        if (value instanceof org.json.JSONObject)
        {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray)
        {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    /** Turns this package's containers, and maps and collections, into org.json types before storing them. */
    static Object unwrap(Object value)
    {
        if (value instanceof JSONObject)
        {
            return ((JSONObject) value).inner;
        }
        if (value instanceof JSONArray)
        {
            return ((JSONArray) value).unwrapped();
        }
        if (value instanceof Map)
        {
            return new JSONObject((Map<?, ?>) value).inner;
        }
        if (value instanceof Collection)
        {
            return new JSONArray((Collection<?>) value).unwrapped();
        }
        return value;
    }

    /** Runs an org.json call, reporting its failure as this package's JSONException. */
    static <T> T call(Supplier<T> action)
    {
        try
        {
            return action.get();
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }
}
