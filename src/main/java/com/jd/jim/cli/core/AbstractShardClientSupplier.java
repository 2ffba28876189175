/*
 * Resolves which shard a key, or a group of keys, routes to by extracting a route key (honouring
 * the context's key-tag setting) and passing it to the context's route policy. Multi-key lookups
 * require every key to yield the same route key as the reference key, or they throw
 * IllegalOperationException. The route-key variants use the shard key held by the connection pool
 * manager as the reference, so that key must be set before they are called. The ConnectionSupplier
 * built here is shared with the ShardClientProducer, and destroy closes it at most once.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.exception.IllegalOperationException;
import com.jd.jim.cli.exception.JimException;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.SafeEncoder;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.StringUtils;

@ThreadSafe
public abstract class AbstractShardClientSupplier implements Destroyable {
	/**
	 * Only the caller whose compareAndSet flips this from false to true runs the supplier's
	 * destroy, so repeated or concurrent destroy calls release connections once.
	 */
	protected volatile AtomicBoolean destroyed = new AtomicBoolean(false);
	protected final JimContext context;
	protected final ConnectionSupplier connectionSupplier;
	protected final ShardClientProducer shardClientProducer;
	protected final ConnectionPoolManager connectionPoolManager;

	public AbstractShardClientSupplier(JimContext context, boolean isTransaction,
			ConnectionPoolManager connectionPoolManager, CacheManager cacheManager) {
		this.context = context;
		this.connectionPoolManager = connectionPoolManager;
		// The same supplier instance is handed to the producer below, so flushAllConnections and
		// destroy reach the connections used by every client the producer builds.
		this.connectionSupplier = new ConnectionSupplier(context);
		this.shardClientProducer = new ShardClientProducer(context, connectionSupplier, isTransaction,
				connectionPoolManager, cacheManager);
	}

	public Shard getShardByBucket(long bucket) {
		return context.getRoutePolicy().getShard(bucket);
	}

	public Shard getShard(String key) {
		byte[] routeKey = SafeEncoder.extractRouteKey(key, context.getUseKeyTag());
		return context.getRoutePolicy().getShard(routeKey);
	}

	public Shard getShard(byte[] key) {
		byte[] routeKey = SafeEncoder.extractRouteKey(key, context.getUseKeyTag());
		return context.getRoutePolicy().getShard(routeKey);
	}

	/**
	 * Starts comparing at index 1 because keys[0] itself is the reference; with three keys,
	 * keys[1] and keys[2] are each checked against keys[0]'s route key.
	 */
	protected Shard getHashTagShardForKeys(final byte[]... keys) {
		notKeyEmpty(keys);
		return findHashTagShardByByteType(1, keys[0], keys);
	}

	protected Shard getHashTagShardForKeys(final String... keys) {
		notKeyEmpty(keys);
		return findHashTagShardByStringType(1, keys[0], keys);
	}

	/**
	 * Starts at index 0 because the reference route key is passed separately, so every element of
	 * keys is checked against it.
	 */
	protected Shard getHashTagShardByRouteKey(final String _routeKey, final String... keys) {
		notKeyNull(_routeKey);
		notKeyEmpty(keys);
		return findHashTagShardByStringType(0, _routeKey, keys);
	}

	protected Shard getHashTagShardByRouteKey(final byte[] _routeKey, final byte[]... keys) {
		notKeyNull(_routeKey);
		notKeyEmpty(keys);
		return findHashTagShardByByteType(0, _routeKey, keys);
	}

	// _indexPosition is the first index in _keys that is compared against the route key
	private Shard findHashTagShardByByteType(int _indexPosition, byte[] _routeKey, byte[]... _keys) {
		byte[] routeKey = SafeEncoder.extractRouteKey(_routeKey, context.getUseKeyTag());

		// With a single key and start index 1 this is false, and the shard comes from that key
		// alone with no comparison.
		if (_keys.length > _indexPosition) {
			for (int index = _indexPosition; index < _keys.length; index++) {
				byte[] extractRouteKey = SafeEncoder.extractRouteKey(_keys[index], context.getUseKeyTag());
				verifyUniqueShardByKeys(routeKey, extractRouteKey);
			}
		}

		return context.getRoutePolicy().getShard(routeKey);
	}

	private Shard findHashTagShardByStringType(int _indexPosition, String _routeKey, String... _keys) {
		byte[] routeKey = SafeEncoder.extractRouteKey(_routeKey, context.getUseKeyTag());

		if (_keys.length > _indexPosition) {
			for (int index = _indexPosition; index < _keys.length; index++) {
				byte[] extractRouteKey = SafeEncoder.extractRouteKey(_keys[index], context.getUseKeyTag());
				verifyUniqueShardByKeys(routeKey, extractRouteKey);
			}
		}

		return context.getRoutePolicy().getShard(routeKey);
	}

	private void verifyUniqueShardByKeys(byte[] routeKey, byte[] extractRouteKey) {
		// Both sides go through new String with the default charset, so byte arrays with equal
		// contents compare equal here.
		if (!StringUtils.equals(new String(extractRouteKey), new String(routeKey))) {
			throw new IllegalOperationException("Only support single key or use same hashTag");
		}
	}

	/**
	 * Routing uses the pool manager's stored shard key; the explicit route key and every key in
	 * keys must each extract to the same route key, or IllegalOperationException is thrown.
	 */
	protected Shard getRouteKeyShardByRouteKey(final byte[] _routeKey, final byte[]... keys) {
		notKeyNull(_routeKey);
		notKeyEmpty(keys);
		byte[] routeCurrThreadKey = findShardKey();
		byte[] targetKey = SafeEncoder.extractRouteKey(_routeKey, context.getUseKeyTag());
		byte[] routeKey = SafeEncoder.extractRouteKey(routeCurrThreadKey, context.getUseKeyTag());

		verifyUniqueShardByKeys(routeKey, targetKey);

		if (keys.length > 0) {
			for (int index = 0; index < keys.length; index++) {
				byte[] extractRouteKey = SafeEncoder.extractRouteKey(keys[index], context.getUseKeyTag());
				verifyUniqueShardByKeys(routeKey, extractRouteKey);
			}
		}
		return context.getRoutePolicy().getShard(routeKey);
	}

	/**
	 * Each key must extract to the same route key as the stored shard key; the shard comes from
	 * the stored key, not from the keys.
	 */
	protected Shard getRouteKeyShardForKeys(final byte[]... keys) {
		notKeyEmpty(keys);
		byte[] routeCurrThreadKey = findShardKey();
		byte[] routeKey = SafeEncoder.extractRouteKey(routeCurrThreadKey, context.getUseKeyTag());

		if (keys.length > 0) {
			for (int index = 0; index < keys.length; index++) {
				byte[] extractRouteKey = SafeEncoder.extractRouteKey(keys[index], context.getUseKeyTag());
				verifyUniqueShardByKeys(routeKey, extractRouteKey);
			}
		}
		return context.getRoutePolicy().getShard(routeKey);
	}

	/**
	 * Fails unless key's route key matches the stored shard key's route key.
	 */
	protected Shard getRouteKeyShard(final byte[] key) {
		notKeyNull(key);
		byte[] routeCurrThreadKey = findShardKey();
		byte[] routeKey = SafeEncoder.extractRouteKey(routeCurrThreadKey, context.getUseKeyTag());
		byte[] extractRouteKey = SafeEncoder.extractRouteKey(key, context.getUseKeyTag());

		verifyUniqueShardByKeys(routeKey, extractRouteKey);

		return context.getRoutePolicy().getShard(routeKey);
	}

	private void notKeyNull(Object object) {
		String message = "input param key is not null";

		// "".equals matches only an empty String, so an empty byte[] passes this check.
		if (object == null || "".equals(object)) {
			throw new IllegalArgumentException(message);
		}
	}

	private void notKeyEmpty(Object[] array) {
		String message = "input param key is not null";

		// Rejects a null array; a zero-length array passes, because an array never equals "".
		notKeyNull(array);

		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				// Each element is rejected if it is null or an empty String.
				if (array[i] == null || "".equals(array[i])) {
					throw new IllegalArgumentException(message);
				}
			}
		}
	}

	protected Shard getRouteKeyShard() {
		byte[] routeCurrThreadKey = findShardKey();
		byte[] routeKey = SafeEncoder.extractRouteKey(routeCurrThreadKey, context.getUseKeyTag());
		return context.getRoutePolicy().getShard(routeKey);
	}

	/**
	 * Returns the shard key stored in the pool manager, throwing IllegalOperationException when it
	 * is null or zero-length.
	 */
	private byte[] findShardKey() {
		byte[] routeCurrThreadKey = connectionPoolManager.getTransShardKey();
		if (routeCurrThreadKey == null || routeCurrThreadKey.length == 0) {
			throw new IllegalOperationException("transaction please make sure that shardKey method is execute");
		}
		return routeCurrThreadKey;
	}

	protected void flushAllConnections() {
		List<JimConnection> listAllConnections = connectionSupplier.listAllConnections();
		Exception error = null;

		// Every connection is tried even after one fails; only the last exception is kept and
		// wrapped in JimException once the loop ends.
		for (JimConnection connection : listAllConnections) {
			try {
				connection.flushCommands();
			} catch (Exception e) {
				error = e;
			}
		}

		if (error != null) {
			throw new JimException(error);
		}
	}

	@Override
	public void destroy() {
		if (destroyed.compareAndSet(false, true)) {
			connectionSupplier.destroy();
		}
	}
}
