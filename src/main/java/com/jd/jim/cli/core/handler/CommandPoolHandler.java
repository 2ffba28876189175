package com.jd.jim.cli.core.handler;

import com.jd.jim.cli.core.ConnectionInspector;
import com.jd.jim.cli.core.JimContext;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.util.MyConcurrentLinkedQueue;

import io.netty.channel.ChannelHandler;

/**
 * Handler of a pooled connection, the kind transactions use. Such a connection has no watchdog
 * and is never reconnected, so a command written while it is not active fails at once instead of
 * being buffered for a reconnect.
 */
@ChannelHandler.Sharable
public class CommandPoolHandler extends CommandHandler {

    public CommandPoolHandler(Instance address, NettyOptions nettyOptions, boolean autoFlush, JimContext jimContext, ConnectionInspector inspector, MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer) {
        super(address, nettyOptions, autoFlush, jimContext, inspector, flushedBuffer);
    }

    @Override
    public <K, V, T> JimCommand<K, V, T> write(JimCommand<K, V, T> command) {
        // A null command passes straight to the superclass.
        if (command != null && !isActive()) {
            // The cause is set before cancel, the same order CommandWriteListener uses.
            command.setException(new CommandExecutionException("connection closed"));
            command.cancel(true);
            // Returned without a write, so it never enters the flushed queue.
            return command;
        }
        return super.write(command);
    }
}
