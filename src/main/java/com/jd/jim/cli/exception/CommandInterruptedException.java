/*
 * Unchecked JimException that always carries the message "Command interrupted" and wraps the given
 * cause.
 */
package com.jd.jim.cli.exception;

public class CommandInterruptedException extends JimException {
	public CommandInterruptedException(Throwable e) {
		super("Command interrupted", e);
	}
}
