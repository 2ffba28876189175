package com.jd.jim.cli.exception;

/**
 * A value could not be turned into bytes or back. A JimException subtype, so it is unchecked.
 */
public class SerializationException extends JimException {

	private static final long serialVersionUID = -3541170307264386313L;

	/**
	 * The cause carries the failure of the underlying serializer.
	 */
	public SerializationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
