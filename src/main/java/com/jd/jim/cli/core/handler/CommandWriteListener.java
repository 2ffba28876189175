package com.jd.jim.cli.core.handler;

import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.util.MyConcurrentLinkedQueue;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Listens to the write of one command or a batch. Commands enter the flushed queue before their
 * bytes go out, so when the write fails they are taken out of it again, since no reply will come
 * for them, and failed with the cause.
 */
public class CommandWriteListener implements ChannelFutureListener {

    private final MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer;

    private final Collection<JimCommand<?, ?, ?>> commands;

    public CommandWriteListener(MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer, JimCommand<?, ?, ?> command) {
        this.flushedBuffer = flushedBuffer;
        // A singleton list, so single commands and batches share one failure path.
        this.commands = Collections.<JimCommand<?, ?, ?>>singletonList(command);
    }

    public CommandWriteListener(MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer, List<JimCommand<?, ?, ?>> commands) {
        this.flushedBuffer = flushedBuffer;
        this.commands = commands;
    }

    @Override
    public void operationComplete(ChannelFuture future) {
        // On success nothing is done here; the reply completes the commands.
        if (future.isSuccess()) {
            return;
        }
        // Removed first, so the flushed queue keeps only commands still awaiting a reply.
        flushedBuffer.removeAll(commands);
        for (JimCommand<?, ?, ?> command : commands) {
            // Every command of a failed batch gets the same cause.
            command.setException(future.cause());
            command.cancel(true);
        }
    }
}
