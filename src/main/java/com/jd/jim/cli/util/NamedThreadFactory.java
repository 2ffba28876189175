/*
 * Thread factory for executors that gives each new thread a numbered name and the same daemon
 * setting.
 */
package com.jd.jim.cli.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads prefix + counter (starting at 1) and sets their daemon flag.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final boolean daemon;
    /**
     * getAndIncrement keeps numbers distinct even when threads are created concurrently; e.g.
     * prefix "io-" gives io-1, io-2.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NamedThreadFactory(String namePrefix, boolean daemon) {
        this.namePrefix = namePrefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, namePrefix + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
