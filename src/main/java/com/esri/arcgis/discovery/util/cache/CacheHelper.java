package com.esri.arcgis.discovery.util.cache;

import com.esri.arcgis.discovery.util.ExpiringMap;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A read-through cache: a value is computed once per key and reused until it expires.
 */
public class CacheHelper
{
    private final Map<String, Object> cache;

    /**
     * @param timeToLiveMillis how long a computed value is reused, in milliseconds
     */
    public CacheHelper(long timeToLiveMillis)
    {
        cache = new ExpiringMap<String, Object>(timeToLiveMillis, null);
    }

    /**
     * The cached value for the key; when there is none, the loader computes it and a non-null result is
     * cached. Exceptions of the loader pass through and nothing is cached.
     */
    public Object passThruCache(String key, Callable<?> loader) throws Exception
    {
        Object value = cache.get(key);
        if (value == null)
        {
            value = loader.call();
            if (value != null)
            {
                cache.put(key, value);
            }
        }
        return value;
    }
}
