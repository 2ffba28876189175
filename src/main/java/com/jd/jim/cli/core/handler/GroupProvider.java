/*
 * Lazily creates and caches Netty executor groups keyed by their class. Only NioEventLoopGroup,
 * sized by ioThreads, and DefaultEventExecutorGroup, sized by computationThreads, are allowed.
 * allocateGroup and the map swap in shutdown both hold the provider's monitor, so two callers
 * never create two groups of one kind. Because shutdown empties the map first, a later
 * allocateGroup builds a fresh group instead of returning one that is terminating.
 */
package com.jd.jim.cli.core.handler;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates on first use and then shares one group per kind: the NIO event loops with ioThreads
 * threads, the executor group with computationThreads threads. After shutdown the next request
 * creates a new group.
 */
class GroupProvider {

    private final int ioThreads;

    private final int computationThreads;

    /**
     * Guarded by this provider's monitor; it holds at most two entries, one per supported class.
     */
    private final Map<Class<?>, EventExecutorGroup> groups = new HashMap<Class<?>, EventExecutorGroup>();

    GroupProvider(int ioThreads, int computationThreads) {
        this.ioThreads = ioThreads;
        this.computationThreads = computationThreads;
    }

    @SuppressWarnings("unchecked")
    synchronized <T extends EventExecutorGroup> T allocateGroup(Class<T> type) {
        EventExecutorGroup group = groups.get(type);
        if (group == null) {
            // Matches the exact class, so a subclass of either group type falls through to the
            // exception.
            if (NioEventLoopGroup.class.equals(type)) {
                group = new NioEventLoopGroup(ioThreads);
            } else if (DefaultEventExecutorGroup.class.equals(type)) {
                group = new DefaultEventExecutorGroup(computationThreads);
            } else {
                throw new IllegalArgumentException("Unsupported group type " + type.getName());
            }
            groups.put(type, group);
        }
        return (T) group;
    }

    /**
     * Shuts every group down; the future completes with true once all have terminated.
     */
    Future<Boolean> shutdown(long quietPeriod, long timeout, TimeUnit timeUnit) {
        List<EventExecutorGroup> toShutdown;
        synchronized (this) {
            // Copies and clears the map under the lock but shuts the groups down outside it, so
            // allocateGroup is not blocked while groups terminate.
            toShutdown = new ArrayList<EventExecutorGroup>(groups.values());
            groups.clear();
        }
        final Promise<Boolean> promise = GlobalEventExecutor.INSTANCE.newPromise();
        if (toShutdown.isEmpty()) {
            // With no groups created there is nothing to wait for, so the returned future is
            // already complete.
            return promise.setSuccess(true);
        }
        // Counts down once per group. For example, with both kinds present, the promise completes
        // on the second listener call.
        final AtomicInteger pending = new AtomicInteger(toShutdown.size());
        for (EventExecutorGroup group : toShutdown) {
            group.shutdownGracefully(quietPeriod, timeout, timeUnit).addListener(new GenericFutureListener<Future<Object>>() {
                @Override
                public void operationComplete(Future<Object> future) {
                    // The listener ignores each group's outcome, so the promise reports true once
                    // every group has finished.
                    if (pending.decrementAndGet() == 0) {
                        promise.trySuccess(true);
                    }
                }
            });
        }
        return promise;
    }
}
