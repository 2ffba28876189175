/*
 * Unchecked JimException subtype with the four usual constructors, so callers that catch
 * JimException also catch it.
 */
package com.jd.jim.cli.exception;

public class AccessCfsException extends JimException {
	public AccessCfsException() {
	}

	public AccessCfsException(String message) {
		super(message);
	}

	public AccessCfsException(Throwable cause) {
		super(cause);
	}

	public AccessCfsException(String message, Throwable cause) {
		super(message, cause);
	}
}
