/*
 * Netty handler shared by the channels to one remote instance. It sends ping heartbeats on
 * all-idle and Check events, forwards Activated/InActivated events to the inspector, and tracks
 * the current channel. When that channel goes inactive, scheduleReconnect puts a task on the timer
 * with a growing delay. The task calls run() directly, or on reconnectionWorkers when that group
 * is given. run() connects through the bootstrap and waits for connect and channel initialization
 * within createTimeout; on failure it closes the new channel and schedules again. The channel,
 * reconnecting, currentFuture and attemptTimes fields are shared across the I/O, timer and worker
 * threads.
 */
package com.jd.jim.cli.core.handler;

import com.google.common.collect.ImmutableList;
import com.jd.jim.cli.core.ConnectionDestroyer;
import com.jd.jim.cli.core.ConnectionInspector;
import com.jd.jim.cli.core.JimContext;
import com.jd.jim.cli.exception.JimException;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.protocol.JimCommandBuilder;
import com.jd.jim.cli.serializer.ByteArrayCodec;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.util.ChannelLogDescriptor;
import com.jd.jim.cli.util.MyConcurrentLinkedQueue;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A netty {@link ChannelHandler} which allows to reconnect a {@link Channel} when it become inactive.
 */
@ChannelHandler.Sharable
@NotThreadSafe
public class ConnectionWatchdog extends ChannelInboundHandlerAdapter implements TimerTask {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionWatchdog.class);

    /**
     * Upper bound on the reconnect delay, in milliseconds. Reaching it also triggers the topology
     * check that can stop reconnects for good.
     */
    private static final int MAX_RECONNECT_DELAY = 60000;

    private final JimContext context;
    private final Bootstrap bootstrap;
    private final EventExecutorGroup reconnectionWorkers;

    private final Instance remoteAddress;
    private final Timer timer;
    /**
     * Handed, together with each ping, to the CommandWriteListener attached to that ping's write
     * promise.
     */
    private final MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer;
    /**
     * Connect future of the reconnect in progress. It is null outside run(), and prepareClose
     * cancels it if it is still pending.
     */
    private volatile ChannelFuture currentFuture;
    /**
     * 连接
     */
    private volatile Channel channel;
    private volatile String logPrefix;
    /**
     * Cleared only by prepareClose and never set back here. Once it is false, scheduleReconnect
     * returns at once, so no further reconnect is queued.
     */
    private volatile boolean listenOnChannelInactive = true;
    /**
     * True while run() owns a connect attempt. The compareAndSet in run() lets a single attempt
     * proceed, and channelInactive skips rescheduling while it is set.
     */
    private volatile AtomicBoolean reconnecting = new AtomicBoolean(false);

    private ConnectionInspector inspector;
    private JimCommandBuilder<byte[], byte[]> commandBuilder;
    /**
     * Channels seen in channelUnregistered, guarded by synchronized(this), and drained on the next
     * channelRegistered.
     */
    private List<Channel> historyChannels = new ArrayList<Channel>();

    /**
     * 重连尝试次数，用于计算重连延迟
     */
    private AtomicInteger attemptTimes = new AtomicInteger(0);

    /**
     * reconnectionWorkers may be null; reconnects then run on the timer's own thread. Pings are
     * built with a byte-array codec from the context.
     */
    public ConnectionWatchdog(Instance remoteAddress, Bootstrap bootstrap,
                              EventExecutorGroup reconnectionWorkers,
                              ConnectionInspector connectionInspector, Timer timer,
                              JimContext context, MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer) {
        this.context = context;
        this.bootstrap = bootstrap;
        this.reconnectionWorkers = reconnectionWorkers;
        this.timer = timer;
        this.remoteAddress = remoteAddress;
        this.inspector = connectionInspector;
        this.commandBuilder = new JimCommandBuilder<byte[], byte[]>(context.getUserParam(), new ByteArrayCodec(context));
        this.flushedBuffer = flushedBuffer;
    }

    /**
     * Each event type below is checked on its own, and every event is passed on through super at
     * the end.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("{} userEventTriggered({}, {})", logPrefix, ctx, evt);
        }

        // The heartbeat is sent only while the context still knows this address; otherwise
        // connections to the address are destroyed. Any exception here is swallowed and logged at
        // debug level.
        if ((evt instanceof IdleStateEvent) && (((IdleStateEvent) evt).state() == IdleState.ALL_IDLE)) {
            try {
                if (logger.isInfoEnabled()) {
                    logger.info("prepare to send heartbeat to {}", this.remoteAddress.toString());
                }
                // connection destroyer可能清理
                if (context.exists(remoteAddress)) {
                    JimCommand<?, ?, ?> ping = commandBuilder.ping();
                    Channel currentChannel = ctx.channel();
                    // The write is asynchronous, so a failed ping reaches the listener on the
                    // promise and is not thrown here.
                    ChannelPromise promise = currentChannel.newPromise().addListener(
                            new CommandWriteListener(flushedBuffer, ping));
                    //异步操作，不导致线程瘫痪,考虑用future.addListener检查promise的状态
                    currentChannel.writeAndFlush(ping, promise);

                    if (logger.isInfoEnabled()) {
                        logger.info("had send heartbeat to {}", this.remoteAddress.toString());
                    }
                } else {
                    // 销毁连接
                    ConnectionDestroyer.destroy(ImmutableList.of(this.remoteAddress));
                    if (logger.isInfoEnabled()) {
                        logger.info("destroy the connection[{}] because of not in topology", this.remoteAddress.toString());
                    }
                }
            } catch (Exception ignore) {
                if (logger.isDebugEnabled()) {
                    logger.debug("heartbeat error to {}", this.remoteAddress, ignore);
                }
            }
        }

        // Unlike the idle heartbeat, a Check ping skips the topology check and is not wrapped in
        // try/catch, so an exception propagates to the pipeline.
        if (evt instanceof ConnectionEvents.Check) {
            JimCommand<?, ?, ?> ping = commandBuilder.ping();
            Channel currentChannel = ctx.channel();
            ChannelPromise promise = currentChannel.newPromise().addListener(
                    new CommandWriteListener(flushedBuffer, ping));
            currentChannel.writeAndFlush(ping, promise);

        }

        if (evt instanceof ConnectionEvents.PrepareClose) {
            prepareClose((ConnectionEvents.PrepareClose) evt);
        }

        if (evt instanceof ConnectionEvents.Close) {
            close(ctx.channel());
        }

        if (evt instanceof ConnectionEvents.Activated) {
            inspector.changeToAvailable(((ConnectionEvents.Activated) evt).getInstance());
        }

        if (evt instanceof ConnectionEvents.InActivated) {
            inspector.changeToUnavailable(((ConnectionEvents.InActivated) evt).getInstance());
        }

        super.userEventTriggered(ctx, evt);
    }

    /**
     * The flag is cleared before the connect is cancelled. The cancelled attempt then fails into
     * run()'s catch, and its scheduleReconnect call returns without queuing another attempt.
     */
    public void prepareClose(ConnectionEvents.PrepareClose prepareClose) {
        listenOnChannelInactive = false;
        prepareClose.getPrepareCloseFuture().set(true);

        // Read once: a reconnect ending on another thread sets the field to null.
        ChannelFuture future = currentFuture;
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
    }

    /**
     * Before registration is passed on, any earlier unregistered channel that is still active is
     * closed. The list is emptied whether or not a channel was closed, and errors are ignored.
     */
    public void channelRegistered(ChannelHandlerContext ctx) {
        synchronized (this) {
            try {
                Iterator<Channel> iterator = historyChannels.iterator();
                while (iterator.hasNext()) {
                    Channel item = iterator.next();
                    if (item != null && item.isActive()) {
                        logger.warn("history channel{} is still active, will close immediately", item);
                        close(item);
                    }
                    iterator.remove();
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        ctx.fireChannelRegistered();
    }

    public void channelUnregistered(ChannelHandlerContext ctx) {
        synchronized (this) {
            historyChannels.add(ctx.channel());
        }
        ctx.fireChannelUnregistered();
    }

    /**
     * @see io.netty.channel.ChannelInboundHandlerAdapter#channelActive(io.netty.channel.ChannelHandlerContext)
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // A new active channel restarts the backoff at its smallest step.
        synchronized (this) {
            this.channel = ctx.channel();
        }
        logPrefix = ChannelLogDescriptor.logDescriptor(this.channel, this.remoteAddress);
        if (logger.isInfoEnabled()) {
            logger.info("{} watchdog channelActive", logPrefix);
        }

        this.attemptTimes.set(0);
        super.channelActive(ctx);
    }

    /**
     * @see io.netty.channel.ChannelInboundHandlerAdapter#channelInactive(io.netty.channel.ChannelHandlerContext)
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // An inactive event from a channel other than the tracked one is stale. It is passed on,
        // but no reconnect is scheduled. When no channel is tracked, the event is treated as
        // current.
        if (this.channel != null && ctx.channel() != this.channel) {
            if (logger.isWarnEnabled()) {
                logger.warn("My channel {} and ctx.channel {} mismatch. event source channel should be out of date",
                        ChannelLogDescriptor.logDescriptor(this.channel, this.remoteAddress),
                        ChannelLogDescriptor.logDescriptor(ctx.channel(), this.remoteAddress));
            }
            super.channelInactive(ctx);
            return;
        }
        synchronized (this) {
            this.channel = null;
        }
        // The channel is null at this point, so the prefix describes only the remote address.
        logPrefix = ChannelLogDescriptor.logDescriptor(this.channel, this.remoteAddress);
        if (logger.isInfoEnabled()) {
            logger.info("{} watchdog channelInactive", logPrefix);
        }
        // A reconnect in progress owns rescheduling (it reschedules when its new channel is no
        // longer active as it ends); returning here keeps two timers from racing, and the inactive
        // event is not passed on.
        if (reconnecting.get()) {
            logger.info("{} watchdog reconnecting now, this call exit.", logPrefix);
            return;
        }
        scheduleReconnect();
        super.channelInactive(ctx);
    }

    private void scheduleReconnect() {

        if (!listenOnChannelInactive) {
            logger.info("{} listenOnChannelInactive == false", logPrefix);
            return;
        }

        // Clears the flag so that the scheduled task can claim it. When this is called from
        // run()'s catch, the flag is released here before the finally block clears it again.
        reconnecting.set(false);

        if (!isEventLoopGroupActive()) {
            logger.info("{} isEventLoopGroupActive() == false", logPrefix);
            return;
        }
        // Nothing is scheduled while an active channel is already tracked.
        if ((null == channel) || !channel.isActive()) {

            // Backoff base: doubles with each attempt since the last connect; the clamps below
            // bound it.
            int delay = 2 << (attemptTimes.getAndIncrement());
            // For example, with a createTimeout of 3000, attempts 0 to 10 give 2 to 2048 ms, each
            // raised to 3010. Attempt 11 gives 4096, and attempt 15 gives 65536, which is clamped
            // to 60000.
            if (delay < context.getCreateTimeout()) {
                delay = (int) context.getCreateTimeout() + 10;
            }
            if (delay > MAX_RECONNECT_DELAY) {
                delay = MAX_RECONNECT_DELAY;
            }

            // Only at the cap is the topology checked. If the address is gone, prepareClose stops
            // all further reconnects instead of scheduling one.
            if (delay == MAX_RECONNECT_DELAY && !context.exists(remoteAddress)) {
                // 地址已不在拓扑中，停止重连
                prepareClose(new ConnectionEvents.PrepareClose());
                return;
            }


            //如果重连异常，会再次调度重连
            timer.newTimeout(new TimerTask() {
                @Override
                public void run(final Timeout timeout) throws Exception {
                    if (reconnectionWorkers == null) {
                        ConnectionWatchdog.this.run(timeout);
                        return;
                    }
                    reconnectionWorkers.submit(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            ConnectionWatchdog.this.run(timeout);
                            return null;
                        }
                    });
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The connect and the initialization share one createTimeout budget measured from start. Any
     * failure, including a timeout or cancellation, ends in the catch block, which closes the new
     * channel and schedules the next attempt.
     */
    @Override
    public void run(Timeout timeout) {
        if (!isEventLoopGroupActive()) {
            logger.info("{} isEventLoopGroupActive() == false", logPrefix);
            return;
        }
        Channel newChannel = null;
        try {
            // Another path has already restored an active channel, so this attempt is dropped.
            if ((null != channel) && channel.isActive()) {
                logger.info("{} reconnected success by others, my handle will exist");
                return;
            }
            // we can only allow a single reconnect to run
            if (!reconnecting.compareAndSet(false, true)) {
                logger.info("{} reconnecting.compareAndSet(false, true) == false", logPrefix);
                return;
            }

            logger.info("{} reconnect start", logPrefix);

            long start = System.currentTimeMillis();
            ChannelFuture connectFuture = bootstrap.connect(remoteAddress.getHost(), remoteAddress.getPort());
            newChannel = connectFuture.channel();
            currentFuture = connectFuture;
            // For example, with a createTimeout of 3000, a connect that takes 1200 ms leaves
            // initialization up to 1800 ms. Math.max keeps an overrun budget at a zero wait.
            long timeLeft = (context.getCreateTimeout()) - (System.currentTimeMillis() - start);//relative time
            // When time runs out, the connect is cancelled, and the exception sends control to the
            // catch block.
            if (!currentFuture.await(Math.max(0, timeLeft), TimeUnit.MILLISECONDS)) {
                if (currentFuture.isCancellable()) {
                    currentFuture.cancel(true);
                }
                String errorMsg = String.format("Reconnection attempt exceeded connectionTimeout of %d ms", context.getCreateTimeout());
                throw new JimException(errorMsg);
            }

            // Rethrows the cause when the connect failed or was cancelled by prepareClose.
            currentFuture.sync();

            // auth and validate protocol
            IClientInitializer clientInitializer = newChannel.pipeline().get(ChannelActivator.class);

            try {
                timeLeft = (context.getCreateTimeout()) - (System.currentTimeMillis() - start);//relative time
                // Waits on the new pipeline's ChannelActivator, seen as an IClientInitializer, for
                // the time still left in the budget.
                clientInitializer.channelInitialized().get(Math.max(0, timeLeft), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // interrupt protocol initialization if still running.
                clientInitializer.channelInitialized().cancel(true);
                String errorMsg = String.format("Could not complete auth within %d ms", timeLeft);
                throw new JimException(errorMsg, e);
            }

            logger.info("{} reconnect success", logPrefix);
            // Released first, so a later close of the new channel reschedules through
            // channelInactive; a close already seen there was left to this reconnect.
            reconnecting.set(false);
            if (!newChannel.isActive()) {
                scheduleReconnect();
            }
        } catch (Throwable t) {// cancel 会导致 CancellationException 需要在这里兜住
            // The half-set-up channel is closed and waited on before rescheduling, so no stray
            // channel stays open alongside the next attempt.
            logger.warn("{} reconnect error, closeUninterruptibly new Channel[{}]", logPrefix, newChannel, t);
            closeUninterruptibly(newChannel);
            scheduleReconnect();
        }
        finally {
            // Runs on every exit after the claim, so a later timer task can claim the flag. The
            // early returns above the claim also pass through here.
            reconnecting.set(false);
            currentFuture = null;
        }
    }

    /**
     * Returns false when the bootstrap's event loop group or the worker group is shutting down or
     * has terminated. A null worker group is ignored.
     */
    private boolean isEventLoopGroupActive() {

        if (this.bootstrap.group().isShutdown() || this.bootstrap.group().isTerminated()
                || this.bootstrap.group().isShuttingDown()) {
            return false;
        }

        if (reconnectionWorkers != null
                && (reconnectionWorkers.isShutdown() || reconnectionWorkers.isTerminated() || reconnectionWorkers
                .isShuttingDown())) {
            return false;
        }

        return true;
    }

    /**
     * Starts the close without waiting for it, and ignores errors.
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
     * Waits for the close to finish without reacting to interrupts, and ignores errors.
     */
    private void closeUninterruptibly(Channel channel) {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close().syncUninterruptibly();
            } catch (Exception e) {
            }
        }
    }
}
