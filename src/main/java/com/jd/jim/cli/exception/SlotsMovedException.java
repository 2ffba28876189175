/*
 * JimException subtype with no-argument, message, cause and combined constructors, all forwarding
 * to the base class.
 */
package com.jd.jim.cli.exception;

public class SlotsMovedException extends JimException {

	public SlotsMovedException() {
	}

	public SlotsMovedException(String msg, Throwable e) {
		super(msg, e);
	}

	public SlotsMovedException(String msg) {
		super(msg);
	}

	public SlotsMovedException(Throwable cause) {
		super(cause);
	}

}
