/*
 * Encodes outbound messages into one Netty buffer. A message may be a single JimCommand or a
 * Collection of them, and each is written by the command's own encode method. Other message types
 * add nothing to the buffer. The class is marked Sharable, and it keeps no fields, so one instance
 * can serve many pipelines.
 */
package com.jd.jim.cli.core.handler;

import com.jd.jim.cli.protocol.JimCommand;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.Collection;

/**
 * <li> 很像 Netty 的 MessageEncoder
 */
@ChannelHandler.Sharable
public class CommandEncoder extends MessageToByteEncoder<Object> {
    public CommandEncoder() {
        // Defaults to preferring direct buffers.
        this(true);
    }

    public CommandEncoder(boolean preferDirect) {
        super(preferDirect);
    }

    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        if (msg instanceof JimCommand) {
            @SuppressWarnings("rawtypes")
            JimCommand<?, ?, ?> command = (JimCommand) msg;
            encode(out, command);
        }

        // A collection is written in iteration order into the same buffer, so the whole batch
        // leaves as one write.
        if (msg instanceof Collection) {
            @SuppressWarnings("rawtypes")
            Collection<JimCommand<?, ?, ?>> commands = (Collection) msg;
            for (JimCommand<?, ?, ?> command : commands) {
                encode(out, command);
            }
        }
    }

    private void encode(ByteBuf out, JimCommand<?, ?, ?> command) {
        try {
            // Marking the writer index lets a failing command be rolled back, so no half-written
            // command stays in the buffer. Commands from the same batch encoded before it stay in
            // place.
            out.markWriterIndex();
            command.encode(out);
        } catch (RuntimeException e) {
            out.resetWriterIndex();
            // The message names the key and command type of the failing command and keeps the
            // original exception as its cause.
            throw new EncoderException(String.format("key:%s, type:%s", command.visualKey(), command.getType().name()), e);
        }
    }
}
