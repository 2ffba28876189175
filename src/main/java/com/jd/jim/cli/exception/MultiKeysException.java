/*
 * Unchecked exception for a multi-key operation that carries, beside its message, a trace of which
 * keys failed and why. It extends RuntimeException rather than JimException.
 */
package com.jd.jim.cli.exception;

import java.util.Collection;

public class MultiKeysException extends RuntimeException {
	private static final long serialVersionUID = 3385080460225991229L;

	/**
	 * Typed with a wildcard so one exception class serves any key type; readers see
	 * MultiKeyError<?> and must know the key type themselves.
	 */
	private final MultiKeysExceptionTrace<?> detailTrace;

	public MultiKeysException(String msg, MultiKeysExceptionTrace<?> detailTrace) {
		super(msg);
		this.detailTrace = detailTrace;
	}

	public MultiKeysExceptionTrace<?> getDetailTrace() {
		return detailTrace;
	}

	public static class MultiKeysExceptionTrace<K> {
		private final Collection<MultiKeyError<K>> errors;

		public MultiKeysExceptionTrace(Collection<MultiKeyError<K>> errors) {
			this.errors = errors;
		}

		public Collection<MultiKeyError<K>> getErrors() {
			return errors;
		}
	}

	/**
	 * Pairs one key with the throwable raised for it.
	 */
	public static class MultiKeyError<K> {
		private final K errorKey;
		private final Throwable cause;

		public MultiKeyError(K errorKey, Throwable cause) {
			this.errorKey = errorKey;
			this.cause = cause;
		}

		public K getErrorKey() {
			return errorKey;
		}

		public Throwable getCause() {
			return cause;
		}
	}
}
