package com.jd.jim.cli.util;

/**
 * Argument checks called from the generated client methods.
 */
public abstract class Assert {

    public static void notNull(Object object) {
        if (object == null) {
            // IllegalArgumentException, not NullPointerException, with one message for every
            // argument.
            throw new IllegalArgumentException("input param is null");
        }
    }
}
