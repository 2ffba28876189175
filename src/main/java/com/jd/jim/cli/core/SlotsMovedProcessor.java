/*
 * Resends commands that callers pass to the static handle method. handle puts each command on one
 * static bounded queue. A single daemon thread, started when the class initializes, takes commands
 * in order, looks up the DefaultCluster singleton for the command's user param, resets the
 * command's start time and sends it again. The queue and the thread are static, so every subclass
 * and every cluster shares them.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.UserParam;
import com.jd.jim.cli.protocol.JimCommand;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理MOVED指令，重新发送。
 *
 */
public abstract class SlotsMovedProcessor implements Destroyable {
    private final static Logger logger = LoggerFactory.getLogger(SlotsMovedProcessor.class);

    /**
     * Up to 16384 commands can wait. Once the queue is full, handle blocks its caller until the
     * consumer takes one.
     */
    static private final int capacity = 16384;
    private static BlockingQueue<JimCommand<?, ?, ?>> blockingQueue = new LinkedBlockingQueue<JimCommand<?, ?, ?>>(capacity);

    static {
        // One consumer thread per class load drains the queue for every cluster; it is started
        // when the class initializes and is a daemon thread, so it never keeps the JVM alive.
        Thread consumer = new Thread(new ConsumerThread(), "Jim-SlotsMovedProcessor");
        consumer.setDaemon(true);
        consumer.start();
    }

    static public void handle(JimCommand<?, ?, ?> command) {
        try {
            // If the caller is interrupted while waiting for room, the command is not queued and
            // the interrupt flag is set again.
            blockingQueue.put(command);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 线程，负责取数据，send出去
     */
    static class ConsumerThread implements Runnable {

        @Override
        public void run() {
            // Thread.interrupted clears the flag as it tests it. The catch block sets it again on
            // InterruptedException, so the loop ends at its next check.
            while (!Thread.interrupted()) {
                JimCommand<?, ?, ?> command = null;
                try {
                    command = blockingQueue.take();
                    UserParam userParam = command.getUserParam();
                    DefaultCluster cluster = null;
                    if(userParam instanceof DefaultUserParam) {
                        cluster = (DefaultCluster) DefaultClusterHolder.getSingleton((DefaultUserParam) userParam);
                    }

                    // The start time is reset so the resend is timed from now, not from the first
                    // send.
                    command.resetStartTime();
                    cluster.send(command);
                } catch (Throwable e) {
                    // Errors are logged, and the loop goes on to the next command.
                    logger.error(command.toString() + " moved, resend error.");
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
