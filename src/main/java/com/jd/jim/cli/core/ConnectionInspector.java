/*
 * Tracks instances whose connections failed and probes them until they recover.
 * tryChangeToUnavailable (queued on a single thread) or changeToUnavailable records a StatefulNode
 * in warnedInstConnections and, when the node's state change succeeds, starts a CheckTask. Each
 * CheckTask schedules itself again with growing delays, pings the instance's connection taken from
 * the shared connectionHolder, rebuilds it through the ConnectionSupplier after too long inactive,
 * and drops the entry once a probe succeeds or the instance has left the topology. isAvailable
 * treats an instance with no entry as available, and changeToAvailable removes the entry and
 * cancels the pending check kept in scheduledFutureMap.
 */
package com.jd.jim.cli.core;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.StatefulNode;
import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.protocol.JimCommandBuilder;
import com.jd.jim.cli.serializer.ByteArrayCodec;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.util.NamedThreadFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实例检查器
 */
public class ConnectionInspector implements Cloneable {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionInspector.class);
    /**
     * An entry means the instance is being watched; a CheckTask stops rescheduling once its
     * instance's entry is gone.
     */
    private final ConcurrentMap<Instance, StatefulNode> warnedInstConnections = new ConcurrentHashMap<Instance, StatefulNode>();
    private final long maxDelaySeconds;
    private final long minDelaySeconds;
    private final long maxDurationInactiveSeconds;
    private final ScheduledExecutorService executorService;
    private ScheduledExecutorService monitorService;
    /**
     * A single thread, so submitted unavailable reports run one at a time, in order, off the
     * caller's thread.
     */
    private final ExecutorService exceptionTrack = Executors.newFixedThreadPool(1, new NamedThreadFactory("jim-exception-Track", true));

    private final JimContext context;
    private final JimCommandBuilder<byte[], byte[]> commandBuilder;
    /**
     * Shared with the connection supplier; the inspector reads it to find each instance's current
     * connection.
     */
    private final ConcurrentHashMap<Instance, JimConnection> connectionHolder;
    private final ConnectionSupplier connectionSupplier;

    /**
     * Holds the latest scheduled run per instance, replaced at each reschedule, so
     * changeToAvailable can cancel it.
     */
    private final ConcurrentHashMap<Instance, ScheduledFuture<?>> scheduledFutureMap = new ConcurrentHashMap<Instance, ScheduledFuture<?>>();

    public ConnectionInspector(ConnectionSupplier supplier, ConcurrentHashMap<Instance, JimConnection> connectionHolder, JimContext context) {
        this.maxDelaySeconds = context.getCheckerMaxDelaySeconds();
        this.minDelaySeconds = context.getCheckerMinDelaySeconds();
        this.maxDurationInactiveSeconds = context.getCheckerMaxDurationInactiveSeconds();
        // Pool size comes from the context's checker thread count, and its threads are daemon
        // threads.
        this.executorService = Executors.newScheduledThreadPool(context.getCheckerThreadCount(),
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("NodeStateChecker-%d").build());
        this.connectionHolder = connectionHolder;
        this.connectionSupplier = supplier;
        this.context = context;
        this.commandBuilder = new JimCommandBuilder<byte[], byte[]>(context.getUserParam(), new ByteArrayCodec(context));
        // The monitor exists only when debug logging is on at construction; it then logs the
        // watched instances every 60 seconds.
        if (logger.isDebugEnabled()) {
            monitorService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("jim-monitor", true));
            monitorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (logger.isDebugEnabled()) {
                        logger.debug("warnedInstConnections size {}", warnedInstConnections.size());
                        if (!warnedInstConnections.isEmpty()) {
                            Set<Map.Entry<Instance, StatefulNode>> entrys = warnedInstConnections.entrySet();
                            Iterator<Map.Entry<Instance, StatefulNode>> it = entrys.iterator();
                            Map.Entry<Instance, StatefulNode> entry;
                            while (it.hasNext()) {
                                entry = it.next();
                                logger.debug("entry info {}-{}", entry.getKey().getHost(), entry.getKey().getPort());

                            }
                        }
                    }

                }
            }, 60, 60, TimeUnit.SECONDS);
        }
    }

    public void destory() {
        executorService.shutdown();
        exceptionTrack.shutdown();
        if (monitorService != null) {
            monitorService.shutdown();
        }
    }


    private void check(StatefulNode statefulNode) {
        // After destory (the supplier's destroy) its closing connections still report inactive;
        // nothing is checked then.
        if (executorService.isShutdown()) {
            return;
        }
        CheckTask checkTask = new CheckTask(statefulNode);
        ScheduledFuture<?> scheduledFuture = checkTask.doCheck();
        // The new check replaces any earlier, finished future, so changeToAvailable cancels it.
        scheduledFutureMap.put(statefulNode.getNode(), scheduledFuture);
    }

    private class CheckTask implements Runnable {

        private StatefulNode statefulNode;
        private long delaySeconds;
        private long waitedSeconds;
        private long durationInactiveSeconds;

        public CheckTask(StatefulNode statefulNode) {
            this.statefulNode = statefulNode;
            // Backoff starts at the minimum delay; waited and inactive seconds start at zero.
            this.delaySeconds = minDelaySeconds;

        }

        @Override
        public void run() {
            Instance instance = statefulNode.getNode();
            // An entry removed meanwhile, as by changeToAvailable, ends the chain without
            // scheduling another run.
            if (warnedInstConnections.get(instance) == null) {
                logger.info("instance[{}-{}] is available", instance.getHost(), instance.getPort());
                return;
            }
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("[inspector]:check task running {}:{}", instance.getHost(), instance.getPort());
                }
                JimCommand<byte[], byte[], String> ping = commandBuilder.ping();
                JimConnection jimConnection = connectionHolder.get(statefulNode.getNode());
                //连接已销毁，且实例已不在拓扑中时任务结束
                if (jimConnection == null) {
                    logger.debug("[inspector]:connection-{}:{} may be destroy,the topology is changed", instance.getHost(), instance.getPort());
                    if (!context.exists(instance)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("[inspector]:connection-{}:{} not in the topology so break the task", instance.getHost(), instance.getPort());
                        }
                        warnedInstConnections.remove(statefulNode.getNode());
                        scheduledFutureMap.remove(instance);
                        return;
                    }
                    //实例仍在拓扑中，继续调度检查
                    if (logger.isDebugEnabled()) {
                        logger.debug("[inspector]:connection-{}:{} in the topology so continue to execute", instance.getHost(), instance.getPort());
                    }

                    scheduledFutureMap.put(instance, doCheck());
                    return;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("[inspector]:connection-{}:{} be get from the connectionHolder and ready to request", instance.getHost(), instance.getPort());
                }

                if (!jimConnection.isActive()) {
                    // Inactive time grows by the delay waited before this run; for example,
                    // inactive at runs after delays 1, 4 and 16 gives 1, 5, then 21 seconds.
                    durationInactiveSeconds = durationInactiveSeconds + waitedSeconds;
                } else {
                    // One active sighting resets the count, so only continuous inactivity leads to
                    // a rebuild.
                    durationInactiveSeconds = 0;
                    if (logger.isDebugEnabled()) {
                        logger.debug("[inspector]:connection-{}:{} is active again ", instance.getHost(), instance.getPort());
                    }
                }
                //不活跃时间超过阈值，关闭并重建连接
                if (durationInactiveSeconds > maxDurationInactiveSeconds) {
                    connectionSupplier.close(ImmutableList.of(instance));
                    // Rebuilt with the old connection's autoFlush setting; reaching the next line
                    // then removes the entry without pinging the new connection.
                    connectionSupplier.getOrCreate(instance, jimConnection.isAutoFlush());
                } else {
                    JimFuture<String> pingFuture = jimConnection.sendCommand(ping);
                    // A reply within the context timeout, in milliseconds, counts as recovery; a
                    // timeout or error goes to the catch below and reschedules.
                    pingFuture.get(context.getTimeout(), TimeUnit.MILLISECONDS);
                }
                warnedInstConnections.remove(statefulNode.getNode());
                if (logger.isDebugEnabled()) {
                    logger.debug("[inspector]:connection-{}:{} be available", instance.getHost(), instance.getPort());
                }
                return;
            } catch (InterruptedException ie) {
                // Interruption, as from changeToAvailable's cancel(true), drops the entry and
                // stops without rescheduling.
                logger.warn("[inspector] connection-{}:{} be interrupted ", instance.getHost(), instance.getPort());
                warnedInstConnections.remove(statefulNode.getNode());
                return;
            } catch (Throwable t) {
                if (logger.isDebugEnabled()) {
                    logger.debug("[inspector]:connection-{}:{} cause error ", instance.getHost(), instance.getPort(), t);
                }

            }

            if (logger.isDebugEnabled()) {
                logger.debug("[inspector]:connection-{}:{} restart to check ", instance.getHost(), instance.getPort());
            }
            // Every failed probe ends here and schedules the next run with a longer delay.
            scheduledFutureMap.put(instance, doCheck());
        }

        /**
         * Returns the current delay, then multiplies the next one by four, until it reaches the
         * maximum. For example, with a minimum of 1 and a maximum of 60, the delays run 1, 4, 16,
         * 60, 60. The delay returned is kept as the one the next run waited.
         */
        private long calcDelayTime() {
            if (delaySeconds < maxDelaySeconds) {
                long result = delaySeconds;
                delaySeconds <<= 2;
                return waitedSeconds = result;
            } else {
                return waitedSeconds = maxDelaySeconds;
            }
        }

        /**
         * Schedules this same task object, so its delay and inactive totals carry across runs.
         */
        public ScheduledFuture<?> doCheck() {
            return executorService.schedule(this, calcDelayTime(), TimeUnit.SECONDS);
        }
    }

    public boolean isAvailable(Instance instance) {
        StatefulNode statefulNode;
        // With no entry the instance is available; with an entry the node's own state decides.
        if ((statefulNode = warnedInstConnections.get(instance)) == null || statefulNode.isAvailable()) {
            return true;
        }
        return false;

    }

    public void tryChangeToUnavailable(final Instance key) {
        this.exceptionTrack.submit(new Runnable() {
            @Override
            public void run() {
                StatefulNode statefulNode = new StatefulNode(key);
                // putIfAbsent makes concurrent reports for one instance share a single node; a
                // check starts only when the node's changeToUnavailable returns true.
                StatefulNode old = warnedInstConnections.putIfAbsent(key, statefulNode);
                if (old != null) {
                    statefulNode = old;
                }
                if (statefulNode.changeToUnavailable()) {
                    check(statefulNode);
                }
            }
        });
    }

    /**
     * Like tryChangeToUnavailable, but runs on the caller's thread and uses
     * forceChangeToUnAvailable.
     */
    public void changeToUnavailable(Instance key) {
        StatefulNode statefulNode = new StatefulNode(key);
        StatefulNode old = warnedInstConnections.putIfAbsent(key, statefulNode);
        if (old != null) {
            statefulNode = old;
        }
        if (statefulNode.forceChangeToUnAvailable()) {
            check(statefulNode);
        }
    }

    public void changeToAvailable(Instance key) {
        if (logger.isDebugEnabled()) {
            logger.debug("ip{}:{} change to available", key.getHost(), key.getPort());
        }
        // Returns early when no instance is being watched.
        if (warnedInstConnections.isEmpty()) {
            return;
        }
        warnedInstConnections.remove(key);
        ScheduledFuture<?> scheduledFuture = scheduledFutureMap.remove(key);
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            // cancel(true) interrupts a run in progress, which then takes the InterruptedException
            // path and stops.
            scheduledFuture.cancel(true);
        }
    }

    public ConnectionSupplier getConnectionSupplier() {
        return connectionSupplier;
    }
}
