/*
 * Opens netty NIO client channels to a node and returns each wrapped as a JimConnection. Both
 * create methods follow one recipe. First, a fresh Bootstrap gets the connect timeout, keepalive,
 * write watermarks and pooled allocator on the shared event loop group, and a handler list is
 * installed through ClientInitializer. Then a connect and an initialization wait must together fit
 * in the context's create timeout. create adds an idle-heartbeat handler and a ConnectionWatchdog,
 * while createPoolConn installs only the encoder and a pool command handler. Any failure closes
 * the half-built connection and is rethrown as JimException naming the address.
 */
package com.jd.jim.cli.core;

import com.google.common.collect.Lists;
import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.core.handler.ClientInitializer;
import com.jd.jim.cli.core.handler.CommandEncoder;
import com.jd.jim.cli.core.handler.CommandHandler;
import com.jd.jim.cli.core.handler.CommandPoolHandler;
import com.jd.jim.cli.core.handler.ConnectionWatchdog;
import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.core.handler.JimIdleStateHandler;
import com.jd.jim.cli.core.handler.NettyOptions;
import com.jd.jim.cli.core.handler.NettyResources;
import com.jd.jim.cli.exception.JimException;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.protocol.JimCommandBuilder;
import com.jd.jim.cli.serializer.ByteArrayCodec;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.util.MyConcurrentLinkedQueue;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.HashedWheelTimer;

import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection producer for create netty-nio connect.
 *
 */
public class ConnectionProducer implements Destroyable{

    protected static final Logger logger = LoggerFactory.getLogger(ConnectionProducer.class);
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    protected final JimContext context;
    protected final NettyOptions options;
    protected final NettyResources resources;
    protected final DefaultUserParam userParam;
    protected final ConnectionInspector connectionInspector;

    /**
     * Builds commands from the user params with a byte-array codec, so keys and values are raw
     * bytes.
     */
    protected final JimCommandBuilder<byte[], byte[]> commandBuilder;
    /**
     * Handed in by the caller, yet stopped by destroy.
     */
    protected final HashedWheelTimer timer;
    protected final HeartBeatOption heartBeatOption;

    public ConnectionProducer(JimContext context, ConnectionInspector connectionInspector,
                              HashedWheelTimer timer) {
        ByteArrayCodec codec =  new ByteArrayCodec(context);
        this.commandBuilder = new JimCommandBuilder<byte[], byte[]>(context.getUserParam(), codec);
        this.context = context;
        // The cast requires the context's user param to be a DefaultUserParam; any other type
        // throws ClassCastException here.
        this.userParam = (DefaultUserParam) context.getUserParam();
        // Built from the space id and the user's I/O and computation thread counts; destroy shuts
        // it down.
        this.resources = NettyResources.create(userParam.getSpaceId(), userParam.getIoThreadPoolSize()
                , userParam.getComputationThreadPoolSize());
        // Request queue size and write watermarks set here apply to every channel this producer
        // opens.
        this.options = new NettyOptions.Builder().requestQueueSize(userParam.getRequestQueueSize())
                .writeBufferHighWaterMark(userParam.getWriteBufferHighWaterMark())
                .writeBufferLowWaterMark(userParam.getWriteBufferLowWaterMark())
                .build();
        this.timer = timer;
        this.connectionInspector = connectionInspector;
        this.heartBeatOption = new HeartBeatOption();
    }

