/*
 * Unchecked JimException subtype whose message, cause and combined constructors pass their
 * arguments straight to the base class.
 */
package com.jd.jim.cli.exception;

public class CommandExecutionException extends JimException {
	public CommandExecutionException() {
	}

	public CommandExecutionException(String msg, Throwable e) {
		super(msg, e);
	}

	public CommandExecutionException(String msg) {
		super(msg);
	}

	public CommandExecutionException(Throwable cause) {
		super(cause);
	}
}
