package com.esri.arcgis.discovery.util;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe map whose entries expire a fixed time after they were put. Expired entries are dropped
 * when the map is next used; the purge listener (may be null) is then told of each dropped value.
 * Null keys and values are not allowed.
 */
public class ExpiringMap<K, V> extends AbstractMap<K, V>
{
    /** Told of each value dropped because it expired. */
    public interface MapElementPurgeListener<V>
    {
        void onPurge(V element);
    }

    private static final class Timed<V>
    {
        final V value;
        final long expiresAt;

        Timed(V value, long expiresAt)
        {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final ConcurrentHashMap<K, Timed<V>> entries = new ConcurrentHashMap<K, Timed<V>>();
    private final long timeToLiveMillis;
    private final MapElementPurgeListener<V> listener;

    /**
     * @param timeToLiveMillis how long an entry lives after it was put, in milliseconds
     * @param listener told of expired values; may be null
     */
    public ExpiringMap(long timeToLiveMillis, MapElementPurgeListener<V> listener)
    {
        this.timeToLiveMillis = timeToLiveMillis;
        this.listener = listener;
    }

    @Override
    public V put(K key, V value)
    {
        purge();
        Timed<V> old = entries.put(key, new Timed<V>(value, System.currentTimeMillis() + timeToLiveMillis));
        return old == null ? null : old.value;
    }

    @Override
    public V get(Object key)
    {
        purge();
        Timed<V> timed = entries.get(key);
        return timed == null ? null : timed.value;
    }

    @Override
    public boolean containsKey(Object key)
    {
        purge();
        return entries.containsKey(key);
    }

    @Override
    public V remove(Object key)
    {
        Timed<V> old = entries.remove(key);
        return old == null ? null : old.value;
    }

    @Override
    public void clear()
    {
        entries.clear();
    }

    @Override
    public int size()
    {
        purge();
        return entries.size();
    }

    @Override
    public Set<K> keySet()
    {
        purge();
        return new HashSet<K>(entries.keySet());
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        purge();
        Set<Map.Entry<K, V>> set = new HashSet<Map.Entry<K, V>>();
        for (Map.Entry<K, Timed<V>> entry : entries.entrySet())
        {
            set.add(new AbstractMap.SimpleImmutableEntry<K, V>(entry.getKey(), entry.getValue().value));
        }
        return set;
    }

    /** Drops the expired entries and tells the listener of each. */
    private void purge()
    {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<K, Timed<V>>> it = entries.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<K, Timed<V>> entry = it.next();
            Timed<V> timed = entry.getValue();
            if (timed.expiresAt <= now && entries.remove(entry.getKey(), timed) && listener != null)
            {
                try
                {
                    listener.onPurge(timed.value);
                }
                catch (RuntimeException e)
                {
                    // a failing listener must not break the map
                }
            }
        }
    }
}
