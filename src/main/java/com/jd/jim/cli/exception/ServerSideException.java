/*
 * JimException subtype with the four usual constructors, each passing its arguments unchanged to
 * the base class.
 */
package com.jd.jim.cli.exception;

public class ServerSideException extends JimException {

    public ServerSideException() {
    }

    public ServerSideException(String msg, Throwable e) {
        super(msg, e);
    }

    public ServerSideException(String msg) {
        super(msg);
    }

    public ServerSideException(Throwable cause) {
        super(cause);
    }
}
