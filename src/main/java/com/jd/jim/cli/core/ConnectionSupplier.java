/*
 * Owns long-lived node connections, at most one per node in a concurrent map, and also makes
 * pooled connections. initConnection eagerly opens each shard's writable and readable nodes, and
 * getOrCreate(address, autoFlush) opens missing ones on demand. getOrCreate(address) builds a new
 * pooled connection on every call and does not store it. The inspector receives this supplier and
 * the map at construction. The instance lock serializes creation, removal and destroy's map swap,
 * while reads go straight to the map. destroy closes the stored connections, then tears down the
 * producer, the inspector and the ConnectionDestroyer registration.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.exception.IllegalOperationException;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.topology.Shard;

import io.netty.util.HashedWheelTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection Supplier,for jim, use it to get/update a netty-nio connection.
 *
 */
public class ConnectionSupplier implements Destroyable{
    private static final Logger logger = LoggerFactory.getLogger(ConnectionSupplier.class);
    private volatile AtomicBoolean destroyed = new AtomicBoolean(false);
    private final ConnectionProducer connectionProducer;
    private final ConnectionInspector connectionInspector;
    /**
     * Not final, because destroy swaps in an empty map; the inspector keeps the map instance it
     * was given at construction, not this field.
     */
    private ConcurrentHashMap<Instance, JimConnection> connectionHolder = new ConcurrentHashMap<>();
    private final JimContext context;
    /**
     * Ticks every 5 ms; handed to the producer, whose destroy stops it.
     */
    private final HashedWheelTimer timer = new HashedWheelTimer(5, TimeUnit.MILLISECONDS);

    public ConnectionInspector getConnectionInspector() {
        return connectionInspector;
    }

    /**
     * The inspector is built first because the producer needs it; the ConnectionDestroyer
     * registration made here is undone in destroy.
     */
    public ConnectionSupplier(JimContext context) {
        connectionInspector = new ConnectionInspector(this, connectionHolder, context);
        connectionProducer = new ConnectionProducer(context, connectionInspector, timer);
        ConnectionDestroyer.holdConnectionSupplier(this);
        this.context = context;
    }

    /**
     * Create connection and save in map.
     */
    public synchronized void initConnection(){
        // Nodes already connected are skipped, so a repeat call opens only nodes added since, and
        // a node listed in several shards gets one connection. All are opened with autoFlush on.
        List<Shard> allShards = context.getRoutePolicy().allShards();
        for(Shard shard : allShards){
            // Check then putIfAbsent under the lock that getOrCreate creates under, so no
            // connection is created that is not stored.
            if(connectionHolder.get(shard.getWriteableNode()) == null){
                connectionHolder.putIfAbsent(shard.getWriteableNode(), connectionProducer.create(shard.getWriteableNode(), true));
            }
            for(Instance readNode : shard.getReadableNodes()){
                if(connectionHolder.get(readNode) == null){
                    connectionHolder.putIfAbsent(readNode, connectionProducer.create(readNode, true));
                }
            }
        }
    }

    /**
     * get or create connection.
     * @param address
     * @param autoFlush
     * @return
     */
    public JimConnection getOrCreate(Instance address, boolean autoFlush){
        if(destroyed.get()) {
            throw new IllegalOperationException("The ConnectionSupplier has been destroyed.");
        }
        // Reads need no lock; only a miss takes the instance lock.
        JimConnection jimConnection = connectionHolder.get(address);
        if(jimConnection == null){
            // Double-checked under the lock so only one connection is created per address. The
            // destroyed check is repeated there, since destroy swaps the map under the same lock.
            synchronized (this) {
                if(destroyed.get()) {
                    throw new IllegalOperationException("The ConnectionSupplier has been destroyed.");
                }
                if((jimConnection = connectionHolder.get(address)) == null){
                    // Creation runs under the lock, so a slow connect to one node holds up misses
                    // for other nodes, and close calls, until it finishes or times out.
                    jimConnection = connectionProducer.create(address, autoFlush);
                    connectionHolder.putIfAbsent(address, jimConnection);
                }
            }
        }
        return jimConnection;
    }

    /**
     * close connection
     * @param instances
     */
    public List<JimConnection> close(List<Instance> instances) {
        // Holds only connections whose close threw IOException; a null list or unknown instances
        // give an empty list.
        List<JimConnection> unClosedSuccess = new ArrayList<>();
        if (instances != null) {
            List<JimConnection> toCloses = new ArrayList<>(instances.size());
            // Entries are removed under the lock that creation uses. Closing happens after the
            // lock is released, so slow closes do not hold up other callers.
            synchronized (this) {
                for (Instance instance : instances) {
                    JimConnection toClose = connectionHolder.remove(instance);
                    if (toClose != null) {
                        toCloses.add(toClose);
                    }
                }
            }
            for (JimConnection jimConnection : toCloses) {
                if (jimConnection != null) {
                    try {
                        jimConnection.close();
                    } catch (IOException e) {
                        unClosedSuccess.add(jimConnection);
                    }
                }
            }
        }
        return unClosedSuccess;
    }


    /**
     * 每次新建一个连接池使用的连接
     * @param address
     * @return
     */
    public JimConnection getOrCreate(Instance address){
        // Checks destroyed but never touches the map. Each call opens a new pooled connection that
        // the caller owns and later closes through close(JimConnection).
        if(destroyed.get()) {
            throw new IllegalOperationException("The ConnectionSupplier has been destroyed.");
        }

            return connectionProducer.createPoolConn(address, true);

    }

    /**
     * Close errors are ignored, and the map is neither looked up nor changed, which fits pooled
     * connections that were never stored.
     */
    public void close(JimConnection jimConnection) {
        if(jimConnection != null){
             try {
                                jimConnection.close();
                            } catch (IOException e){
                            }
        }
    }

    @Override
    public void destroy() {
        if(destroyed.compareAndSet(false, true)){
            final ConcurrentHashMap<Instance, JimConnection> tmpConnectionHolder;
            synchronized (this) {
                // After the swap, connections in the detached map are closed outside the lock.
                tmpConnectionHolder = connectionHolder;
                connectionHolder = new ConcurrentHashMap<>();
            }
            if (!tmpConnectionHolder.isEmpty()){
                for(Iterator<JimConnection> iterator = tmpConnectionHolder.values().iterator();iterator.hasNext();){
                    JimConnection jimConnection = iterator.next();
                    if(jimConnection != null){
                        try {
                            jimConnection.close();
                        }catch (Exception e) {
                            // A failing close is logged and the loop goes on, so the producer and
                            // inspector are still torn down.
                            logger.error("" ,e);
                        }
                    }
                }
            }
            connectionProducer.destroy();
            connectionInspector.destory();
            ConnectionDestroyer.removeConnectionSupplier(this);
        }
    }

    /**
     * Get all connetions.
     * @return
     */
    public List<JimConnection> listAllConnections() {
        // A copy of the map's values: later additions or removals do not change the returned list.
        return new ArrayList<JimConnection>(connectionHolder.values());
    }

    public HashedWheelTimer getTimer() {
        return timer;
    }
}
