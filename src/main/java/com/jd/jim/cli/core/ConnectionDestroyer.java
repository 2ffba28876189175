/*
 * Closes connections to given instances away from the caller's thread: destroy queues a task on a
 * small shared pool, and that task asks each registered ConnectionSupplier to close its
 * connections to those instances. It then closes, one by one, every connection the suppliers
 * return from close, logging a failure on one and going on with the rest. Suppliers join and leave
 * the shared registry through the static hold and remove methods.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 〈用于关闭废弃的Connection对象〉
 */
public abstract class ConnectionDestroyer {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionDestroyer.class);

    /**
     * A shared static registry; every destroy task closes connections across all suppliers
     * registered here. Copy-on-write, so a destroy task iterates a snapshot while suppliers come
     * and go.
     */
    protected static List<ConnectionSupplier> connectionSuppliers = new CopyOnWriteArrayList<ConnectionSupplier>();

    protected static DestroyProcessor destroyProcessor = new DestroyProcessor();

    /**
     * 保持ConnectionSupplier
     */
    public static synchronized void holdConnectionSupplier(ConnectionSupplier connectionSupplier) {
        connectionSuppliers.add(connectionSupplier);
    }

    public static synchronized void removeConnectionSupplier(ConnectionSupplier connectionSupplier) {
        connectionSuppliers.remove(connectionSupplier);
    }

    public static void destroy(final List<Instance> instances) {
        destroyProcessor.process(new Runnable() {
            @Override
            public void run() {
                // Gathers the connections returned by all suppliers before closing any of them.
                List<JimConnection> unClosedSuccess=new ArrayList<>();
                // Iterates a snapshot of the shared list, without the lock that holds and remove take.
                for (ConnectionSupplier supplier : connectionSuppliers) {
                    unClosedSuccess.addAll(supplier.close(instances));
                }
                if(!unClosedSuccess.isEmpty()){
                    for(JimConnection jimConnection:unClosedSuccess){
                        try {
                            jimConnection.close();
                        }catch (Exception e){
                            logger.warn("jim connection close error, ", e);
                        }
                    }
                }
            }
        });

    }

    static class DestroyProcessor {
        /**
         * One core thread that grows to three only once the 1000-slot queue is full; extra threads
         * end after 10 idle seconds.
         */
        private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 3, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1000),
                new NamedThreadFactory("Jim-PooledObjectDestroyer-", true), new RejectedExecutionHandler() {
            // When the queue and all threads are full, the task runs on the submitting thread
            // instead, so no destroy request is dropped; its exceptions are ignored.
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    r.run();
                } catch (Exception e) {
                    // ignore
                }
            }
        });

        public DestroyProcessor() {

        }

        public void process(Runnable task) {
            // submit wraps the task in a future that is not kept, so an exception thrown inside
            // the task is held there and never reported.
            executor.submit(task);
        }

        /**
         * Both counts come from ThreadPoolExecutor and are approximate while tasks are running.
         */
        public long getCleanedCount() {
            return executor.getCompletedTaskCount();
        }

        public long getTotalCount() {
            return executor.getTaskCount();
        }
    }

}
