package com.jd.jim.cli.core.handler;

import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

/**
 * Raises an {@link io.netty.handler.timeout.IdleStateEvent} when a channel has been in idle state for a specific period of time.
 * Idle时的触发事件
 * Not sharable: it keeps the state of one channel.
 */
public class JimIdleStateHandler extends IdleStateHandler {

    /**
     * Times are in seconds; zero disables that kind of idle check.
     */
    public JimIdleStateHandler(int readerIdleTimeSeconds, int writerIdleTimeSeconds, int allIdleTimeSeconds) {
        super(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds);
    }

    /**
     * Same as above in the given unit; an all-idle event makes the watchdog send a heartbeat.
     */
    public JimIdleStateHandler(long readerIdleTime, long writerIdleTime, long allIdleTime, TimeUnit unit) {
        super(readerIdleTime, writerIdleTime, allIdleTime, unit);
    }
}
