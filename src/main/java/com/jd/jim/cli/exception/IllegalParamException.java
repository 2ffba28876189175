package com.jd.jim.cli.exception;

/**
 * A parameter or a configuration value is not acceptable. A JimException subtype, so catching
 * JimException also catches it.
 */
public class IllegalParamException extends JimException {

	private static final long serialVersionUID = -6016425923437357740L;

	/**
	 * Message only; there is no constructor that takes a cause.
	 */
	public IllegalParamException(String msg) {
		super(msg);
	}
}
