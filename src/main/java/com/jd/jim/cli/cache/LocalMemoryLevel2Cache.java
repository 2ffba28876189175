package com.jd.jim.cli.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The field map of one cached key. Values are held softly, so the garbage collector may drop them
 * under memory pressure, and each entry expires after the ttl and/or idle time given (0 turns a
 * limit off). Expired and collected entries read as misses and are removed. Safe for concurrent
 * use.
 */
public class LocalMemoryLevel2Cache<K, V> {

    /**
     * Holds the entry rather than the value, so a removal can require the exact entry still
     * mapped.
     */
    private final ConcurrentHashMap<K, ReferenceCachedEntry<K, V>> entries = new ConcurrentHashMap<>();

    /**
     * Cleared references land here and are drained at the start of put, get and entrySet.
     */
    private final ReferenceQueue<V> queue = new ReferenceQueue<>();

    private final long ttl;

    private final long maxIdleTime;

    private LocalMemoryLevel2Cache(long ttl, long maxIdleTime) {
        this.ttl = ttl;
        this.maxIdleTime = maxIdleTime;
    }

    /**
     * @param ttl         milliseconds an entry lives after it is put, 0 for no limit
     * @param maxIdleTime milliseconds an entry lives after it is last read, 0 for no limit
     */
    public static <K, V> LocalMemoryLevel2Cache<K, V> newInstance(long ttl, long maxIdleTime) {
        return new LocalMemoryLevel2Cache<>(ttl, maxIdleTime);
    }

    /**
     * Stores value under key, replacing any earlier entry and restarting its expiry.
     */
    public void put(K key, V value) {
        purgeCollected();
        // Replaces the old entry. A later purge of the old entry's reference removes only that
        // entry, so this one stays.
        entries.put(key, new ReferenceCachedEntry<>(key, value, ttl, maxIdleTime, queue));
    }

    /**
     * The live value of key, or null when it is absent, expired or collected.
     */
    public V get(K key) {
        purgeCollected();
        ReferenceCachedEntry<K, V> entry = entries.get(key);
        return entry == null ? null : liveValue(entry);
    }

    /**
     * A snapshot of the live entries; every value in it is non-null. Later changes to the cache do
     * not show in it. Like get, it counts as a read of every entry for the idle limit.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        purgeCollected();
        Set<Map.Entry<K, V>> result = new HashSet<>();
        for (ReferenceCachedEntry<K, V> entry : entries.values()) {
            V value = liveValue(entry);
            if (value == null) {
                continue;
            }
            result.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), value));
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * The entry's value, or null after removing it when it has expired or been collected.
     */
    private V liveValue(ReferenceCachedEntry<K, V> entry) {
        // Expiry is checked first. A collected value reads as null through getValue.
        V value = entry.isExpired() ? null : entry.getValue();
        if (value == null) {
            // Removes only if this same entry is still mapped, so a value put concurrently under
            // the key is kept.
            entries.remove(entry.getKey(), entry);
        }
        return value;
    }

    /**
     * Removes the entries whose values the garbage collector has cleared.
     */
    @SuppressWarnings("unchecked")
    private void purgeCollected() {
        Reference<? extends V> ref;
        // poll does not block; only references already enqueued are drained.
        while ((ref = queue.poll()) != null) {
            // The cast assumes every reference on this queue is a CachedEntrySoftReference.
            CachedEntry<K, V> entry = ((CachedEntrySoftReference<K, V>) ref).getCachedEntry();
            entries.remove(entry.getKey(), entry);
        }
    }
}
