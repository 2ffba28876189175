package com.jd.jim.cli.exception;

/**
 * The operation is not allowed in the client's current state, e.g. after destroy or across
 * shards. A JimException subtype, so catching JimException also catches it.
 */
public class IllegalOperationException extends JimException {

	/**
	 * Keep this unchanged so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 2480815493718243172L;

	public IllegalOperationException(String msg) {
		super(msg);
	}
}
