/*
 * Create and destroy callbacks a pool uses for each key's value.
 */
package com.jd.jim.cli.core;

interface ConnectionProvider<K,V> {

    V createConnection(K key);

    void destoryConnection(K key,V value);
}
