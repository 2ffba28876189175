/*
 * Hands out node connections that stay bound to the calling thread and returns them to a keyed
 * object pool. updateConnectionPool must run first: it lazily builds the connection supplier, the
 * per-thread holder and the pool, and later calls only push fresh pool settings. getConnection
 * reuses the thread's connection for a node or borrows one and records it, so several commands on
 * one thread share it. The trans release methods walk the thread's recorded connections, return or
 * invalidate each, and clear the record. closeTransConnection also drops the thread's whole state,
 * including shard key and transaction counter.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.topology.Instance;

import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接池管理类
 */
public class ConnectionPoolManager {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionPoolManager.class);
    /**
     * execute command object pool
     */
    private volatile ConnectionPool<Instance, JimConnection> connectionPool;
    /**
     * creates the pooled connections, close after destroy
     */
    private volatile ConnectionSupplier connectionSupplier = null;

    /**
     * 按线程保持的redis节点连接,
     * 同一个线程生命周期内的多个command执行时,可重复使用连接
     */
    private volatile ContextLifecycleConnectionHandler contextLifecycleConnectionHandler = null;


    /**
     * get connection from the current thread's holder or borrow it from connectionPool
     */
    protected JimConnection getConnection(Instance key) {
        // A hit means this thread already borrowed a connection for the node and has not released
        // it, so no pool call is made.
        JimConnection conn = contextLifecycleConnectionHandler.getLifecycleConnection(key);
        if (conn == null) {
            // The borrowed connection is recorded for the thread, so later commands to the same
            // node reuse it until a trans release hands it back to the pool.
            conn = connectionPool.borrowObject(key);
            contextLifecycleConnectionHandler.putLifecycleConnection(key, conn);
        }
        return conn;
    }

    /**
     * invalidate a broken connection or push it back to the pool
     */
    protected void releaseConnection(Instance key, JimConnection connection) {
        // Before updateConnectionPool has built the pool, release does nothing.
        if(connectionPool == null) {
            return;
        }
        try {
            if (connection != null) {
                // Broken connections are invalidated, so the pool destroys them through the
                // provider instead of handing them to the next borrower.
                if (connection.isBroken()) {
                    connectionPool.invalidateObject(key, connection);
                } else {
                    connectionPool.returnObject(key, connection);
                }
            }
        } catch (Exception e) {
            // Release failures are only logged, so a caller looping over several connections goes
            // on releasing the rest.
            logger.error("current connection release fail:", e);
        }
    }

    /**
     * Takes the same path as getConnection: the connection stays tied to the thread until a trans
     * release.
     */
    protected JimConnection getTransConnection(Instance key){
       return getConnection(key);
    }

    /**
     * Hands back every connection this thread recorded. With isBroken true, each is marked broken
     * first so the pool invalidates it rather than reusing it. A connection already broken stays
     * broken even when isBroken is false.
     */
    protected void releaseTransConnection(boolean isBroken) {
        Set<Map.Entry<Instance, JimConnection>> set =  contextLifecycleConnectionHandler.getLifecycleConnectionSet();

        if(set == null || set.isEmpty()){
            return;
        }

        try{
            for(Map.Entry<Instance,JimConnection> entry : set){
                Instance key = entry.getKey();
                JimConnection connection = entry.getValue();
                if(!connection.isBroken()){
                    connection.setBroken(isBroken);
                }
                releaseConnection(key,connection);
            }
        }finally {
            // Clearing in finally empties the thread's record even if the loop stops partway, so
            // no entry is released again on a later call.
            contextLifecycleConnectionHandler.clearLifecycleConnectionSet();
        }

    }

    protected void releaseTransConnection() {
       releaseTransConnection(false);
    }

    /**
     * Number of connections the current thread holds; 0 right after a trans release.
     */
    protected int getTransCurrentThreadConnSize(){
        return contextLifecycleConnectionHandler.getLifecycleConnectionSetSize();
    }

    /**
     * create redis connection pool on first call, update its config afterwards
     */
    protected void updateConnectionPool(final JimContext context) {
        // A null context changes nothing, not even an unbuilt pool.
        if(context == null){
            return;
        }

        // Double-checked lazy init: all three fields are volatile and set together under the lock,
        // so only the first caller builds them. The pool is set last, so a caller that sees it has
        // all three.
        if (connectionPool == null) {
            synchronized (this) {
                if (connectionPool == null && connectionSupplier == null && contextLifecycleConnectionHandler == null) {
                    connectionSupplier = new ConnectionSupplier(context);
                    contextLifecycleConnectionHandler = new ContextLifecycleConnectionHandler();

                    // Without a pool config in the metadata, default GenericKeyedObjectPoolConfig
                    // settings are used.
                    GenericKeyedObjectPoolConfig poolConfig = context.getMetadata().getPoolConfig() == null ? new GenericKeyedObjectPoolConfig()
                            : context.getMetadata().getPoolConfig();

                    // The provider sends pool creation to supplier.getOrCreate(instance), which
                    // opens a new pooled connection on every call, and pool destruction to
                    // supplier.close, so the pool decides each connection's lifetime.
                    connectionPool = new ConnectionPool<Instance, JimConnection>(new ConnectionProvider<Instance, JimConnection>() {
                        @Override
                        public JimConnection createConnection(Instance instance) {
                            return connectionSupplier.getOrCreate(instance);
                        }
                        @Override
                        public void destoryConnection(Instance instance, JimConnection connection) {
                            connectionSupplier.close(connection);
                        }
                    }, poolConfig);

                }
            }

        } else {
            // updateConfig
            connectionPool.updateConfig(context.getMetadata().getPoolConfig());
        }
    }


    /**
     * Throws if this thread already has a shard key; the key is dropped only when
     * closeTransConnection removes the thread's state.
     */
    protected void setTransShardKey(byte[] shardKey){
        contextLifecycleConnectionHandler.setLifecycleShardKey(shardKey);
    }

    protected byte[] getTransShardKey(){
        return contextLifecycleConnectionHandler.getLifecycleShardKey();
    }

    /**
     * Begin and end adjust a per-thread counter; closeTransConnection counts the transaction as
     * ended only when the counter is back to 0.
     */
    protected void setTransConnectionBeginState() {
        contextLifecycleConnectionHandler.setLifecycleConnectionBeginState();
    }

    protected void setTransConnectionEndState() {
        contextLifecycleConnectionHandler.setLifecycleConnectionEndState();
    }

    /**
     * If the counter is not 0, every held connection is released as broken and discarded;
     * otherwise all go back to the pool. For example, begin, begin, end leaves 1, so connections
     * are invalidated. Either way, the finally drops the thread's state, so the next use starts
     * with an empty holder, no shard key and a counter of 0.
     */
    protected void closeTransConnection(){
        try{
            boolean closed =  contextLifecycleConnectionHandler.getLifecycleConnectionState();
            if(!closed){
                releaseTransConnection(true);
                return;
            }
            releaseTransConnection();

        }finally {
            contextLifecycleConnectionHandler.removeLifecycleConnection();
        }
    }



    /**
     * destroy when jim client destroy
     */
    protected void destory() {
        // Both fields stay null until updateConnectionPool has run; nothing is destroyed then.
        if (connectionPool != null) {
            connectionPool.destroy();
        }

        if (connectionSupplier != null) {
            connectionSupplier.destroy();
        }
    }
}
