/*
 * Lazily creates and caches one async shard client per shard, separately for string, binary and
 * object values, using the inherited producer and this supplier's autoFlush setting. It is built
 * non-transactional and without a connection pool manager or cache manager.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.topology.Shard;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class AsyncShardClientSupplier extends AbstractShardClientSupplier {
	private final ConcurrentHashMap<Shard, AsyncShardClientForString> clientForStringHolder = new ConcurrentHashMap<Shard, AsyncShardClientForString>();
	private final ConcurrentHashMap<Shard, AsyncShardClientForBinary> clientForBinaryHolder = new ConcurrentHashMap<Shard, AsyncShardClientForBinary>();
	private final ConcurrentHashMap<Shard, AsyncShardClientForObject> clientForObjectHolder = new ConcurrentHashMap<Shard, AsyncShardClientForObject>();

	private final boolean autoFlush;

	public AsyncShardClientSupplier(JimContext context, boolean autoFlush) {
		super(context, false, null, null);
		this.autoFlush = autoFlush;
	}

	/**
	 * Double-checked lookup: a hit needs no lock. On a miss, the map is rechecked under the lock
	 * on this, which is shared by all three maps, so concurrent first requests for a shard create
	 * only one client.
	 */
	public AsyncShardClientForString shardClientForString(final Shard shard) {
		AsyncShardClientForString shardClient = clientForStringHolder.get(shard);
		if (shardClient == null) {
			synchronized (this) {
				if ((shardClient = clientForStringHolder.get(shard)) == null) {
					shardClient = shardClientProducer.asyncShardClientForString(shard, autoFlush);
					clientForStringHolder.putIfAbsent(shard, shardClient);
				}
			}
		}
		return shardClient;
	}

	/**
	 * Same lazy, locked creation as the string variant, over the binary map.
	 */
	public AsyncShardClientForBinary shardClientForBinary(final Shard shard) {
		AsyncShardClientForBinary shardClient = clientForBinaryHolder.get(shard);
		if (shardClient == null) {
			synchronized (this) {
				if ((shardClient = clientForBinaryHolder.get(shard)) == null) {
					shardClient = shardClientProducer.asyncShardClientForBinary(shard, autoFlush);
					clientForBinaryHolder.putIfAbsent(shard, shardClient);
				}
			}
		}
		return shardClient;
	}

	/**
	 * Same lazy, locked creation as the string variant, over the object map.
	 */
	public AsyncShardClientForObject shardClientForObject(final Shard shard) {
		AsyncShardClientForObject shardClient = clientForObjectHolder.get(shard);
		if (shardClient == null) {
			synchronized (this) {
				if ((shardClient = clientForObjectHolder.get(shard)) == null) {
					shardClient = shardClientProducer.asyncShardClientForObject(shard, autoFlush);
					clientForObjectHolder.putIfAbsent(shard, shardClient);
				}
			}
		}
		return shardClient;
	}
}
