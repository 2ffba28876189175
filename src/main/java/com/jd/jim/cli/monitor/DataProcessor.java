/*
 * Fans each collected item out to the metric generators and, on request, gathers their per-minute
 * rows for the reporter. The generator lists are filled once in the static block and afterwards
 * only iterated, from collector threads, the report thread and one cleanup thread. Cleanup runs on
 * its own schedule and drops buckets older than two minutes, keeping the minute the reporter still
 * needs.
 */
package com.jd.jim.cli.monitor;

import com.google.common.collect.Lists;
import com.jd.jim.cli.util.NamedThreadFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据处理类
 */
public abstract class DataProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DataProcessor.class);

    private static final List<AbstractGenerator<UsefulDataModel>> usefulDataGenerators = Lists.newArrayList();
    private static final List<AbstractGenerator<ExceptionModel>> exceptionGenerators = Lists.newArrayList();

    /**
     * 清理数据的定时任务。单线程。
     */
    private static final ScheduledExecutorService cleanExecutor = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("Jim-CollectedDataClean", true));

    /**
     * 启动清理的延迟时间
     */
    private static final int delay = 10;
    /**
     * 定时时间(60s)
     */
    private static final int fixCycle = 60;

    // 数据生成器
    static {
        // 消息大小
        usefulDataGenerators.add(new SizeGenerator());
        // 延迟
        usefulDataGenerators.add(new LatencyGenerator());
        // 命令个数
        usefulDataGenerators.add(new NumberGenerator());
        // 异常
        exceptionGenerators.add(new ExceptionGenerator());

        // 清理线程
        initCleanExecutor();
    }


    /**
     * 清理统计信息。
     */
    protected static void initCleanExecutor() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // If now falls in minute m, the target is m-2. ExceptionGenerator removes keys
                    // strictly below it, so buckets m-2, m-1 and m survive while m-3 and older go.
                    // This leaves m-1 for the reporter, which reads it during minute m.
                    Date date = DateUtils.addMinutes(new Date(), -2);
                    String targetMinute = Constant.minuteFormat.format(date);
                    // 清理
                    clearBefore(targetMinute);
                } catch (Throwable e) {
                    // Catching Throwable matters: a ScheduledExecutorService never runs a task
                    // again once it throws.
                    logger.warn("CollectedDataClean thread message is" + e.getMessage(), e);
                }
            }
        };
        // First run 10 seconds after class load, then 60 seconds after each run ends, so runs
        // drift and never overlap.
        cleanExecutor.scheduleWithFixedDelay(task, delay, fixCycle, TimeUnit.SECONDS);
    }

    public static void stop() {
        if (cleanExecutor != null) {
            // Cancels the cleanup schedule only; the generators keep their buckets from then on.
            cleanExecutor.shutdownNow();
        }
    }

    /**
     * 处理有用数据
     *
     * @param usefulDataModel 请求数据
     */
    public static void processUsefulData(UsefulDataModel usefulDataModel) {
        // Each generator receives the same model instance, in list order: size, latency, then
        // command count.
        for (AbstractGenerator<UsefulDataModel> generator : usefulDataGenerators) {
            generator.convertAndSave(usefulDataModel);
        }
    }

    /**
     * 处理异常数据
     *
     * @param exceptionModel 异常数据
     */
    public static void processException(ExceptionModel exceptionModel) {
        for (AbstractGenerator<ExceptionModel> generator : exceptionGenerators) {
            generator.convertAndSave(exceptionModel);
        }
    }

    /**
     * 获取上一个分钟的记录
     *
     * @param lastMinute 上一分钟
     * @return 上一分钟的记录
     */
    public static List<Map<String, Object>> getReportData(String lastMinute) {
        // Rows come out in generator order, with the useful-data generators first and the
        // exception generator last. With no data in that minute the list is empty, which makes the
        // reporter skip sending.
        List<Map<String, Object>> result = Lists.newArrayList();
        for (AbstractGenerator<UsefulDataModel> generator : usefulDataGenerators) {
            result.addAll(generator.getReportData(lastMinute));
        }
        for (AbstractGenerator<ExceptionModel> generator : exceptionGenerators) {
            result.addAll(generator.getReportData(lastMinute));
        }
        return result;
    }

    /**
     * 清除指定分钟前的数据
     *
     * @param targetMinute 时间
     */
    protected static void clearBefore(String targetMinute) {
        for (AbstractGenerator<UsefulDataModel> generator : usefulDataGenerators) {
            generator.clearBefore(targetMinute);
        }
        for (AbstractGenerator<ExceptionModel> generator : exceptionGenerators) {
            generator.clearBefore(targetMinute);
        }
    }
}
