/*
 * Builds each new Netty channel's pipeline and holds back the channel's activation until an
 * optional AUTH exchange succeeds. initChannel adds an anonymous ChannelActivator once per
 * pipeline. On channelActive it either sends AUTH with the context's password or passes activation
 * straight on. initChannel then appends the configured handlers, replacing any handler of the same
 * class. initializedFuture reports the result: AuthResponseListener completes it with true after
 * firing channelActive, or fails it and closes the channel. channelInactive swaps in a new future,
 * so the next connection starts with an unfinished one.
 */
package com.jd.jim.cli.core.handler;

import com.google.common.util.concurrent.SettableFuture;
import com.jd.jim.cli.core.JimContext;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.protocol.JimCommandBuilder;
import com.jd.jim.cli.serializer.ByteArrayCodec;
import com.jd.jim.cli.util.MyConcurrentLinkedQueue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <P>
 * 在连接激活之前发送初始化命令，初始化命令完成之后，激活连接。
 * 链接被关闭时重置初始化状态。
 * 认证是初始化命令
 * </P>
 */
public class ClientInitializer extends ChannelInitializer<Channel> implements IClientInitializer {
    private static final Logger logger = LoggerFactory.getLogger(ClientInitializer.class);

    private final List<ChannelHandler> handlers;
    private final JimContext context;
    private final JimCommandBuilder<byte[], byte[]> commandBuilder;
    private final MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer;
    /**
     * The field is volatile because channelInactive replaces it on an I/O thread while
     * channelInitialized callers may read it from other threads. Every channel this initializer
     * sets up shares the one field.
     */
    private volatile SettableFuture<Boolean> initializedFuture = SettableFuture.create();

    public ClientInitializer(List<ChannelHandler> handlers, JimContext context, MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer) {
        this.handlers = handlers;
        this.context = context;
        // The AUTH command is built with a byte-array codec over the context's user param.
        this.commandBuilder = new JimCommandBuilder<byte[], byte[]>(context.getUserParam(), new ByteArrayCodec(context));
        this.flushedBuffer = flushedBuffer;
    }

