package com.jd.jim.cli;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The pending result of one command. Futures compare by identity, so they can key a map.
 */
public interface JimFuture<T> extends Future<T> {

    /**
     * Waits up to the timeout for the reply; returns false when it has not come.
     */
    boolean await(long timeout, TimeUnit unit);

    /**
     * The error the server answered, or null.
     */
    String getError();

    /**
     * The node the command was sent to, such as "[space/host:port]", for messages; null before it
     * is sent.
     */
    String getMatrix();
}
