package com.jd.jim.cli.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * A soft reference to an entry's value that remembers its entry, so whoever polls the queue can
 * tell which cache entry lost its value.
 */
public class CachedEntrySoftReference<K, V> extends SoftReference<V> {

    private final CachedEntry<K, V> cachedEntry;

    public CachedEntrySoftReference(CachedEntry<K, V> cachedEntry, V value, ReferenceQueue<? super V> queue) {
        // Registered with the queue, so the cache learns of the collection and can purge the
        // entry.
        super(value, queue);
        this.cachedEntry = cachedEntry;
    }

    /**
     * The purge removes by key and this entry, so a newer entry under the same key survives.
     */
    public CachedEntry<K, V> getCachedEntry() {
        return cachedEntry;
    }
}
