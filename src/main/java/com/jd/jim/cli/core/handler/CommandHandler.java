/*
 * Netty duplex handler for one connection to a cluster node. Callers submit commands through
 * write(), which either writes each one straight to the channel or queues it in commandBuffer
 * until flushCommands() drains it. Outbound writes pass through the Netty write() override, which
 * appends commands to flushedBuffer before sending them, so replies arriving in channelRead() are
 * decoded in send order against the head of that queue. Lifecycle callbacks move lifecycleState,
 * flush buffered commands on activation and fail pending ones on deactivation or close. A writer
 * counter guarded by stateLock keeps queue draining exclusive of concurrent writers, and a timer
 * fails commands not done within the context timeout.
 */
package com.jd.jim.cli.core.handler;

import com.google.common.base.Preconditions;
import com.jd.jim.cli.core.ConnectionInspector;
import com.jd.jim.cli.core.JimContext;
import com.jd.jim.cli.core.SlotsMovedProcessor;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.exception.SlotsMovedException;
import com.jd.jim.cli.monitor.DataCollector;
import com.jd.jim.cli.monitor.ExceptionModel;
import com.jd.jim.cli.monitor.UsefulDataModel;
import com.jd.jim.cli.protocol.CommandType;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.protocol.JimStateMachine;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.util.ChannelLogDescriptor;
import com.jd.jim.cli.util.MyConcurrentLinkedQueue;
import com.jd.mlaas.jimdb.profiler.CallerInfo;
import com.jd.mlaas.jimdb.profiler.Profiler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked sharable, yet the channel, state, queues and read buffer are per-instance fields, so all
 * pipelines that share one instance also share this state.
 */
@ChannelHandler.Sharable
@NotThreadSafe
public class CommandHandler extends ChannelDuplexHandler implements CommandWriter {
    private static final Logger logger = LoggerFactory.getLogger(CommandHandler.class);
    /**
     * Class-wide sequence that hands each handler instance a distinct id, used only to tag error
     * messages.
     */
    private static final AtomicLong COMMAND_HANDLER_COUNTER = new AtomicLong(0L);
    private long commandHandlerId = COMMAND_HANDLER_COUNTER.incrementAndGet();
    /**
     * Running count of commands written on the current connection; statisticsCommandThenSendPing
     * uses it to pace Check events, and channelActive resets it to zero.
     */
    private AtomicLong commandCounter = new AtomicLong(0L);

    private final Instance remoteAddress;
    /**
     * Commands accepted by write() but not yet sent; they are drained in bulk by flushCommands,
     * including on reconnect in channelActive.
     */
    private final MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> commandBuffer = new MyConcurrentLinkedQueue<JimCommand<?, ?, ?>>();
    /**
     * Commands already handed to the channel and awaiting replies, in send order; decode always
     * matches the next reply to the head of this queue. The queue object comes from the caller of
     * the constructor.
     */
    private final MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer;
    private final NettyOptions nettyOptions;
    private final boolean autoFlush;
    /**
     * Thread that currently holds the exclusive writer lock; lets that thread re-enter lock and
     * writer methods without waiting on itself.
     */
    private volatile Thread exclusiveLockOwner;
    /**
     * A value of zero or more counts threads inside write(); -1 or lower means the exclusive lock
     * is held, and each nested exclusive acquisition lowers it by one more.
     */
    private final AtomicLong writers = new AtomicLong();
    private final Object stateLock = new Object();
    /**
     * Accumulates inbound bytes across reads so a reply split over several TCP segments can be
     * decoded once complete; close() releases it, after which channelRead ignores input.
     */
    private final ByteBuf buffer = ByteBufAllocator.DEFAULT.directBuffer(65536);
    /**
     * Reply parser whose state carries partial progress between reads; it is reset whenever the
     * connection goes away so that stale partial state cannot corrupt the next connection.
     */
    private final JimStateMachine jsm;
    private volatile Channel channel;
    private volatile LifecycleState lifecycleState = LifecycleState.UNCONNECTED;
    private volatile ConnectionWatchdog watchdog;
    private volatile Throwable connectionError;
    private volatile String logPrefix;
    //JIM集群连接信息
    private ConnectionInspector inspector;
    // 连接的context信息
    private final JimContext jimContext;

