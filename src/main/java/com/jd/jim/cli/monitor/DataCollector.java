/*
 * Public entry point that hands client request data and exception data to a pool of ten threads,
 * which pass each item to DataProcessor so callers do not wait on aggregation. Loading the class
 * also starts the periodic reporter.
 */
package com.jd.jim.cli.monitor;

import com.jd.jim.cli.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 统计的入口
 */
public abstract class DataCollector {
    /**
     * 用于收集客户端数据的执行器
     */
    private static final ExecutorService collectExecutor = Executors.newFixedThreadPool(10,
            new NamedThreadFactory("Jim-DataCollector", true));

    static {
        // Runs once per class loader, so the report schedule is set up a single time before any
        // data is collected.
        DataReporter.start();
    }

    /**
     * 关闭收集线程
     */
    public static void stop() {
        if (collectExecutor != null) {
            // Stops only the collection threads; DataReporter and DataProcessor have their own
            // stop methods. A collect call made afterwards has its task rejected by the pool with
            // RejectedExecutionException.
            collectExecutor.shutdownNow();
        }

    }

    /**
     * 收集有效数据
     */
    public static void collectUsefulData(final UsefulDataModel usefulDataModel) {
        if (usefulDataModel != null) {
            collectExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Errors are dropped here, so one bad item does not reach the caller; the
                    // returned Future is never read.
                    try {
                        DataProcessor.processUsefulData(usefulDataModel);
                    } catch (Exception e) {
                        // 吞掉
                    }
                }
            });
        }
    }

    /**
     * 收集异常数据
     */
    public static void collectException(final ExceptionModel exceptionModel) {
        if (exceptionModel != null) {
            collectExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataProcessor.processException(exceptionModel);
                    } catch (Exception e) {
                        // 吞掉
                    }
                }
            });
        }
    }

}
