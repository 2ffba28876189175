package com.jd.jim.cli.core.handler;

import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.protocol.CommandOutput;
import com.jd.jim.cli.protocol.CommandType;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.protocol.MultiOutput;
import com.jd.jim.cli.serializer.JimCodec;

import java.io.Closeable;
import java.io.IOException;

/**
 * A connection to a jim server supporting dispatching of commands and asynchronous response processing. Operations are provided in an asynchronously fashion.
 */
public class JimConnection implements Closeable {

    private final CommandWriter commandWriter;

    private boolean broken = false;

    protected MultiOutput multi;

    /**
     * Initialize a new connection with a {@link CommandWriter}
     *
     * @param commandWriter command writer for dispatching commands
     */
    public JimConnection(final CommandWriter commandWriter) {
        this.commandWriter = commandWriter;
    }

    public <K, V, T> JimFuture<T> sendCommand(JimCommand<K, V, T> cmd) {
        return commandWriter.write(cmd);
    }

    /**
     * 发送jim命令到服务器
     *
     * @param <T>     当前异步结果
     * @param cmd     要执行的命令
     * @param jimCodec 编码/解码器用来初始化命令输出
     * @return JimFuture
     */
    public <K, V, T> JimFuture<T> sendCommand(JimCommand<K, V, T> cmd, JimCodec jimCodec) {
        JimCommand<K, V, T> toSend = preProcessCommand(cmd, jimCodec);
        try {
            return sendCommand(toSend);
        } finally {
            // Checked after sending, so MULTI itself is never added to its own transaction output.
            if (cmd.getType().name().equals(CommandType.MULTI.name())) {
                multi = (multi == null ? new MultiOutput<K, V>(jimCodec) : multi);
            }
        }
    }

    /**
     * 预处理jim命令
     *
     * @return the command
     */
    private <K, V, T> JimCommand<K, V, T> preProcessCommand(JimCommand<K, V, T> command, JimCodec jimCodec) {
        // DISCARD cancels the pending transaction and drops queued commands.
        if (command.getType().name().equals(CommandType.DISCARD.name()) && (multi != null)) {
            multi.cancel();
            multi = null;
        }
        // EXEC takes over the collected output, or a fresh empty one if no MULTI was seen, and
        // ends the transaction.
        if (command.getType().name().equals(CommandType.EXEC.name())) {
            MultiOutput<K, V> multiOutput = this.multi;
            this.multi = null;
            multiOutput = (multiOutput == null ? new MultiOutput<K, V>(jimCodec) : multiOutput);
            command.setOutput((CommandOutput<K, V, T>) multiOutput);
        }
        // Between MULTI and EXEC every command is also recorded so EXEC can return all results.
        if (multi != null && !command.getType().name().equals(CommandType.MULTI.name())) {
            multi.add(command);
        }
        return command;
    }

    /**
     * Flush pending commands. This commands forces a flush on the channel and can be used to buffer outgoing commands on the client side and pushing pending commands
     * in one single step to the transport.
     */
    public void flushCommands() {
        commandWriter.flushCommands();
    }

    /**
     * Close the connection.
     */
    @Override
    public void close() throws IOException {
        // Marked broken before closing so callers stop reusing the connection even if close
        // throws.
        broken = true;
        commandWriter.close();
    }

    /**
     * @return {@literal true} if the connection is active and not closed.
     */
    public boolean isActive() {
        return commandWriter.isActive();
    }

    public boolean isAutoFlush() {
        return commandWriter.isAutoFlush();
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    public boolean isBroken() {
        return broken;
    }
}
