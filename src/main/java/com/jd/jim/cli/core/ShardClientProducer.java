/*
 * Factory that builds a new shard client bound to one shard on each call. Every client shares the
 * context, connection supplier, transaction flag and pool manager given to the constructor. Async
 * clients take autoFlush from the caller, while the sync clients always pass true. Only the sync
 * string client also receives the cache manager.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.topology.Shard;

/**
 * shard client生产者
 * 需要异步返回string依赖{@link AsyncShardClientForString}
 * 需要异步返回binary依赖{@link AsyncShardClientForBinary}
 * 需要异步返回object依赖{@link AsyncShardClientForObject}
 * 需要同步返回string依赖{@link ShardClientForString}
 * 需要同步返回binary依赖{@link ShardClientForBinary}
 * 需要同步返回object依赖{@link ShardClientForObject}
 *
 */
public class ShardClientProducer {

    private final JimContext context;
    private final ConnectionSupplier connectionSupplier;
    /**
     * Passed unchanged to every client built, so all clients from one producer share one
     * transaction mode.
     */
    private final boolean isTransaction;

    private final ConnectionPoolManager connectionPoolManager;
    /**
     * Handed only to ShardClientForString; the other clients are built without it.
     */
    private final CacheManager cacheManager;

    public ShardClientProducer(JimContext context, ConnectionSupplier connectionSupplier, boolean isTransaction, ConnectionPoolManager connectionPoolManager, CacheManager cacheManager){
        this.context = context;
        this.connectionSupplier = connectionSupplier;
        this.isTransaction = isTransaction;
        this.connectionPoolManager = connectionPoolManager;
        this.cacheManager = cacheManager;
    }

    /**
     * autoFlush is a Boolean passed through unchanged, so the caller decides, including passing
     * null.
     */
    public AsyncShardClientForString asyncShardClientForString(Shard shard, Boolean autoFlush){
        return new AsyncShardClientForString(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
    }

    public AsyncShardClientForBinary asyncShardClientForBinary(Shard shard, Boolean autoFlush){
        return new AsyncShardClientForBinary(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
    }

    public AsyncShardClientForObject asyncShardClientForObject(Shard shard, Boolean autoFlush){
        return new AsyncShardClientForObject(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
    }

    /**
     * autoFlush is fixed to true for this and the other sync clients below.
     */
    public ShardClientForString shardClientForString(Shard shard){
        return new ShardClientForString(shard, context, connectionSupplier, true, isTransaction, connectionPoolManager, cacheManager);
    }
    
    public ShardClientForBinary shardClientForBinary(Shard shard){
        return new ShardClientForBinary(shard, context, connectionSupplier, true, isTransaction, connectionPoolManager);
    }

    public ShardClientForObject shardClientForObject(Shard shard){
        return new ShardClientForObject(shard, context, connectionSupplier, true, isTransaction, connectionPoolManager);
    }

    /**
     * Like the other sync clients, with autoFlush true; the resulting client sends to the shard's
     * writable node.
     */
    public ShardClientForCommand shardClientForCommand(Shard shard) {
        return new ShardClientForCommand(shard, context, connectionSupplier, true, isTransaction, connectionPoolManager);
    }

}
