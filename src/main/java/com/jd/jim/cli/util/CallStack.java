package com.jd.jim.cli.util;

import java.io.PrintWriter;

/**
 * Call stack
 */
public interface CallStack {
    /**
     * Print call stack
     */
    boolean printStackTrace(PrintWriter printWriter);

    /**
     * Record call stack
     */
    void fillInStackTrace();

    /**
     * Clear call stack
     */
    void clear();
}
