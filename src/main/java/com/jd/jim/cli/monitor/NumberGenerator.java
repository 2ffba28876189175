/*
 * Counts command outcomes per minute and per command, then reports them. convertAndSave increments
 * a counter for the sample's result type under a key of minute and command. getReportData reads
 * one minute and emits a row per command, plus an "all_command" row that pools every command's
 * counts. clearBefore removes minutes numerically earlier than its argument.
 */
package com.jd.jim.cli.monitor;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

class NumberGenerator extends AbstractGenerator<UsefulDataModel> {

    /**
     * Each inner map counts samples by result type for one minute and command, and holds only the
     * types that have been seen.
     */
    private ConcurrentMap<Key, AtomicLongMap<UsefulDataModel.CommandResultType>> statistics = Maps.newConcurrentMap();

    @Override
    public void convertAndSave(UsefulDataModel source) {
        String currentMinute = currentMinute();
        String command = source.getCommand();
        UsefulDataModel.CommandResultType commandResultType = source.getCommandResultType();
        Key key = new Key(currentMinute, command);
        // This is the same concurrent create-or-increment pattern as in the other generators: if
        // putIfAbsent finds a map already stored by another thread, that map gets the increment,
        // so no sample is lost.
        if (statistics.containsKey(key)) {
            AtomicLongMap<UsefulDataModel.CommandResultType> value = statistics.get(key);
            value.getAndIncrement(commandResultType);
        } else {
            AtomicLongMap<UsefulDataModel.CommandResultType> value = AtomicLongMap.create();
            value.getAndIncrement(commandResultType);
            AtomicLongMap<UsefulDataModel.CommandResultType> currentValue = statistics.putIfAbsent(key, value);
            if (currentValue != null) {
                currentValue.getAndIncrement(commandResultType);
            }
        }
    }

    @Override
    public List<Map<String, Object>> getReportData(String lastMinute) {
        List<Map<String, Object>> result = new ArrayList<>();
        //所有命令的结果信息 <CommandResultType,次数>
        Map<UsefulDataModel.CommandResultType, Long> allCommandStatistics = Maps.newHashMap();

        // Only keys whose minute string exactly equals the argument are returned.
        Map<Key, AtomicLongMap<UsefulDataModel.CommandResultType>> lastMinuteStatistics = getLastMinuteStatistics(lastMinute);
        if (lastMinuteStatistics != null && !lastMinuteStatistics.isEmpty()) {
            for (Map.Entry<Key, AtomicLongMap<UsefulDataModel.CommandResultType>> entry : lastMinuteStatistics.entrySet()) {
                Key key = entry.getKey();
                AtomicLongMap<UsefulDataModel.CommandResultType> statMap = entry.getValue();
                if (statMap == null || statMap.size() == 0) {
                    continue;
                }

                // Because the counters are only ever incremented, a result type that never
                // occurred is absent from this map, and the get calls below return null for it.
                Map<UsefulDataModel.CommandResultType, Long> asMap = statMap.asMap();

                //合并到所有命令中
                merge(allCommandStatistics, asMap);

                //计算总数
                Long total = getTotalCount(asMap);

                Map<String, Object> item = new HashMap<>();
                // The total is the sum over every recorded result type, not only success, failed
                // and timeout.
                item.put("command_number_total", total);
                // A missing type is stored as a null value in the row rather than as 0.
                item.put("command_number_success", asMap.get(UsefulDataModel.CommandResultType.success));
                item.put("command_number_failed", asMap.get(UsefulDataModel.CommandResultType.failed));
                item.put("command_number_timeout", asMap.get(UsefulDataModel.CommandResultType.timeout));
                item.put("client_data_type", Constant.ReportDataType.COMMAND_NUMBER_STATISTICS);
                item.put("client_data_sub_type", key.getCommand());
                result.add(item);
            }
        }

        //所有命令汇总的结果数量
        if (!allCommandStatistics.isEmpty()) {
            // This aggregate row is added only when at least one command had samples in the
            // requested minute.
            Long total = getTotalCount(allCommandStatistics);
            Map<String, Object> item = new HashMap<>();
            item.put("command_number_total", total);
            item.put("command_number_success", allCommandStatistics.get(UsefulDataModel.CommandResultType.success));
            item.put("command_number_failed", allCommandStatistics.get(UsefulDataModel.CommandResultType.failed));
            item.put("command_number_timeout", allCommandStatistics.get(UsefulDataModel.CommandResultType.timeout));
            item.put("client_data_type", Constant.ReportDataType.COMMAND_NUMBER_STATISTICS);
            item.put("client_data_sub_type", "all_command");
            result.add(item);
        }

        return result;
    }

    @Override
    public void clearBefore(String targetMinute) {
        // An empty argument returns at once, a non-numeric one throws NumberFormatException, and 0
        // clears nothing. Otherwise only minutes strictly below the target are removed, while the
        // key set is iterated.
        if (StringUtils.isEmpty(targetMinute)) {
            return;
        }
        long targetMinuteLong = Long.parseLong(targetMinute);
        if (targetMinuteLong == 0) {
            return;
        }

        //移除分钟数小于目标分钟的数据
        for (Key key : statistics.keySet()) {
            long minute = Long.parseLong(key.getCurrentMinute());
            if (minute < targetMinuteLong) {
                statistics.remove(key);
            }
        }
    }

    /**
     * 求总次数
     *
     * @param map
     * @return
     */
    protected Long getTotalCount(Map<UsefulDataModel.CommandResultType, Long> map) {
        // Adds up every count in the map; an empty map gives 0.
        Long totalCount = 0L;
        for (Long count : map.values()) {
            totalCount += count;
        }
        return totalCount;
    }

    /**
     * 获取上一分钟的各个命令数量统计
     *
     * @param currentMinute
     * @return
     */
    protected Map<Key, AtomicLongMap<UsefulDataModel.CommandResultType>> getLastMinuteStatistics(String currentMinute) {
        // Scans every stored key on each call and collects those for the requested minute; the
        // values are the live counter maps.
        Map<Key, AtomicLongMap<UsefulDataModel.CommandResultType>> result = Maps.newHashMap();
        for (Map.Entry<Key, AtomicLongMap<UsefulDataModel.CommandResultType>> entry : statistics.entrySet()) {
            Key key = entry.getKey();
            //判断分钟
            if (key != null && key.getCurrentMinute() != null && key.getCurrentMinute().equals(currentMinute)) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Adds each source count into dest under the same key, creating the entry when it is missing,
     * and changes dest in place. If either argument is null, null is returned and nothing changes.
     */
    protected Map<UsefulDataModel.CommandResultType, Long> merge(Map<UsefulDataModel.CommandResultType, Long> dest, Map<UsefulDataModel.CommandResultType, Long> source) {
        if (dest == null || source == null) {
            return null;
        }
        for (Map.Entry<UsefulDataModel.CommandResultType, Long> entry : source.entrySet()) {
            UsefulDataModel.CommandResultType key = entry.getKey();
            if (dest.get(key) != null) {
                dest.put(key, dest.get(key) + entry.getValue());
            } else {
                dest.put(key, entry.getValue());
            }
        }
        return dest;
    }

}
