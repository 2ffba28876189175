/*
 * Unchecked base type that many exceptions in this package extend, so callers can handle them with
 * one catch and no throws clause.
 */
package com.jd.jim.cli.exception;

public class JimException extends RuntimeException {

	public JimException() {
	}

	public JimException(String msg) {
		super(msg);
	}

	public JimException(String msg, Throwable e) {
		super(msg, e);
	}

	public JimException(Throwable cause) {
		super(cause);
	}
}
