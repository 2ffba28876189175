/*
 * Keeps one set of Netty thread groups per space id and shares it among callers by counting
 * holders. create looks the space up in a static concurrent map. If the space has no instance,
 * create builds one through Builder, which clamps both pool sizes into 2..50, under a class-wide
 * lock, then calls hold to count the caller. eventLoopGroup and eventExecutorGroup hand out groups
 * from the instance's GroupProvider. Each create should be paired with one shutdown, and only the
 * call that drops the holder count to zero passes the shutdown on to the GroupProvider.
 */
package com.jd.jim.cli.core.handler;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description : Netty 执行器资源
 * <p/>
 */
public class NettyResources {

    private static final Logger logger = LoggerFactory.getLogger(NettyResources.class);

    /**
     * min thread pool size
     */
    private static final int MIN_IO_THREADS = 2;
    private static final int MIN_COMPUTATION_THREADS = 2;

    /**
     * max thread pool size
     */
    private static final int MAX_IO_THREADS = 50;
    private static final int MAX_COMPUTATION_THREADS = 50;

    /**
     * default pool size
     */
    private static final int DEFAULT_IO_THREADS = 10;
    private static final int DEFAULT_COMPUTATION_THREADS = 10;

    /**
     * One entry per space id, and this class only ever adds entries, so repeated create calls for
     * the same id return the same instance.
     */
    private static Map<Long, NettyResources> nettyResourcesMap = new ConcurrentHashMap<Long, NettyResources>();

    /**
     * Built once in the constructor and shared by every caller of this instance; all group
     * allocation and the final shutdown go through it.
     */
    private final GroupProvider groupProvider;

    /**
     * The producers that got this instance from create and have not shut it down yet.
     */
    private int holders;

    /**
     * The sizes arrive already clamped by the Builder setters, or stay at the default of 10 when a
     * setter got null or was never called.
     */
    private NettyResources(Builder builder) {
        int ioThreadPoolSize = builder.ioThreadPoolSize;
        int computationThreadPoolSize = builder.computationThreadPoolSize;

        groupProvider = new GroupProvider(ioThreadPoolSize, computationThreadPoolSize);

        logger.info("Init NettyResources [ioThreadPoolSize={},computationThreadPoolSize={}]", ioThreadPoolSize, computationThreadPoolSize);
    }


    /**
     * Starts from 10 and 10, and each setter clamps into [2, 50]: for example ioThreadPoolSize(1)
     * gives 2, 80 gives 50, and 20 stays 20.
     */
    public static class Builder {

        private int ioThreadPoolSize = DEFAULT_IO_THREADS;
        private int computationThreadPoolSize = DEFAULT_COMPUTATION_THREADS;

        public Builder() {
        }

        /**
         * Both arguments may be null, so optional configuration can be passed straight through; a
         * null leaves that size at its default.
         */
        public Builder(Integer ioThreadPoolSize, Integer computationThreadPoolSize) {
            ioThreadPoolSize(ioThreadPoolSize);
            computationThreadPoolSize(computationThreadPoolSize);
        }

        public Builder ioThreadPoolSize(Integer ioThreadPoolSize) {
            // A null means not configured and keeps the current value; it has to be tested first
            // because the comparison below would unbox it and throw.
            if (ioThreadPoolSize == null) {
                return this;
            }
            if (ioThreadPoolSize < MIN_IO_THREADS) {
                this.ioThreadPoolSize = MIN_IO_THREADS;
            } else if (ioThreadPoolSize > MAX_IO_THREADS) {
                this.ioThreadPoolSize = MAX_IO_THREADS;
            } else {
                this.ioThreadPoolSize = ioThreadPoolSize;
            }

            return this;
        }

        public Builder computationThreadPoolSize(Integer computationThreadPoolSize) {

            if (computationThreadPoolSize == null) {
                return this;
            }

            if (computationThreadPoolSize < MIN_COMPUTATION_THREADS) {
                this.computationThreadPoolSize = MIN_COMPUTATION_THREADS;
            } else if (computationThreadPoolSize > MAX_COMPUTATION_THREADS) {
                this.computationThreadPoolSize = MAX_COMPUTATION_THREADS;
            } else {
                this.computationThreadPoolSize = computationThreadPoolSize;
            }

            return this;
        }

        public NettyResources build() {
            return new NettyResources(this);
        }

    }

    public Future<Boolean> shutdown() {
        // Uses a 2 second quiet period and a 15 second timeout.
        return shutdown(2, 15, TimeUnit.SECONDS);
    }

    /**
     * Releases one holder's share; the groups are shut down only when the last holder releases
     * it (the future then completes with true once they have terminated, else at once with false).
     * A later create gets new groups.
     */
    public synchronized Future<Boolean> shutdown(long quietPeriod, long timeout, TimeUnit timeUnit) {
        // The count is decremented under the same lock that hold uses. With 3 holders, the first
        // two calls return false and only the third reaches the GroupProvider.
        if (--holders > 0) {
            return GlobalEventExecutor.INSTANCE.newSucceededFuture(false);
        }
        return groupProvider.shutdown(quietPeriod, timeout, timeUnit);
    }

    /**
     * Synchronized on the instance like shutdown, so increments and decrements of holders never
     * interleave.
     */
    private synchronized NettyResources hold() {
        holders++;
        return this;
    }


    public EventExecutorGroup eventExecutorGroup() {
        // Passes the group class to the shared GroupProvider, which returns the group for that
        // class; eventLoopGroup below asks for NioEventLoopGroup instead.
        return groupProvider.allocateGroup(DefaultEventExecutorGroup.class);
    }

    public EventLoopGroup eventLoopGroup() {
        return groupProvider.allocateGroup(NioEventLoopGroup.class);
    }


    public static NettyResources create(Long spaceId) {
        // The first lookup takes no lock, and the synchronized block is entered only when the
        // space has no instance yet. The second get inside the block stops two threads that both
        // missed from building two instances.
        NettyResources nettyResources = nettyResourcesMap.get(spaceId);
        if (nettyResources == null) {
            synchronized (NettyResources.class) {
                nettyResources = nettyResourcesMap.get(spaceId);
                if (nettyResources == null) {
                    nettyResources = new Builder().build();
                    nettyResourcesMap.put(spaceId, nettyResources);
                }
            }
        }
        // Every create counts as a holder, whether the instance was just built or was already in
        // the map.
        return nettyResources.hold();
    }

    /**
     * The pool sizes take effect only when this call builds the instance; if the space already has
     * one, they are ignored and the existing sizes stay.
     */
    public static NettyResources create(Long spaceId, Integer ioThreadPoolSize, Integer computationThreadPoolSize) {
        NettyResources nettyResources = nettyResourcesMap.get(spaceId);
        if (nettyResources == null) {
            synchronized (NettyResources.class) {
                nettyResources = nettyResourcesMap.get(spaceId);
                if (nettyResources == null) {
                    nettyResources = new Builder(ioThreadPoolSize, computationThreadPoolSize).build();
                    nettyResourcesMap.put(spaceId, nettyResources);
                }
            }
        }

        return nettyResources.hold();
    }


}
