/*
 * JimException subtype with message, cause and combined constructors; a catch of JimException also
 * catches this one.
 */
package com.jd.jim.cli.exception;

public class ConnectionPoolException extends JimException {
	public ConnectionPoolException() {
	}

	public ConnectionPoolException(String msg, Throwable e) {
		super(msg, e);
	}

	public ConnectionPoolException(String msg) {
		super(msg);
	}

	public ConnectionPoolException(Throwable cause) {
		super(cause);
	}
}
