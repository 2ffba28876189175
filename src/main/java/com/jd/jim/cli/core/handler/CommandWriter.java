package com.jd.jim.cli.core.handler;

import com.jd.jim.cli.protocol.JimCommand;

import java.io.Closeable;

/**
 * Write Command interface.
 */
public interface CommandWriter extends Closeable {

    /**
     * Write a command.
     *
     * @param command command
     * @return the written command.
     */
    <K, V, T> JimCommand<K, V, T> write(JimCommand<K, V, T> command);

    /**
     * Pushes commands written so far out to the transport in one step.
     */
    void flushCommands();

    boolean isActive();

    /**
     * When true, each write is flushed without waiting for flushCommands.
     */
    boolean isAutoFlush();
}
