/*
 * JimException subtype built with a message and optionally a cause; it has no no-argument or
 * cause-only constructor.
 */
package com.jd.jim.cli.exception;

public class ScriptNotFoundException extends JimException {

	private static final long serialVersionUID = 5669292555260941923L;

	public ScriptNotFoundException(String msg) {
		super(msg);
	}

	public ScriptNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
