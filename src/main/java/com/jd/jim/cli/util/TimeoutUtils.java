package com.jd.jim.cli.util;

import java.util.concurrent.TimeUnit;

public abstract class TimeoutUtils {

    /**
     * Converts a timeout to milliseconds, e.g. 5 SECONDS gives 5000.
     */
    public static long toMillis(long timeout, TimeUnit unit) {
        // TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE rather than overflowing.
        return unit.toMillis(timeout);
    }
}