    public CommandHandler(Instance address, NettyOptions nettyOptions, boolean autoFlush, JimContext jimContext, ConnectionInspector inspector, MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer) {
        this.jsm = new JimStateMachine();
        this.remoteAddress = address;
        this.nettyOptions = nettyOptions;
        this.autoFlush = autoFlush;
        this.jimContext = jimContext;
        this.inspector = inspector;
        this.flushedBuffer = flushedBuffer;
    }

    /**
     * Binds the handler to the newly registered channel and clears any bytes left in the read
     * buffer from an earlier connection.
     */
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) {
        // channel and logPrefix are updated together under stateLock so that readers holding the
        // lock see a matching pair.
        synchronized (stateLock) {
            channel = ctx.channel();
            logPrefix = ChannelLogDescriptor.logDescriptor(channel, remoteAddress);
        }
        if (logger.isInfoEnabled())
            logger.info("{} My channel registered ", logPrefix);
        setState(LifecycleState.REGISTERED);
        buffer.clear();
        ctx.fireChannelRegistered();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        // An unregister event from a channel other than the current one comes from a replaced
        // connection; it is only passed on, so the current channel and state stay untouched.
        if (channel != null && ctx.channel() != channel) {
            if (logger.isWarnEnabled())
                logger.warn("My channel {} and ctx.channel {} mismatch. event source channel should be out of date", ChannelLogDescriptor.logDescriptor(channel, remoteAddress), ChannelLogDescriptor.logDescriptor(ctx.channel(), remoteAddress));
            ctx.fireChannelUnregistered();
            return;
        }
        synchronized (stateLock) {
            channel = null;
            logPrefix = ChannelLogDescriptor.logDescriptor(channel, remoteAddress);
        }
        if (logger.isInfoEnabled())
            logger.info("{} unregistered ", logPrefix);
        // Pending commands are cancelled here only when the handler was closed; otherwise they
        // stay queued for the next registration and activation.
        if (lifecycleState == LifecycleState.CLOSED) cancelCommands("Connection closed");
        setState(LifecycleState.UNCONNECTED);
        ctx.fireChannelUnregistered();
    }

    /**
     * Runs when the connection becomes usable: it finds the watchdog, switches to ACTIVE, sends
     * everything buffered while disconnected, and then announces activation.
     */
    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        logPrefix = ChannelLogDescriptor.logDescriptor(channel, remoteAddress);
        if (logger.isInfoEnabled())
            logger.info("{} channelActive ", logPrefix);

        if (ctx != null && ctx.pipeline() != null) {
            // The pipeline is scanned for a ConnectionWatchdog; close() needs it when no channel
            // is present. If several are present, the last one in map order wins.
            final Map<String, ChannelHandler> map = ctx.pipeline().toMap();
            for (ChannelHandler handler : map.values()) {
                if (handler instanceof ConnectionWatchdog) {
                    watchdog = (ConnectionWatchdog) handler;
                }
            }
        }

        // Before activation at most one command is expected to be in flight, so a larger queue is
        // logged as a warning but still left as it is.
        if (flushedBuffer != null && flushedBuffer.size() > 1) {
            logger.warn("{} flushedBuffer unexpected, expect size[0,1] but size[{}]", logPrefix, flushedBuffer.size());
        }

        // 若flush出现异常需抛出
        synchronized (stateLock) {
            // The exclusive lock is held while the state changes and the buffer drains, so no
            // writer can add a command between the switch to ACTIVE and the flush. flushCommands
            // then takes the same lock again, which works because the lock is re-entrant for its
            // owner thread.
            lockWritersExclusive();
            try {
                // Clearing the stored error means write() stops failing new commands with the
                // previous connection's exception.
                connectionError = null;
                // The state must be ACTIVE before flushCommands, because flushCommands checks
                // isConnected() and would otherwise send nothing.
                setState(LifecycleState.ACTIVE);
                // Only continue with buffered commands if activation completely succeeds
                flushCommands();
            } catch (Exception e) {
                if (logger.isWarnEnabled())
                    logger.warn("{} channelActive() ran into an exception", logPrefix);
                throw e;
            } finally {
                unlockWritersExclusive();
            }
        }

        commandCounter.set(0);
        super.channelActive(ctx);

        if (channel != null) {
            // The Activated event is submitted to the event loop instead of fired inline, so it
            // reaches the pipeline after this callback and the super call have finished.
            channel.eventLoop().submit(new Runnable() {
                @Override
                public void run() {
                    if (logger.isDebugEnabled())
                        logger.debug("ConnectionEvents.Activated to trigger {}", logPrefix);
                    channel.pipeline().fireUserEventTriggered(new ConnectionEvents.Activated(remoteAddress));
                }
            });
        }
    }

    /**
     * Empties the queue one poll at a time into a new list, keeping FIFO order; an empty source
     * yields an empty list. Commands added concurrently may or may not be included, which is why
     * callers hold the exclusive lock.
     */
    private List<JimCommand<?, ?, ?>> drainCommands(MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> source) {
        List<JimCommand<?, ?, ?>> target = new ArrayList<JimCommand<?, ?, ?>>(source.size());
        JimCommand<?, ?, ?> cmd;
        while ((cmd = source.poll()) != null) {
            target.add(cmd);
        }
        return target;
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // As in channelUnregistered, an event from an outdated channel is forwarded without
        // touching state.
        if (channel != null && ctx.channel() != channel) {
            if (logger.isWarnEnabled())
                logger.warn("My channel {} and ctx.channel {} mismatch. event source channel should be out of date", ChannelLogDescriptor.logDescriptor(channel, remoteAddress), ChannelLogDescriptor.logDescriptor(ctx.channel(), remoteAddress));
            super.channelInactive(ctx);
            return;
        }
        logPrefix = ChannelLogDescriptor.logDescriptor(channel, remoteAddress);
        if (logger.isInfoEnabled())
            logger.info("{} channelInactive ", logPrefix);

        synchronized (stateLock) {
            try {
                lockWritersExclusive();
                setState(LifecycleState.DEACTIVATED);
                // Commands already sent will never get a reply on this connection, so each one is
                // failed with "connection closed". Commands still in commandBuffer are kept and
                // sent by the next channelActive.
                List<JimCommand<?, ?, ?>> flushedBufferCommands = drainCommands(flushedBuffer);
                for (JimCommand<?, ?, ?> command : flushedBufferCommands) {
                    command.setException(new CommandExecutionException("connection closed"));
                    command.cancel(true);
                }
            } finally {
                unlockWritersExclusive();
            }
        }

        // Any half-parsed reply belongs to the dead connection, so the parser restarts before the
        // next connection's bytes arrive.
        jsm.reset();
        if (channel != null) {
            if (logger.isDebugEnabled())
                logger.debug("channelInactive to trigger {}", logPrefix);
            channel.pipeline().fireUserEventTriggered(new ConnectionEvents.InActivated(remoteAddress));
        }

        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf input = (ByteBuf) msg;
        // Empty or already-released input is dropped with a warning, and it is not released again
        // here.
        if (!input.isReadable() || input.refCnt() == 0) {
            logger.warn("{} Input not readable {}, {}", logPrefix, input.isReadable(), input.refCnt());
            return;
        }

        // Once close() has released the read buffer, data that arrives late is ignored rather than
        // written into a freed buffer.
        if (buffer == null || buffer.refCnt() < 1) {
            logger.warn("{} Ignoring received data for closed or abandoned connection", logPrefix);
            return;
        }

        // Input is copied into the handler's own buffer and released in finally, because this
        // handler consumes it and does not pass it down the pipeline.
        try {
            buffer.writeBytes(input);
            decode(ctx, buffer);
        } finally {
            input.release();
        }
    }

    // 按flushedBuffer的顺序逐条解析响应，数据不完整时返回等待后续数据
    private void decode(ChannelHandlerContext ctx, ByteBuf buffer) throws Exception {
        // Each pass decodes one complete reply. The head command is only peeked first, so if the
        // reply is still incomplete it stays queued for the next channelRead.
        while (!flushedBuffer.isEmpty()) {
            JimCommand<?, ?, ?> command = flushedBuffer.peek();
            if (logger.isDebugEnabled())
                logger.debug("{} Queue contains: {} commands", logPrefix, flushedBuffer.size());
            try {
                if (!jsm.decode(buffer, command, command.getOutput())) {
                    return;
                }
            } catch (Exception e) {
                if (logger.isWarnEnabled())
                    logger.warn("{} decode error", logPrefix, e);
                throw e;
            }

            JimCommand<?, ?, ?> pollCommand;
            // The command is polled only after a full reply is parsed. Any other element at the
            // head means the queue was changed concurrently, and the reply-to-command pairing can
            // no longer be trusted.
            if ((pollCommand = flushedBuffer.poll()) != command) {
                String errorMsg = String.format("commandHandlerId[%d] peek command[%s] not equals poll command[%s]", commandHandlerId, command.visualKey(), pollCommand == null ? null : pollCommand.visualKey());
                logger.error(errorMsg);
                throw new CommandExecutionException(errorMsg);
            }

            CallerInfo umpCaller;
            // Closes the profiling span opened in fillUmpCaller; profiler failures are swallowed
            // so they cannot affect reply handling.
            if ((umpCaller = command.getCallerInfo()) != null) {
                try {
                    Profiler.registerInfoEnd(umpCaller);
                } catch (Throwable ignore) {
                    //ignore
                }
            }
            try {
                if (jimContext.isMonitor()) {
                    // The reply's bytes are all that was read since the last discardReadBytes.
                    collectMonitorData(command, buffer.readerIndex());
                }
            } catch (Throwable ignore) {
                //ignore
            }

            // Each command records the channel it was written on in writeSingleCommand or
            // writeBatch; a reply read on a different channel would belong to a different request,
            // so decoding stops with an exception.
            if (command.getChannel() != ctx.channel()) {//这个地方如果出现就直接异常发掉不允许继续
                String errorMsg = String.format("commandHandlerId[%d] flushAndWrite.channel[%s] not equals decode.channel[%s], flushedBuffer:%s, type:%s, key:%s, value:%s", commandHandlerId, command.getChannel(), ctx.channel(), flushedBuffer, command.getType(), command.visualKey(), command.getOutput().get());
                logger.error(errorMsg);
                throw new CommandExecutionException(errorMsg);
            }
            // Example: with a 100 ms context timeout, a reply that took 150 ms asks the inspector
            // to mark this node unavailable, while a 40 ms reply marks it available again.
            if (command.runTime() > jimContext.getTimeout()) {
                if (logger.isDebugEnabled())
                    logger.debug("{} timeout occurred {}", logPrefix, command);
                inspector.tryChangeToUnavailable(remoteAddress);
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("{} timeout recover {}", logPrefix, command);
                inspector.changeToAvailable(remoteAddress);
            }
            // Zero moves completes the command normally. Exactly one move hands it to the
            // slot-moved processor for a redirected retry. Two or more fail it with
            // SlotsMovedException so redirects cannot repeat without end.
            int movedTimes = command.getMovedTimes().get();
            if (movedTimes == 0) {
                command.complete();
                if (logger.isDebugEnabled())
                    logger.debug("Queue contains complete");
            } else if (movedTimes == 1) {
                SlotsMovedProcessor.handle(command);
            } else {
                String errorMsg = String.format("%s key:%s", command.getMatrix(), command.getKey());
                command.setException(new SlotsMovedException(errorMsg));
                command.cancel(true);
            }

            // A PING counts as successful only if its output is the text PONG in any letter case,
            // as a String or as bytes. Anything else, including null output, throws after the
            // command itself has already been handled above.
            if (command.getType() == CommandType.PING) {
                boolean checkSuccess = true;
                String pingResult = null;
                if (command.getOutput() != null && command.getOutput().get() != null) {
                    Object output = command.getOutput().get();
                    if (output instanceof String) {
                        pingResult = (String) output;
                    } else if (output instanceof byte[]) {
                        pingResult = new String((byte[]) output);
                    }

                    if (!"PONG".equalsIgnoreCase(pingResult)) {
                        checkSuccess = false;
                    }
                } else {
                    checkSuccess = false;
                }

                if (!checkSuccess) {
                    String errorMsg = String.format("commandHandlerId[%d] ping.result not equals PONG, value:%s", commandHandlerId, pingResult);
                    logger.error(errorMsg);
                    throw new CommandExecutionException(errorMsg);
                }
            }
            if (jimContext.getDebug()) {
                logger.info("{} mapping relation, key: {}, value: {}", logPrefix, command.visualKey(), command.getOutput().get());
            }

            // Dropping the consumed bytes after each reply resets readerIndex to zero, which the
            // monitor size calculation for the next reply depends on.
            if (buffer != null && buffer.refCnt() != 0) {
                buffer.discardReadBytes();
            }
        }
    }


    /**
     * When metadata collection is enabled, it opens a profiler span keyed by the server address,
     * or "-/-" when there is no address; otherwise the command's caller info is set to null. Every
     * failure is swallowed so that profiling can never block a write.
     */
    public void fillUmpCaller(JimCommand cmd) {
        try {
            CallerInfo umpCaller = null;
            if (jimContext != null && jimContext.getMetadata() != null && jimContext.getMetadata().getCollect()) {
                String serverAddress = (remoteAddress != null) ? (remoteAddress.toString()) : "-/-";
                umpCaller = Profiler.registerInfo(serverAddress);
                cmd.setCallerInfo(umpCaller);
            }
            cmd.setCallerInfo(umpCaller);
        } catch (Throwable ignore) {
        }
    }


    /**
     * Result type is chosen in this order: a timeout first, even if the reply is also an error,
     * then an error reply, which is also reported as a CommandExecutionException record with this
     * node's address, then success.
     */
    private void collectMonitorData(JimCommand<?, ?, ?> command, int dataSize) {
        UsefulDataModel usefulDataModel = new UsefulDataModel();
        usefulDataModel.setCommand(command.getType().name());
        long cost = command.runTime();
        usefulDataModel.setCost(cost);
        usefulDataModel.setDataSize(dataSize);
        if (cost > jimContext.getTimeout()) {
            usefulDataModel.setCommandResultType(UsefulDataModel.CommandResultType.timeout);
        } else if (command.getOutput() != null && command.getOutput().hasError()) {
            usefulDataModel.setCommandResultType(UsefulDataModel.CommandResultType.failed);
            ExceptionModel exceptionModel = new ExceptionModel();
            exceptionModel.setExceptionClass(CommandExecutionException.class.getName());
            exceptionModel.setMsg(command.getError());
            exceptionModel.setHostPort(String.valueOf(remoteAddress));
            DataCollector.collectException(exceptionModel);
        } else {
            usefulDataModel.setCommandResultType(UsefulDataModel.CommandResultType.success);
        }
        DataCollector.collectUsefulData(usefulDataModel);
    }


    /**
     * Takes one command from a caller and returns that same instance. It may be written at once,
     * buffered, or failed at once, and its outcome is reported through the command itself.
     */
    @Override
    public <K, V, T> JimCommand<K, V, T> write(JimCommand<K, V, T> command) {
        Preconditions.checkArgument(command != null, "command must not be null");

        boolean needFlush = false;
        try {
            fillUmpCaller(command);
            // Registers this thread as a writer so that the exclusive lock cannot drain the queues
            // while this method is inside; decrementWriters in finally undoes this on every path.
            incrementWriters();
            // If the connection is closed then prevent buffering and notify caller
            if (this.lifecycleState == LifecycleState.CLOSED) {
                throw new CommandExecutionException("Connection is closed");
            }
            // Fail fast when the request queue is full
            if (commandBuffer.size() + flushedBuffer.size() >= nettyOptions.getRequestQueueSize()) {
                String errorMsg = String.format("%s Request queue size[commandBuffer size:%d,flushedBuffer size:%d] exceeded: %d", command.getMatrix(), commandBuffer.size(), flushedBuffer.size(), nettyOptions.getRequestQueueSize());
                throw new CommandExecutionException(errorMsg);
            }

            Channel currentChannel = channel;
            // Without auto-flush, commands only collect in the buffer, and the queue is flushed
            // here once it grows past 100 entries.
            if (!autoFlush) {//batchFlush 数据先缓存
                needFlush = bufferCommand(command);
            } else if (currentChannel != null && currentChannel.isActive() && isConnected()) {//连接活跃时直接写入channel并添加listener
                if (logger.isDebugEnabled())
                    logger.debug("{} write() writeAndFlush Command {}", logPrefix, command);
                // The write listener receives flushedBuffer and this command, and the timer starts
                // as soon as the write is queued, so a command that gets no reply still fails
                // after the timeout.
                ChannelPromise promise = currentChannel.newPromise().addListener(new CommandWriteListener(flushedBuffer, command));
                currentChannel.writeAndFlush(command, promise);//这里最后是由eventloop异步处理的
                potentiallyExpire(command);
            } else {//连接不活跃、出现异常或尚未建立
                // A command that is already queued is returned as it is, so it is never queued or
                // sent twice.
                if (commandBuffer.contains(command) || flushedBuffer.contains(command)) {
                    if (logger.isWarnEnabled())
                        logger.warn("{} command had contained {}", logPrefix, command, connectionError);
                    return command;
                }
                // After exceptionCaught, and until channelActive clears the error, new commands
                // fail at once with the stored cause instead of waiting for a reconnect.
                if (connectionError != null) {
                    if (logger.isDebugEnabled())
                        logger.error("{} write() completing Command {} due to connection connectionError", logPrefix, command, connectionError);
                    command.setException(connectionError);
                    command.cancel(true);
                    return command;
                }
                needFlush = bufferCommand(command);
                //通道没有打开或者没有消息得刷新 需要等其建立通道在去缓存数据
                if (logger.isDebugEnabled())
                    logger.debug("{} connection is unconnected  write(), Command {}", logPrefix, command, connectionError);
            }
        } finally {
            decrementWriters();
            if (logger.isDebugEnabled())
                logger.debug("{} write() done", logPrefix);
        }
        // The flush runs after decrementWriters, because flushCommands needs the exclusive lock,
        // and that lock waits until every writer has left.
        if (needFlush) {
            flushCommands();
        }

        return command;
    }

    /**
     * Returns true once more than 100 commands are waiting; for example the 101st add gives size
     * 101 and asks the caller to flush.
     */
    public boolean bufferCommand(JimCommand<?, ?, ?> command) {
        commandBuffer.add(command);
        return commandBuffer.size() > 100;
    }

    @Override
    public void flushCommands() {
        Channel currentChannel = channel;
        // Unlocked fast check; it is repeated under the exclusive lock because another thread may
        // have drained the buffer in between.
        if (commandBuffer.isEmpty()) {//这里是空直接返回
            return;
        }
        if (currentChannel != null && currentChannel.isActive() && isConnected()) {
            List<JimCommand<?, ?, ?>> commandsToFlush;
            synchronized (stateLock) {
                try {
                    lockWritersExclusive();
                    if (commandBuffer.isEmpty()) {
                        return;
                    }

                    commandsToFlush = drainCommands(commandBuffer);
                } finally {
                    unlockWritersExclusive();
                }
            }

            ChannelPromise promise = currentChannel.newPromise().
                    addListener(new CommandWriteListener(flushedBuffer, commandsToFlush));
            // The whole list goes through the pipeline as one message, which the Netty write
            // override handles with writeBatch; each command then gets its own expiry timer.
            currentChannel.writeAndFlush(commandsToFlush, promise);

            for (JimCommand<?, ?, ?> cmd : commandsToFlush) {
                potentiallyExpire(cmd);
            }
        }
    }

    // 处理netty的出站消息，其他类型的消息被忽略
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Messages that are neither a command nor a collection are neither forwarded nor is their
        // promise completed.
        if (msg instanceof JimCommand) {
            //封装消息
            writeSingleCommand(ctx, (JimCommand<?, ?, ?>) msg, promise);
        } else if (msg instanceof Collection) {
            writeBatch(ctx, (Collection<JimCommand<?, ?, ?>>) msg, promise);
        }
    }

    // 在ctx添加command
    private void writeSingleCommand(ChannelHandlerContext ctx, JimCommand<?, ?, ?> command, ChannelPromise promise) {
        // A cancelled command is not sent and not queued, so no reply will be expected for it.
        if (command.isCancelled()) {
            return;
        }

        // The command is queued as awaiting a reply before the bytes are written, so a reply that
        // arrives quickly always finds it in flushedBuffer.
        if (flushedBuffer.add(command)) {
            command.setChannel(ctx.channel());
            ctx.write(command, promise);
            statisticsCommandThenSendPing(ctx, 1);
        }
    }


    /**
     * Cancelled commands are filtered out. The rest are tagged with the channel, added to
     * flushedBuffer in order, and written as a single message; if nothing remains, nothing is
     * written.
     */
    private void writeBatch(final ChannelHandlerContext ctx, Collection<JimCommand<?, ?, ?>> msg, final ChannelPromise promise) {
        Collection<JimCommand<?, ?, ?>> toWrite = new ArrayList<JimCommand<?, ?, ?>>(msg.size());
        for (JimCommand<?, ?, ?> command : msg) {
            if (command.isCancelled()) {
                continue;
            }
            command.setChannel(ctx.channel());
            toWrite.add(command);
        }

        if (!toWrite.isEmpty() && flushedBuffer.addAll(toWrite)) {
            ctx.write(toWrite, promise);
            statisticsCommandThenSendPing(ctx, toWrite.size());
        }
    }

    /**
     * Fails every pending command: sent ones first, then unsent ones. Both queues are drained
     * under the exclusive lock, and the commands are cancelled outside it with the message
     * recorded as their output error.
     */
    private void cancelCommands(String message) {
        List<JimCommand<?, ?, ?>> toCancel = null;
        synchronized (stateLock) {
            lockWritersExclusive();
            try {
                int size = 0;
                if (flushedBuffer != null)
                    size += flushedBuffer.size();
                if (commandBuffer != null)
                    size += commandBuffer.size();

                toCancel = new ArrayList<JimCommand<?, ?, ?>>(size);
                if (flushedBuffer != null)
                    toCancel.addAll(drainCommands(flushedBuffer));
                if (commandBuffer != null)
                    toCancel.addAll(drainCommands(commandBuffer));
            } finally {
                unlockWritersExclusive();
            }
        }

        // Parser state and unread bytes are discarded along with the commands they belonged to;
        // the clear is skipped once close() has released the buffer.
        jsm.reset();
        if (buffer.refCnt() > 0) {
            buffer.clear();
        }
        for (JimCommand<?, ?, ?> cmd : toCancel) {
            if (cmd.getOutput() != null) {
                cmd.getOutput().setError(message);
            }
            cmd.cancel(true);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (logger.isWarnEnabled())
            logger.warn("{} Unexpected exception during request: {} ", logPrefix, cause.toString(), cause);
        connectionError = cause;
        close(ctx.channel());
    }

    @Override
    public void close() {
        if (logger.isInfoEnabled())
            logger.info("{} close()", logPrefix);
        if (lifecycleState == LifecycleState.CLOSED) {
            logger.info("{} lifecycleState {}", logPrefix, LifecycleState.CLOSED);
            return;
        }
        setState(LifecycleState.CLOSED);

        Channel currentChannel = channel;
        if (currentChannel != null) {
            logger.info("{} close currentChannel ", logPrefix);
            // PrepareClose and then Close travel the pipeline before the channel closes; the call
            // waits for the close to finish only while the channel is still open.
            currentChannel.pipeline().fireUserEventTriggered(new ConnectionEvents.PrepareClose());
            currentChannel.pipeline().fireUserEventTriggered(new ConnectionEvents.Close());
            ChannelFuture close = currentChannel.pipeline().close();
            if (currentChannel.isOpen()) {
                close.syncUninterruptibly();
            }
        } else if (watchdog != null) {
            watchdog.prepareClose(new ConnectionEvents.PrepareClose());
        }

        jsm.reset();

        // After the release, channelRead and cancelCommands both check refCnt and stop touching
        // the buffer.
        if (buffer.refCnt() > 0) {
            buffer.release();
        }

        // Commands still buffered get no reply now: they are failed, not dropped, so that no
        // caller waits on them.
        cancelCommands("Connection closed");
        if (commandBuffer != null) {
            commandBuffer.clear();
        }
        if (flushedBuffer != null) {
            flushedBuffer.clear();
        }
    }

    private enum LifecycleState {
        UNCONNECTED, REGISTERED, ACTIVE, DEACTIVATED, CLOSED,
    }

    /**
     * Once CLOSED, every later state change is ignored, so no lifecycle event can reopen the
     * handler.
     */
    private void setState(LifecycleState lifecycleState) {
        if (this.lifecycleState != LifecycleState.CLOSED) {
            synchronized (stateLock) {
                this.lifecycleState = lifecycleState;
            }
        }
    }

    /**
     * Only ACTIVE counts as connected; REGISTERED or DEACTIVATED channels keep receiving buffered
     * commands instead of direct writes.
     */
    private boolean isConnected() {
        return lifecycleState.ordinal() == LifecycleState.ACTIVE.ordinal();
    }

    /**
     * The owner of the exclusive lock skips counting, so a write made while holding the lock
     * cannot wait on itself. Other threads spin under stateLock until the count is no longer
     * negative, then join as a writer.
     */
    private void incrementWriters() {
        if (exclusiveLockOwner == Thread.currentThread()) {
            return;
        }
        synchronized (stateLock) {
            while (writers.get() < 0L);
            writers.incrementAndGet();
        }
    }

    /**
     * Mirrors incrementWriters: the exclusive owner did not count itself, so it does not uncount
     * itself either.
     */
    private void decrementWriters() {
        if (exclusiveLockOwner == Thread.currentThread()) {
            return;
        }
        writers.decrementAndGet();
    }

    /**
     * Re-entrant for the owner: each nested call lowers the count one more, for example -1 to -2.
     * A new owner spins until no writer is active, moves the count from 0 to -1, and records
     * itself.
     */
    private void lockWritersExclusive() {
        if (exclusiveLockOwner == Thread.currentThread()) {
            writers.decrementAndGet();
            return;
        }
        synchronized (stateLock) {
            while (!writers.compareAndSet(0L, -1L));
            exclusiveLockOwner = Thread.currentThread();
        }
    }

    /**
     * Each unlock by the owner raises the count by one; only the outermost one brings it back to 0
     * and clears the owner. For example -2 goes to -1 with the owner kept, then -1 goes to 0 with
     * the owner released.
     */
    private void unlockWritersExclusive() {
        if (exclusiveLockOwner == Thread.currentThread()) {
            if (writers.incrementAndGet() == 0L) {
                exclusiveLockOwner = null;
            }
        }
    }

    /**
     * Close errors are swallowed because this method is only called while handling an exception
     * that has already been logged.
     */
    private void close(Channel channel) {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 统计写入的command数量，按周期触发Check事件
     */
    public void statisticsCommandThenSendPing(final ChannelHandlerContext ctx, int commandNum) {
        // A Check event fires when this addition carries the counter across a multiple of 1000, or
        // when it lands exactly on a remainder of 10. Example: 998 plus 5 gives 1003, remainder 3,
        // and 5 > 3 fires; a single command reaching 1010 also fires.
        int step = 1000;
        long i = commandCounter.addAndGet(commandNum);
        // A counter that has overflowed into negative values starts again from zero instead of
        // producing negative remainders.
        if (i < 0L) {
            i = 0L;
            commandCounter.set(0L);
        }
        long mod = i % step;
        if (commandNum > mod || mod == 10L) {
            // The event is fired from the channel's event loop, so it always runs on the I/O
            // thread, whichever thread made the write.
            ctx.channel().eventLoop().submit(new Runnable() {
                @Override
                public void run() {
                    ctx.fireUserEventTriggered(new ConnectionEvents.Check());
                }
            });
        }
    }

    @Override
    public boolean isActive() {
        final Channel currentChannel = channel;
        return currentChannel != null && currentChannel.isActive();
    }

    @Override
    public boolean isAutoFlush() {
        return autoFlush;
    }

    /**
     * Schedules a task on the shared timer that fires after the context timeout in milliseconds.
     * If the command is not done by then, it is failed with a TimeoutException and cancelled; the
     * handle is stored on the command.
     */
    private <K, V, T> void potentiallyExpire(JimCommand<K, V, T> cmd) {
        Timer timer = inspector.getConnectionSupplier().getTimer();
        Timeout timeout = timer.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) throws Exception {
                if (!cmd.isDone()) {
                    cmd.setException(new TimeoutException("Async Command timed out"));
                    cmd.cancel(true);
                }
            }
        }, jimContext.getTimeout(), TimeUnit.MILLISECONDS);
        cmd.setTimeout(timeout);
    }
}
