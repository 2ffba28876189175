/*
 * Extends RuntimeException directly rather than JimException, so a catch of JimException does not
 * catch it.
 */
package com.jd.jim.cli.exception;

public class CompressException extends RuntimeException {
	private static final long serialVersionUID = 8729751979877029879L;

	public CompressException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public CompressException(String msg) {
		super(msg);
	}
}
