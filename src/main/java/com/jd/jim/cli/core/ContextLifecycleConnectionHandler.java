/*
 * Keeps per-thread state for grouping commands in one Attachment held in a ThreadLocal. The state
 * is the connections the thread has borrowed per node, an optional shard key and a transaction
 * counter. Callers record and reuse connections through get and put, read and clear the whole set
 * when releasing, and drop the attachment with removeLifecycleConnection. After that, the next
 * access on the thread starts fresh with an empty map, no key and a counter of 0.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.topology.Instance;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 本次循环内的一二级redis节点连接的复用,保持事务性
 *
 */
public class ContextLifecycleConnectionHandler {

    /**
     * initialValue makes get() build a new Attachment whenever none is set, including after
     * remove().
     */
    private final ThreadLocal<Attachment> threadLocal = new ThreadLocal<Attachment>() {
        @Override
        protected Attachment initialValue() {
            return new Attachment();
        }
    };

    private Attachment getCurrentThreadLifecycleConnection() {
        Attachment attachment = threadLocal.get();
        if (attachment == null) {
            throw new CommandExecutionException("current thread connection is remove.");
        }
        return attachment;
    }

    protected JimConnection getLifecycleConnection(Instance node) {
        return getCurrentThreadLifecycleConnection().getConnHolder().get(node);
    }


    protected void putLifecycleConnection(Instance node, JimConnection conn) {
        getCurrentThreadLifecycleConnection().getConnHolder().put(node, conn);
    }

    /**
     * The live entry set of the thread's map, not a copy; clearing the map empties it too.
     */
    protected Set<Map.Entry<Instance, JimConnection>> getLifecycleConnectionSet() {
        return getCurrentThreadLifecycleConnection().getConnHolder().entrySet();
    }

    protected void clearLifecycleConnectionSet() {
        getCurrentThreadLifecycleConnection().getConnHolder().clear();
    }

    protected int getLifecycleConnectionSetSize() {
        Map<Instance, JimConnection> map = getCurrentThreadLifecycleConnection().getConnHolder();
        if(map != null){
            return map.size();
        }
        return -1;
    }

    /**
     * A second key on the same thread is rejected until the attachment is removed;
     * clearLifecycleConnectionSet leaves the key in place.
     */
    protected void setLifecycleShardKey(byte[] shardKey) {
        Attachment attachment = getCurrentThreadLifecycleConnection();
        if (attachment.getShardKey()!=null) {
            throw new CommandExecutionException("current thread shard key already exist.");
        }
        attachment.setShardKey(shardKey);
    }


    protected void removeLifecycleConnection() {
        threadLocal.remove();
    }

    protected void setLifecycleConnectionBeginState() {
       getCurrentThreadLifecycleConnection().beginTransState();
    }

    protected void setLifecycleConnectionEndState() {
        getCurrentThreadLifecycleConnection().endTransState();
    }

    /**
     * True only at exactly 0. For example, begin, begin, end leaves 1 and gives false, and an end
     * with no begin leaves -1, also false.
     */
    protected boolean getLifecycleConnectionState() {
        AtomicInteger state = getCurrentThreadLifecycleConnection().getTransactionState();
        if(state != null && state.get() == 0){
            return true;
        }
        return false;
    }


    protected byte[] getLifecycleShardKey(){
        return getCurrentThreadLifecycleConnection().getShardKey();
    }


    private static class Attachment {
        /**
         * Begin calls minus end calls on this thread.
         */
        private AtomicInteger transactionState = new AtomicInteger(0);// 默认事务结束

        private byte[] shardKey;

        /**
         * ConcurrentHashMap rejects null keys and values, so putting a null connection throws
         * NullPointerException.
         */
        private Map<Instance, JimConnection> connHolder = new ConcurrentHashMap<>();

        public JimConnection get(Instance node) {
            return connHolder.get(node);
        }

        public void put(Instance node, JimConnection conn) {
            connHolder.put(node, conn);
        }

        public void clear() {
            connHolder.clear();
        }

        public Map<Instance, JimConnection> getConnHolder() {
            return connHolder;
        }

        public byte[] getShardKey() {
            return shardKey;
        }

        public void setShardKey(byte[] shardKey) {
            this.shardKey = shardKey;
        }

        public void beginTransState(){
            transactionState.incrementAndGet();
        }

        public void endTransState(){
            transactionState.decrementAndGet();
        }

        public AtomicInteger getTransactionState(){
           return this.transactionState;
        }

    }
}
