/*
 * Counts exceptions per minute: each incoming ExceptionModel increments a counter in the bucket
 * keyed by the current minute string, and equal models share one counter. The reporter later turns
 * one bucket into report rows, and the cleanup thread removes buckets older than its target
 * minute.
 */
package com.jd.jim.cli.monitor;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 异常的发生统计
 */
public class ExceptionGenerator extends AbstractGenerator<ExceptionModel> {

    /**
     * 统计数据
     */
    private ConcurrentMap<String, AtomicLongMap<ExceptionModel>> statistics = Maps.newConcurrentMap();

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertAndSave(ExceptionModel source) {
        String currentMinute = currentMinute();
        // The check-then-put below loses no counts under contention. If two threads both miss the
        // key, putIfAbsent lets one map in, and the other adds its count to the winner's map.
        if (statistics.containsKey(currentMinute)) {
            // 当前存在 statistics 中，该分钟的数据
            statistics.get(currentMinute).getAndIncrement(source);
        } else {
            // 当前不存在 statistics 中，该分钟的数据
            AtomicLongMap<ExceptionModel> dataExcpetionMap = AtomicLongMap.create();
            dataExcpetionMap.getAndIncrement(source);
            AtomicLongMap<ExceptionModel> currentDataExcpetionMap = statistics
                    .putIfAbsent(currentMinute, dataExcpetionMap);
            // Non-null means another thread stored a map first, and this thread's map is dropped.
            // Example: for two first exceptions in a minute, the winner's map holds 1, then this
            // increment makes it 2.
            if (currentDataExcpetionMap != null) {
                currentDataExcpetionMap.getAndIncrement(source);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, Object>> getReportData(String lastMinute) {
        /*
         * 从存储的map中，取出 exceptionModel为Map的key，count为Map的value
         */
        Map<ExceptionModel, Long> map = getLastMinuteStatistics(lastMinute);
        // Null when no exception was counted in that minute or the bucket was already cleaned.
        if (map == null || map.isEmpty()) {
            return Collections.emptyList();
        } else {
            // 上一分钟 client 数据的保存
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            Map<String, Object> item = null;

            for (Map.Entry<ExceptionModel, Long> entry : map.entrySet()) {
                ExceptionModel key = entry.getKey();
                Long value = entry.getValue();
                // One row per distinct model; the happen-time value is the clock when the row is
                // built, not when the exception occurred.
                item = new HashMap<String, Object>();
                // 异常类
                item.put(Constant.EXCEPTION_CLASS, key.getExceptionClass());
                // 异常信息
                item.put(Constant.EXCEPTION_MSG, key.getMsg());
                // 异常发生时间
                item.put(Constant.EXCEPTION_HAPPEN_TIME, System.currentTimeMillis());
                // 异常服务端
                item.put(Constant.EXCEPTION_HOST_PORT, key.getHostPort());
                // 异常发生次数
                item.put(Constant.EXCEPTION_COUNT, value);
                // 数据类型
                item.put(Constant.CLIENT_DATA_TYPE, Constant.ReportDataType.EXCEPTION_TYPE);
                result.add(item);
            }
            return result;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearBefore(String targetMinute) {
        if (StringUtils.isEmpty(targetMinute)) {
            return;
        }
        // 图省事，不做判断
        long targetMinuteLong = Long.parseLong(targetMinute);
        if (targetMinuteLong == 0) {
            return;
        }
        // Keys compare as numbers because the minute format gives same-length digit strings.
        // Removing entries while iterating is allowed on the key view of a concurrent map.
        for (String key : statistics.keySet()) {
            // A non-numeric target or key throws NumberFormatException, which reaches the caller's
            // catch.
            long minute = Long.parseLong(key);
            // 如果指定分钟大于当前分钟，那么把小于该分钟的数据移除掉
            if (minute < targetMinuteLong) {
                statistics.remove(key);
            }
        }
    }

    /**
     * 获取指定分钟的统计数据
     *
     * @param currentMinute 指定分钟
     * @return 指定分钟各异常的发生次数
     */
    protected Map<ExceptionModel, Long> getLastMinuteStatistics(String currentMinute) {
        AtomicLongMap<ExceptionModel> atomicLongMap = statistics.get(currentMinute);
        if (atomicLongMap == null) {
            return null;
        }
        return atomicLongMap.asMap();
    }
}
