package com.jd.jim.cli.cache;

/**
 * A cache entry that reports its own key, value and expiry state.
 */
public interface CachedEntry<K, V> {

    /**
     * Gets the entry's key.
     *
     * @return the entry's key.
     */
    K getKey();

    /**
     * Gets the entry's value. Will return null if the value has been removed
     * by the garbage collector.
     *
     * @return the entry's value.
     */
    V getValue();

    /**
     * Determines if this entry has expired.
     *
     * @return true if the entry has expired, otherwise false.
     */
    boolean isExpired();
}
