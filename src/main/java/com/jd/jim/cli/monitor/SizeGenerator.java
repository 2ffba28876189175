/*
 * Records response data sizes for each minute and command, and reports them. convertAndSave adds
 * each sample's size to a running sum keyed by minute and command. It also counts the sample in a
 * per-minute size-bucket map when SizeDistribute returns a bucket for that size. getReportData
 * turns one minute into a row per command, an "all_command" total row and a bucket-distribution
 * row; clearBefore drops earlier minutes from both maps.
 */
package com.jd.jim.cli.monitor;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

class SizeGenerator extends AbstractGenerator<UsefulDataModel> {

    //当前分钟+命令,数据大小
    private ConcurrentHashMap<Key, AtomicLong> statistics = new ConcurrentHashMap<>();

    //当前分钟及大小分布
    private ConcurrentHashMap<String, AtomicLongMap<SizeDistribute>> distribute = new ConcurrentHashMap<>();

    @Override
    public void convertAndSave(UsefulDataModel source) {
        String currentMinute = currentMinute();
        String command = source.getCommand();
        int dataSize = source.getDataSize();
        Key key = new Key(currentMinute, command);
        // The size is added under a concurrent create-or-add pattern: if putIfAbsent finds a
        // counter already stored by another thread, the size goes into that counter, so none is
        // lost.
        if (statistics.containsKey(key)) {
            AtomicLong value = statistics.get(key);
            value.getAndAdd(dataSize);
        } else {
            AtomicLong value = new AtomicLong();
            value.getAndAdd(dataSize);
            AtomicLong currentValue = statistics.putIfAbsent(key, value);
            if (currentValue != null) {
                currentValue.getAndAdd(dataSize);
            }
        }

        //设置分布
        SizeDistribute dataSizeDistribute = SizeDistribute.getRightSizeBetween(dataSize);
        if (dataSizeDistribute != null) {
            if (distribute.containsKey(currentMinute)) {
                distribute.get(currentMinute).getAndIncrement(dataSizeDistribute);
            } else {
                AtomicLongMap<SizeDistribute> value = AtomicLongMap.create();
                value.getAndIncrement(dataSizeDistribute);
                AtomicLongMap<SizeDistribute> currentValue = distribute.putIfAbsent(currentMinute, value);
                if (currentValue != null) {
                    currentValue.getAndIncrement(dataSizeDistribute);
                }
            }
        }

    }

    @Override
    public List<Map<String, Object>> getReportData(String lastMinute) {
        List<Map<String, Object>> result = new ArrayList<>();
        //所有命令的数据大小
        long allCommandStatistics = 0;
        Map<Key, AtomicLong> lastMinuteStatistics = getLastMinuteStatistics(lastMinute);
        if (lastMinuteStatistics != null && !lastMinuteStatistics.isEmpty()) {
            for (Map.Entry<Key,AtomicLong> entry :lastMinuteStatistics.entrySet()){
                Key key = entry.getKey();
                // The per-command sums are added into a plain local long, giving the total for
                // every command in the minute.
                long value = entry.getValue().get() ;
                allCommandStatistics += value;

                Map<String,Object> item = new HashMap<>();
                item.put("data_size_total",value);
                item.put("client_data_type", Constant.ReportDataType.DATA_SIZE_STATISTICS);
                item.put("client_data_sub_type", key.getCommand());
                result.add(item);
            }
        }

        //所有命令响应大小
        if(allCommandStatistics > 0){
            Map<String,Object> allCommandItem = new HashMap<>();
            allCommandItem.put("data_size_total",allCommandStatistics);
            allCommandItem.put("client_data_type", Constant.ReportDataType.DATA_SIZE_STATISTICS);
            allCommandItem.put("client_data_sub_type", "all_command");
            result.add(allCommandItem);
        }

        //大小分布
        Map<SizeDistribute, Long> lastMinuteDistribute = getLastMinuteDistribute(lastMinute);
        if (lastMinuteDistribute != null && !lastMinuteDistribute.isEmpty()) {
            Map<String,Object> item = new HashMap<>();
            item.put("client_data_type", Constant.ReportDataType.DATA_SIZE_DISTRIBUTE);
            // The row is added first and its bucket counts are filled in afterwards through the
            // same map object, each under its enum constant name.
            result.add(item);

            for (Map.Entry<SizeDistribute, Long> entry : lastMinuteDistribute.entrySet()) {
                item.put(entry.getKey().name(), entry.getValue());
            }
        }

        return result;
    }

    @Override
    public void clearBefore(String targetMinute) {
        // An empty argument returns at once, a non-numeric one throws NumberFormatException, and 0
        // clears nothing.
        if (StringUtils.isEmpty(targetMinute)) {
            return;
        }
        long targetMinuteLong = Long.parseLong(targetMinute);
        if (targetMinuteLong == 0) {
            return;
        }

        //移除分钟数小于目标分钟的数据
        for (String key : distribute.keySet()) {
            long minute = Long.parseLong(key);
            if (minute < targetMinuteLong) {
                distribute.remove(key);
            }
        }
        for (Key key : statistics.keySet()) {
            long minute = Long.parseLong(key.getCurrentMinute());
            if (minute < targetMinuteLong) {
                statistics.remove(key);
            }
        }
    }

    /**
     * 获取上一分钟的各个命令数据大小
     *
     * @param currentMinute
     * @return
     */
    protected Map<Key, AtomicLong> getLastMinuteStatistics(String currentMinute) {
        // Scans all keys and returns those whose minute string equals the argument exactly; the
        // AtomicLong values are the live counters.
        Map<Key, AtomicLong> result = Maps.newHashMap();
        for (Map.Entry<Key, AtomicLong> entry : statistics.entrySet()) {
            Key key = entry.getKey();
            //判断分钟
            if (key != null && key.getCurrentMinute() != null && key.getCurrentMinute().equals(currentMinute)) {
                result.put(key, entry.getValue());
            }

        }
        return result;
    }

    /**
     * 获取上一分钟各个区间的分布
     *
     * @param lastMinute
     * @return
     */
    protected Map<SizeDistribute, Long> getLastMinuteDistribute(String lastMinute) {
        // A minute with no bucketed samples gives an empty map, so no distribution row is emitted.
        AtomicLongMap<SizeDistribute> value = distribute.get(lastMinute);
        if (value == null) {
            return Collections.emptyMap();
        }
        return value.asMap();
    }
}
