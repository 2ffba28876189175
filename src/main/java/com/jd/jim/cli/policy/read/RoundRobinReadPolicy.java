/*
 * Read policy that rotates the starting slave index from call to call, using a thread-safe counter
 * shared by every caller of this instance.
 */
package com.jd.jim.cli.policy.read;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 描述：轮询读取策略
 * <br>
 */
public class RoundRobinReadPolicy extends ReadPolicy {
    private final AtomicLong seed = new AtomicLong(0L);

    public RoundRobinReadPolicy() {
    }

    @Override
    public int startIndex(int slavesSize) {
        // Example: with 3 slaves, successive calls give 0, 1, 2, 0. A slavesSize of zero throws
        // ArithmeticException.
        return (int) (Math.abs(seed.getAndIncrement()) % slavesSize);
    }
}
