/*
 * Caches one client per shard for each of four client kinds (string, binary, object and command),
 * building each client on first request through the inherited shardClientProducer and handing back
 * the same instance afterwards. Every accessor first reads its map without locking. On a miss it
 * rechecks under the supplier's own monitor before building, so threads that miss together on one
 * shard get a single cached client. getShardClientForStringSet walks the shards of the inherited
 * context's route policy and fills gaps in the string cache.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.topology.Shard;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class ShardClientSupplier extends AbstractShardClientSupplier {
    /**
     * Each map holds at most one client per shard. Nothing in this class removes entries, so a
     * cached client stays for the supplier's lifetime.
     */
    private final ConcurrentHashMap<Shard, ShardClientForString> clientForStringHolder = new ConcurrentHashMap<Shard, ShardClientForString>();
    private final ConcurrentHashMap<Shard, ShardClientForBinary> clientForBinaryHolder = new ConcurrentHashMap<Shard, ShardClientForBinary>();
    private final ConcurrentHashMap<Shard, ShardClientForObject> clientForObjectHolder = new ConcurrentHashMap<Shard, ShardClientForObject>();
    private final ConcurrentHashMap<Shard, ShardClientForCommand> clientForCommandHolder = new ConcurrentHashMap<Shard,ShardClientForCommand>();

    public ShardClientSupplier(JimContext context, boolean isTransaction, ConnectionPoolManager connectionPoolManager,
                               CacheManager cacheManager) {
        super(context, isTransaction, connectionPoolManager, cacheManager);
    }

    /**
     * The first get serves cache hits without a lock. The second get, inside synchronized(this),
     * stops two threads that both missed from each building a client. All four accessors share
     * this one monitor, so building one kind of client holds up builds of the others.
     */
    public ShardClientForString shardClientForString(Shard shard) {
        ShardClientForString shardClient = clientForStringHolder.get(shard);
        if (shardClient == null) {
            synchronized (this) {
                if ((shardClient = clientForStringHolder.get(shard)) == null) {
                    shardClient = shardClientProducer.shardClientForString(shard);
                    // putIfAbsent keeps any entry that getShardClientForStringSet stored, since
                    // that method writes this map without taking the lock.
                    clientForStringHolder.putIfAbsent(shard, shardClient);
                }
            }
        }
        return shardClient;
    }

    /**
     * Uses the same double-checked build-and-cache steps as shardClientForString, over the binary
     * cache.
     */
    public ShardClientForBinary shardClientForBinary(Shard shard) {
        ShardClientForBinary shardClient = clientForBinaryHolder.get(shard);
        if(shardClient == null) {
            synchronized (this) {
                if ((shardClient = clientForBinaryHolder.get(shard)) == null) {
                    shardClient = shardClientProducer.shardClientForBinary(shard);
                    clientForBinaryHolder.putIfAbsent(shard, shardClient);
                }
            }
        }
        return shardClient;
    }

    /**
     * Uses the same double-checked steps, over the object cache.
     */
    public ShardClientForObject shardClientForObject(Shard shard) {
        ShardClientForObject shardClient = clientForObjectHolder.get(shard);
        if(shardClient == null) {
            synchronized (this) {
                if ((shardClient = clientForObjectHolder.get(shard)) == null) {
                    shardClient = shardClientProducer.shardClientForObject(shard);
                    clientForObjectHolder.putIfAbsent(shard, shardClient);
                }
            }
        }
        return shardClient;
    }


    /**
     * Uses the same double-checked steps, over the command cache.
     */
    public ShardClientForCommand shardClientForCommand(Shard shard) {

        ShardClientForCommand shardClient = clientForCommandHolder.get(shard);
        if(shardClient == null) {
            synchronized (this) {
                if ((shardClient = clientForCommandHolder.get(shard)) == null) {
                    shardClient = shardClientProducer.shardClientForCommand(shard);
                    clientForCommandHolder.putIfAbsent(shard, shardClient);
                }
            }
        }
        return shardClient;
    }


    /**
     * Builds a client for every shard known to the route policy that has none yet, and returns the
     * cached client of every shard, one per shard.
     */
    public Set<ShardClientForString> getShardClientForStringSet() {
        Set<ShardClientForString> shardClientForStringSet = new HashSet<ShardClientForString>();
        // The shard list is read from the route policy on each call, so a shard that appears later
        // is covered on the next call.
        List<Shard> allShards = context.getRoutePolicy().allShards();
        for (Shard shard : allShards) {

            // The map is keyed by Shard, so the lookup and the stored client are the shard's own.
            if(clientForStringHolder.get(shard) == null) {
                ShardClientForString writeShardClientForString = shardClientProducer.shardClientForString(shard);
                // This runs without the lock, so a client made here can lose to a concurrent
                // putIfAbsent; the set takes the client that was cached.
                clientForStringHolder.putIfAbsent(shard,writeShardClientForString);
            }
            // The readable nodes share this client, so they add none of their own.
            shardClientForStringSet.add(clientForStringHolder.get(shard));
        }
        // The set holds distinct clients by equals. With no shards it comes back empty.
        return shardClientForStringSet;
    }
}
