package com.jd.jim.cli.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

public class ReferenceCachedEntry<K, V> implements CachedEntry<K, V> {

    protected final K key;
    /**
     * The value of the entry. This uses a reference subclass, which allows
     * the garbage collector to remove it without removing the entry from the
     * cache.
     */
    private final Reference<V> ref;
    /**
     * Maximum time in ms that a entry is valid for.
     */
    long ttl;
    /**
     * Maximum time in ms that an entry can idle before expiring.
     */
    long maxIdleTime;
    /**
     * The time the entry was created.
     */
    long creationTime;
    /**
     * The time the entry was last accessed.
     */
    long lastAccess;

    /**
     * A zero ttl or maxIdleTime disables that limit, so with both zero the timestamps stay 0 and
     * are never read.
     */
    public ReferenceCachedEntry(K key, V value, long ttl, long maxIdleTime, ReferenceQueue<V> queue) {
        this.ttl = ttl;
        this.key = key;
        this.maxIdleTime = maxIdleTime;

        // Timestamps are set only when a limit applies, which skips the clock call for entries
        // that never expire.
        if (ttl != 0 || maxIdleTime != 0) {
            creationTime = System.currentTimeMillis();
            lastAccess = creationTime;
        }

        // The reference gets this entry, so whoever polls the queue can tell which cache entry
        // lost its value.
        ref = new CachedEntrySoftReference<>(this, value, queue);
    }

    /**
     * Every read counts as an access, even when the referent is already cleared and null is
     * returned.
     */
    public V getValue() {
        // Update the time this entry was last accessed.
        lastAccess = System.currentTimeMillis();

        return ref.get();
    }

    /**
     * Expiry is strict: with ttl 1000 and creation at t=5000, the entry is still live at 6000 and
     * expired at 6001.
     */
    public boolean isExpired() {
        if (maxIdleTime != 0 || ttl != 0) {
            // let's see if the cached entry has expired.
            long currentTime = System.currentTimeMillis();
            // The ttl check runs first, so an entry past its ttl expires even if it was read
            // recently.
            if (ttl != 0 && creationTime + ttl < currentTime) {
                return true;
            } else if (maxIdleTime != 0 && lastAccess + maxIdleTime < currentTime) {
                return true;
            }
        }
        return false;
    }

    public K getKey() {
        return key;
    }
}
