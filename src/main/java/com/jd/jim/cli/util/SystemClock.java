package com.jd.jim.cli.util;

/**
 * The clock used to time commands, in milliseconds.
 */
public abstract class SystemClock {

    public static long now() {
        // Wall-clock time, so it moves when the system clock is changed.
        return System.currentTimeMillis();
    }
}
