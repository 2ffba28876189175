/*
 * Unchecked exception for a multi-key operation that partly succeeded. Its trace keeps the values
 * already obtained, plus the keys that failed on each shard and the cause. It extends
 * RuntimeException, so a JimException catch misses it.
 */
package com.jd.jim.cli.exception;

import java.util.Collection;
import java.util.Map;

public class MultiKeysReturnException extends RuntimeException {

	private static final long serialVersionUID = 948002102695588052L;
	private final MultiKeysReturnExceptionTrace<?,?> detailTrace;

	public MultiKeysReturnExceptionTrace<?, ?> getDetailTrace() {
		return detailTrace;
	}

	public MultiKeysReturnException(String msg, MultiKeysReturnExceptionTrace<?,?> detailTrace) {
		super(msg);
		this.detailTrace = detailTrace;
	}

	public static class MultiKeysReturnExceptionTrace<K, V>{
		/**
		 * Results for the keys that did succeed, so a caller can use them instead of discarding
		 * the whole call.
		 */
		private final Map<K, V> partReturnValue;
		private final Collection<MultiKeysReturnError<K>> errors;

		public Map<K, V> getPartReturnValue() {
			return partReturnValue;
		}

		public Collection<MultiKeysReturnError<K>> getErrors() {
			return errors;
		}

		public MultiKeysReturnExceptionTrace(Map<K, V> partReturnValue, Collection<MultiKeysReturnError<K>> errors) {
			this.partReturnValue = partReturnValue;
			this.errors = errors;
		}
	}

	/**
	 * One error per shard name, grouping all failed keys on that shard under a single cause rather
	 * than one entry per key.
	 */
	public static class MultiKeysReturnError<K>{
		private final String shardName;
		private final Collection<K> errorKeys;
		private final Throwable cause;

		public String getShardName() {
			return shardName;
		}

		public Collection<K> getErrorKeys() {
			return errorKeys;
		}

		public Throwable getCause() {
			return cause;
		}

		public MultiKeysReturnError(String shardName, Collection<K> errorKeys, Throwable cause) {
			this.shardName = shardName;
			this.errorKeys = errorKeys;
			this.cause = cause;
		}
	}
}
