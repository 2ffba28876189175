/*
 * Stand-in for the outside profiler library that core/handler/CommandHandler.java imports; it is
 * not that library. It counts calls and sums their elapsed milliseconds per key, in memory only.
 */
package com.jd.mlaas.jimdb.profiler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class Profiler {

    private static final ConcurrentMap<String, Stat> STATS = new ConcurrentHashMap<>();

    /**
     * Starts timing one call under key.
     */
    public static CallerInfo registerInfo(String key) {
        return new CallerInfo(key, System.currentTimeMillis());
    }

    /**
     * Ends the call: adds one to its key's count and its elapsed time to the key's total.
     */
    public static void registerInfoEnd(CallerInfo callerInfo) {
        if (callerInfo == null) {
            return;
        }
        long elapsed = System.currentTimeMillis() - callerInfo.startTime;
        Stat stat = STATS.get(callerInfo.key);
        if (stat == null) {
            Stat created = new Stat();
            stat = STATS.putIfAbsent(callerInfo.key, created);
            if (stat == null) {
                stat = created;
            }
        }
        stat.count.incrementAndGet();
        stat.elapsed.addAndGet(elapsed);
    }

    /**
     * Number of ended calls recorded under key so far.
     */
    public static long count(String key) {
        Stat stat = STATS.get(key);
        return stat == null ? 0 : stat.count.get();
    }

    private static class Stat {
        final AtomicLong count = new AtomicLong();
        final AtomicLong elapsed = new AtomicLong();
    }
}