    public JimConnection create(Instance address, boolean autoFlush){
        // Taken before any setup, so connect and initialization share one budget of
        // getCreateTimeout milliseconds.
        final long start = System.currentTimeMillis();
        Bootstrap bootstrap = new Bootstrap();
        // The cast to int truncates the long timeout; the same value also bounds the later waits.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) context.getCreateTimeout());
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, options.getWriteBufferHighWaterMark());
        bootstrap.option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, options.getWriteBufferLowWaterMark());
        bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
        bootstrap.group(resources.eventLoopGroup());
        bootstrap.channel(NioSocketChannel.class);
        // One queue of flushed commands is shared by this channel's command handler, watchdog and
        // initializer.
        final MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer = new MyConcurrentLinkedQueue<>();
        List<ChannelHandler> handlers = Lists.newArrayList();
        CommandHandler commandHandler = new CommandHandler(address, options, autoFlush,
                context, connectionInspector, flushedBuffer);
        // Wrapped before connecting, so the catch block can close it whichever step fails.
        JimConnection jimConnection = new JimConnection(commandHandler);
        try {
            final ConnectionWatchdog watchdog = new ConnectionWatchdog(address, bootstrap,
                    resources.eventExecutorGroup(),
                    connectionInspector,
                    timer,
                    context,
                    flushedBuffer);
            handlers.add(new CommandEncoder());
            // The third argument is the heartbeat interval in seconds, for example 120 plus a
            // random 0 to 59. Drawn per connection, it keeps connections made together from all
            // hitting their idle timeout at once.
            handlers.add(new JimIdleStateHandler(0, 0, heartBeatOption.getHeartbeatInterval(), TimeUnit.SECONDS));
            handlers.add(commandHandler);
            handlers.add(watchdog);
            ClientInitializer initializer = new ClientInitializer(handlers, context, flushedBuffer);
            bootstrap.handler(initializer);
            // sync() blocks until the connect attempt finishes and rethrows its failure, which the
            // outer catch wraps; the attempt itself is bounded by CONNECT_TIMEOUT_MILLIS.
            ChannelFuture connectFuture = bootstrap.connect(address.getHost(), address.getPort()).sync();
            // Remaining budget: with a 1000 ms timeout and 300 ms already spent, 700 ms are left.
            // Math.max turns a negative remainder into 0, so the wait only checks for completion.
            long timeLeft = context.getCreateTimeout() - (System.currentTimeMillis() - start);
            if(!connectFuture.await(Math.max(0, timeLeft), TimeUnit.MILLISECONDS)){
                if(connectFuture.isCancellable()){
                    connectFuture.cancel(true);
                }
                String errorMsg = String.format("Could not initialize channel within %d ms", context.getCreateTimeout());
                throw new JimException(errorMsg);
            }
            try {
                timeLeft = context.getCreateTimeout() - (System.currentTimeMillis() - start);
                // Waits, on what is left of the budget, for the initializer's channelInitialized
                // future; the timeout message treats this step as authentication.
                initializer.channelInitialized().get(Math.max(0, timeLeft), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e){
                initializer.channelInitialized().cancel(true);
                String errorMsg = String.format("Could not complete auth within %d ms", timeLeft);
                throw new JimException(errorMsg, e);
            }
        } catch (Exception e){
            // Every failure, including the JimExceptions thrown above, ends here. The connection
            // is closed, close errors are swallowed so the original cause stays visible, and the
            // cause is wrapped once more with the address.
            try {
                jimConnection.close();
            } catch (Exception e1) {
            }
            String errorMsg = String.format("New connection [%s] error", address);
            throw new JimException(errorMsg, e);
        }
        return jimConnection;
    }


    /**
     * 每次create
     * @param address
     * @param autoFlush
     * @return
     */
    public JimConnection createPoolConn(Instance address, boolean autoFlush){
        // Same connect-and-initialize sequence and time budget as create.
        final long start = System.currentTimeMillis();
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) context.getCreateTimeout());
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, options.getWriteBufferHighWaterMark());
        bootstrap.option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, options.getWriteBufferLowWaterMark());
        bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
        bootstrap.group(resources.eventLoopGroup());
        bootstrap.channel(NioSocketChannel.class);
        final MyConcurrentLinkedQueue<JimCommand<?, ?, ?>> flushedBuffer = new MyConcurrentLinkedQueue<>();
        List<ChannelHandler> handlers = Lists.newArrayList();
        CommandPoolHandler commandPoolHandler = new CommandPoolHandler(address, options, autoFlush,
                context, connectionInspector, flushedBuffer);
        JimConnection jimConnection = new JimConnection(commandPoolHandler);
        try {
            // Only the encoder and the CommandPoolHandler are installed: no idle heartbeat and no
            // watchdog. The pool that owns the connection decides how long it lives.
            handlers.add(new CommandEncoder());
            handlers.add(commandPoolHandler);
            ClientInitializer initializer = new ClientInitializer(handlers, context, flushedBuffer);
            bootstrap.handler(initializer);
            ChannelFuture connectFuture = bootstrap.connect(address.getHost(), address.getPort()).sync();
            long timeLeft = context.getCreateTimeout() - (System.currentTimeMillis() - start);
            if(!connectFuture.await(Math.max(0, timeLeft), TimeUnit.MILLISECONDS)){
                if(connectFuture.isCancellable()){
                    connectFuture.cancel(true);
                }
                String errorMsg = String.format("Could not initialize channel within %d ms", context.getCreateTimeout());
                throw new JimException(errorMsg);
            }
            try {
                timeLeft = context.getCreateTimeout() - (System.currentTimeMillis() - start);
                initializer.channelInitialized().get(Math.max(0, timeLeft), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e){
                initializer.channelInitialized().cancel(true);
                String errorMsg = String.format("Could not complete auth within %d ms", timeLeft);
                throw new JimException(errorMsg, e);
            }
        } catch (Exception e){
            try {
                jimConnection.close();
            } catch (Exception e1) {
            }
            String errorMsg = String.format("New connection [%s] error", address);
            throw new JimException(errorMsg, e);
        }
        return jimConnection;
    }



    @Override
    public void destroy() {
        // Runs only once; stops the shared timer and releases the netty resources, which shut down
        // when their last producer releases them.
        if(destroyed.compareAndSet(false, true)) {
            // The timer is the instance the ConnectionSupplier created and passed in, so stopping
            // it here also stops it for that supplier.
            timer.stop();
            resources.shutdown();
        }
    }

    /**
     * Heartbeat interval in seconds: a 120 s base plus a random offset below the 60 s window,
     * drawn afresh on each call, giving values from 120 to 179.
     */
    private static class HeartBeatOption{
        private static final int HEARTBEAT_TIME_PERIOD_DEFAULT = 2 * 60;
        private static final int HEARTBEAT_TIME_RANDOM_WINDOW = 60;
        private final Random random = new Random();
        private int heartbeatTimePeriod = HEARTBEAT_TIME_PERIOD_DEFAULT;
        private int heartbeatTimeRandomWindow = HEARTBEAT_TIME_RANDOM_WINDOW;

        public HeartBeatOption() {
        }

        public int getHeartbeatInterval() {
            return heartbeatTimePeriod + random.nextInt(heartbeatTimeRandomWindow);
        }
    }
}
