/*
 * Wraps a commons-pool2 GenericKeyedObjectPool of connections per key, creating and destroying
 * objects through a ConnectionProvider and judging them valid by isActive. borrowObject,
 * returnObject and invalidateObject turn any pool failure into ConnectionPoolException, while a
 * null key or connection makes them return without touching the pool. destroy closes the pool at
 * most once, and updateConfig changes the live pool's settings.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.exception.ConnectionPoolException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

public class ConnectionPool<K, V extends JimConnection> {

    private final GenericKeyedObjectPool<K, V> internalPool;

    /**
     * compareAndSet lets only the first of several destroy calls, even concurrent ones, close the
     * pool.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();

    @SuppressWarnings("unchecked")
    public ConnectionPool(ConnectionProvider<K, V> connectionProvider
            , GenericKeyedObjectPoolConfig poolConfig) {
        // A null config means the commons-pool2 defaults.
        this.internalPool = new GenericKeyedObjectPool<K, V>(createFactory(connectionProvider)
                , poolConfig == null ? new GenericKeyedObjectPoolConfig() : poolConfig);
    }

    private KeyedPooledObjectFactory<K, V> createFactory(final ConnectionProvider<K, V> connectionProvider) {
        return new BaseKeyedPooledObjectFactory<K, V>() {
            @Override
            public V create(K key) throws Exception {
                return connectionProvider.createConnection(key);
            }

            @Override
            public PooledObject<V> wrap(V value) {
                return new DefaultPooledObject<V>(value);
            }

            @Override
            public void destroyObject(K key, PooledObject<V> pooledObject) throws Exception {
                // Called by the pool whenever it discards an object, such as on invalidate,
                // eviction or close, so the provider releases the connection.
                connectionProvider.destoryConnection(key, pooledObject.getObject());
            }

            @Override
            public boolean validateObject(K key, PooledObject<V> pooledObject) {
                // The pool consults this only when its config enables testing, such as on borrow,
                // on return or while idle.
                return pooledObject.getObject().isActive();
            }
        };
    }

    public V borrowObject(K k) {

        // A null key yields a null connection instead of an exception, so callers must check the
        // result.
        if (k == null) {
            return null;
        }
        try {
            // Depending on the pool config, this may block or fail when the key's connections are
            // all in use.
            return internalPool.borrowObject(k);
        } catch (Exception e) {
            throw new ConnectionPoolException("Could not get a connection from the pool, shard:" + k, e);
        }
    }

    public void returnObject(K k, V v) {

        if (k == null || v == null) {
            return;
        }
        try {
            internalPool.returnObject(k, v);
        } catch (Exception e) {
            throw new ConnectionPoolException("Could not return the connection to the pool, shard:" + k, e);
        }
    }

    public void invalidateObject(K k, V v) {

        if (k == null || v == null) {
            return;
        }
        try {
            // The connection is destroyed through destroyObject, freeing its slot for a new one.
            internalPool.invalidateObject(k, v);
        } catch (Exception e) {
            throw new ConnectionPoolException("Could not invalidate the connection, shard:" + k, e);
        }
    }

    public void destroy() {

        if (this.destroyed.compareAndSet(false, true) && internalPool != null) {
            try {
                // Closing destroys idle connections; connections still borrowed are destroyed when
                // they are returned.
                internalPool.close();
            } catch (Exception e) {
                throw new ConnectionPoolException("Could not destroy the pool", e);
            }
        }
    }

    public void updateConfig(GenericKeyedObjectPoolConfig config) {
        if (internalPool != null) {
            // The new config applies to the existing pool without recreating connections; a null
            // config means the defaults, as in the constructor.
            internalPool.setConfig(config == null ? new GenericKeyedObjectPoolConfig() : config);
        }
    }
}
