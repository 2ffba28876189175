/*
 * Stand-in for the outside profiler library that core/handler/CommandHandler.java imports; it is
 * not that library. Holds one call's key and start time.
 */
package com.jd.mlaas.jimdb.profiler;

public class CallerInfo {
    final String key;
    final long startTime;

    CallerInfo(String key, long startTime) {
        this.key = key;
        this.startTime = startTime;
    }
}