    @Override
    protected void initChannel(Channel channel) {
        // 添加初始化 channelHandler
        if (channel.pipeline().get("ChannelActivator") == null) {
            // The name check stops a second run of initChannel from adding another activator to
            // the same pipeline.
            channel.pipeline().addLast("ChannelActivator", new ChannelActivator() {
                private JimCommand<?, ?, ?> authCommand;

                @Override
                public Future<Boolean> channelInitialized() {
                    return initializedFuture;
                }

                @Override
                public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                    // A new future lets the next channelActive report its own result. A holder of
                    // the old future keeps its outcome.
                    initializedFuture = SettableFuture.create();
                    authCommand = null;
                    super.channelInactive(ctx);
                }

                @Override
                public void channelActive(ChannelHandlerContext ctx) throws Exception {
                    // AUTH is sent only when the context needs a password and one is set.
                    // Otherwise activation passes on at once and the future is completed.
                    if (context.getNeedPass() && context.getAccessPass() != null) {
                        authCommand = commandBuilder.auth(context.getAccessPass().getBytes());
                        // super.channelActive is not called on this path. Later handlers see the
                        // channel become active only through AuthResponseListener, once the reply
                        // is accepted.
                        authBeforeActivate(authCommand, initializedFuture, ctx);
                    } else {
                        super.channelActive(ctx);
                        // The isDone check leaves a future that exceptionCaught already failed
                        // unchanged.
                        if (!initializedFuture.isDone()) {
                            initializedFuture.set(true);
                        }
                    }
                }

                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                    if (!initializedFuture.isDone()) {
                        // Failing the pending future hands the cause to waiters, and the exception
                        // still travels on down the pipeline.
                        initializedFuture.setException(cause);
                    }
                    super.exceptionCaught(ctx, cause);
                }
            });
        }

        for (ChannelHandler handler : handlers) {
            // Removing by class first means a rerun replaces a handler that is already present
            // instead of adding a duplicate.
            removeIfExists(channel.pipeline(), handler.getClass());
            // An idle handler keeps the state of one channel, so each channel gets its own copy.
            if (handler instanceof IdleStateHandler) {
                IdleStateHandler idle = (IdleStateHandler) handler;
                handler = new JimIdleStateHandler(idle.getReaderIdleTimeInMillis(), idle.getWriterIdleTimeInMillis(),
                        idle.getAllIdleTimeInMillis(), TimeUnit.MILLISECONDS);
            }
            channel.pipeline().addLast(handler);
        }
    }

    @Override
    public Future<Boolean> channelInitialized() {
        return initializedFuture;
    }

    private void removeIfExists(ChannelPipeline pipeline, Class<? extends ChannelHandler> handlerClass) {
        // Lookup by class finds one handler of that type, and only that one is removed.
        ChannelHandler channelHandler = pipeline.get(handlerClass);
        if (channelHandler != null) {
            pipeline.remove(channelHandler);
        }
    }

    private void authBeforeActivate(final JimCommand<?, ?, ?> cmd, final SettableFuture<Boolean> initializedFuture, final ChannelHandlerContext ctx) {
        // The listener runs on ctx's executor once the AUTH command completes, so firing
        // channelActive happens on that executor.
        cmd.addListener(new AuthResponseListener(initializedFuture, cmd, ctx), ctx.executor());

        Channel currentChannel = ctx.channel();
        ChannelPromise promise = currentChannel.newPromise().addListener(
                new CommandWriteListener(flushedBuffer, cmd));

        // writeAndFlush on the channel starts at the pipeline's tail, so the command passes
        // through every outbound handler, encoders included.
        currentChannel.writeAndFlush(cmd, promise);
    }

    /**
     * Judges the AUTH reply. The server error "ERR Client sent AUTH, but no password is set" is
     * accepted, so a client set up with a password can still connect to a server that has none.
     * Any other exception or error fails the future and returns without closing the channel.
     */
    private class AuthResponseListener implements Runnable {
        private final SettableFuture<Boolean> initializedFuture;
        private final JimCommand<?, ?, ?> command;
        private final ChannelHandlerContext ctx;

        public AuthResponseListener(SettableFuture<Boolean> initializedFuture, JimCommand<?, ?, ?> command, ChannelHandlerContext ctx) {
            this.initializedFuture = initializedFuture;
            this.command = command;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            boolean ignoreError = false;
            // Nothing is done if the future is already finished, for example after exceptionCaught
            // failed it.
            if (!initializedFuture.isDone()) {
                if (command.getException() != null) {
                    if (!StringUtils.equalsIgnoreCase(command.getException().getMessage(), "ERR Client sent AUTH, but no password is set")) {
                        initializedFuture.setException(command.getException());
                        return;
                    } else {
                        ignoreError = true;
                    }
                }
                if (command.getError() != null) {
                    if (!StringUtils.equalsIgnoreCase(command.getError(), "ERR Client sent AUTH, but no password is set")) {
                        initializedFuture.setException(new CommandExecutionException(command.getError()));
                        return;
                    } else {
                        ignoreError = true;
                    }
                }
                //判断返回值是否为OK
                boolean checkSuccess = false;
                // When a tolerated error was seen, no OK reply is needed.
                if (ignoreError) {
                    checkSuccess = true;
                }
                // The reply must read OK, case ignored, as a String or as bytes; any other value
                // fails the future and closes the channel.
                if (command.getOutput() != null && command.getOutput().get() != null) {
                    String authResult = null;
                    Object output = command.getOutput().get();
                    if (output instanceof String) {
                        authResult = (String) output;
                    } else if (output instanceof byte[]) {
                        // new String uses the platform default charset.
                        authResult = new String((byte[]) output);
                    }
                    if ("OK".equalsIgnoreCase(authResult)) {
                        checkSuccess = true;
                    }
                }
                if (checkSuccess) {
                    // Activation is fired only here, so handlers further on see an active channel
                    // only after authentication.
                    ctx.fireChannelActive();
                    if (!initializedFuture.isDone()) {
                        initializedFuture.set(true);
                    }
                } else {
                    logger.error("channel[{}] auth.result is not OK, this channel will exit", ctx.channel());
                    initializedFuture.setException(new CommandExecutionException("auth result is not OK"));
                    closeUninterruptibly(ctx.channel());
                }
            }
        }

        private void closeUninterruptibly(Channel channel) {
            if (channel != null && channel.isOpen()) {
                try {
                    // This waits for the close to finish. Any exception while closing is ignored,
                    // because the future already carries the failure.
                    channel.close().syncUninterruptibly();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }
}
