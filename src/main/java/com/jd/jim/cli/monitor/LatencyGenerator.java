/*
 * Collects per-minute latency statistics for client commands and turns one minute's data into
 * report rows. convertAndSave is the write path for each sample: it adds the sample's cost to a
 * cost-to-count histogram keyed by minute and command, and counts it in a per-minute bucket map.
 * getReportData reads one minute and emits a row per command, a pooled "all_command" row and one
 * bucket-distribution row. clearBefore drops every minute numerically earlier than the one given.
 * All three methods use the minute strings from currentMinute(), which must parse as a long for
 * clearBefore to work.
 */
package com.jd.jim.cli.monitor;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicLongMap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

class LatencyGenerator extends AbstractGenerator<UsefulDataModel> {

    //当前分钟+命令，响应时间及访问次数
    private ConcurrentMap<Key, AtomicLongMap<Integer>> statistics = Maps.newConcurrentMap();

    //当前分钟及响应时间分布
    private ConcurrentMap<String, AtomicLongMap<LatencyDistribute>> distribute = Maps.newConcurrentMap();

    @Override
    public void convertAndSave(UsefulDataModel source) {
        String currentMinute = currentMinute();
        // The cost is narrowed to int because the histogram keys are Integer, so each distinct
        // cost value becomes its own key.
        int cost = (int) source.getCost();
        String command = source.getCommand();
        Key key = new Key(currentMinute, command);
        // Writers on several threads can reach here at once, so a missing key is handled by
        // creating a map and publishing it with putIfAbsent rather than a plain put.
        if (statistics.containsKey(key)) {
            AtomicLongMap<Integer> value = statistics.get(key);
            value.getAndIncrement(cost);
        } else {
            AtomicLongMap<Integer> value = AtomicLongMap.create();
            value.getAndIncrement(cost);
            // A non-null result means another thread stored a map for this key first; incrementing
            // that one keeps this sample, and the local map is simply dropped.
            AtomicLongMap<Integer> currentValue = statistics.putIfAbsent(key, value);
            if (currentValue != null) {
                currentValue.getAndIncrement(cost);
            }
        }

        // The bucket map is keyed only by minute, so the distribution pools every command
        // together.
        LatencyDistribute latencyDistribute = LatencyDistribute.getRightCostDistri(cost);
        if (distribute.containsKey(currentMinute)) {
            AtomicLongMap<LatencyDistribute> value = distribute.get(currentMinute);
            value.getAndIncrement(latencyDistribute);
        } else {
            AtomicLongMap<LatencyDistribute> value = AtomicLongMap.create();
            value.getAndIncrement(latencyDistribute);
            AtomicLongMap<LatencyDistribute> currentValue = distribute.putIfAbsent(currentMinute, value);
            if (currentValue != null) {
                currentValue.getAndIncrement(latencyDistribute);
            }
        }
    }

    @Override
    public List<Map<String, Object>> getReportData(String lastMinute) {

        List<Map<String, Object>> result = new ArrayList<>();
        //所有命令的响应时间 <响应时间,次数>
        Map<Integer, Long> allCommandStatistics = Maps.newHashMap();

        //客户端响应时间
        Map<Key, AtomicLongMap<Integer>> lastMinuteStatistics = getLastMinuteStatistics(lastMinute);
        if (lastMinuteStatistics != null && !lastMinuteStatistics.isEmpty()) {
            for (Map.Entry<Key, AtomicLongMap<Integer>> entry : lastMinuteStatistics.entrySet()) {
                Key key = entry.getKey();
                AtomicLongMap<Integer> statMap = entry.getValue();
                if (statMap == null || statMap.size() == 0) {
                    continue;
                }

                // The raw histograms are pooled before any statistics are taken, so the
                // "all_command" percentiles come from every sample of the minute rather than from
                // an average of per-command percentiles.
                merge(allCommandStatistics, statMap.asMap());

                //排序
                TreeMap<Integer, Long> sortKeyMap = new TreeMap<>(statMap.asMap());
                //计算总数
                Long total = getTotalCount(sortKeyMap);

                Map<String, Object> item = new HashMap<>();
                // With counts {5:50, 10:49, 200:1} the total is 100: tp99 has target 99 and
                // returns 200, while the median has target 50 and returns 10, because the
                // cumulative count 50 is not above 50.
                item.put("latency_tp99", getPercentValue(total,sortKeyMap, 99));
                item.put("latency_tp999", getPercentValue(total, sortKeyMap, 99.9));
                // At 100 percent the target equals the total, which the running count never
                // exceeds, so the loop runs to the end and returns the largest cost.
                item.put("latency_max", getPercentValue(total, sortKeyMap, 100));
                item.put("latency_mean", getMeanValue(sortKeyMap));
                item.put("latency_median", getPercentValue(total, sortKeyMap, 50));
                item.put("client_data_type", Constant.ReportDataType.LATENCY_STATISTICS);
                item.put("client_data_sub_type", key.getCommand());
                result.add(item);
            }
        }

        //所有命令汇总的响应时间
        if (!allCommandStatistics.isEmpty()) {
            //排序
            TreeMap<Integer, Long> sortKeyMap = new TreeMap<>(allCommandStatistics);
            //计算总数
            Long total = getTotalCount(sortKeyMap) ;

            Map<String, Object> allCommandItem = new HashMap<>();
            allCommandItem.put("latency_tp99", getPercentValue(total, sortKeyMap, 99));
            allCommandItem.put("latency_tp999", getPercentValue(total, sortKeyMap, 99.9));
            allCommandItem.put("latency_max", getPercentValue(total, sortKeyMap, 100));
            allCommandItem.put("latency_mean", getMeanValue(sortKeyMap));
            allCommandItem.put("latency_median", getPercentValue(total, sortKeyMap, 50));
            allCommandItem.put("client_data_type", Constant.ReportDataType.LATENCY_STATISTICS);
            allCommandItem.put("client_data_sub_type", "all_command");
            result.add(allCommandItem);
        }

        //响应时间分布
        Map<LatencyDistribute, Long> lastMinuteDistribute = getLastMinuteDistribute(lastMinute);
        if (lastMinuteDistribute != null && !lastMinuteDistribute.isEmpty()) {
            Map<String, Object> item = new HashMap<>();
            item.put("client_data_type", Constant.ReportDataType.LATENCY_DISTRIBUTE);
            // The row is added to the result before it is filled; the entries put afterwards still
            // appear because the list holds the same map object, with one key per bucket named by
            // its enum constant.
            result.add(item);
            //遍历分布区间，相应的设置值
            for (Map.Entry<LatencyDistribute, Long> entry : lastMinuteDistribute.entrySet()) {
                item.put(entry.getKey().name(), entry.getValue());
            }
        }

        return result;
    }

    @Override
    public void clearBefore(String targetMinute) {
        // An empty argument leaves both maps untouched.
        if (StringUtils.isEmpty(targetMinute)) {
            return;
        }
        // A non-numeric argument throws NumberFormatException here, and a value of 0 is treated as
        // "clear nothing".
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
        for (String key : distribute.keySet()) {
            long minute = Long.parseLong(key);
            if (minute < targetMinuteLong) {
                distribute.remove(key);
            }
        }
    }

    /**
     * 求总次数
     *
     * @param sortKeyMap
     * @return
     */
    protected Long getTotalCount(TreeMap<Integer, Long> sortKeyMap) {
        Long totalCount = 0L;
        for (Long count : sortKeyMap.values()) {
            totalCount += count;
        }
        return totalCount;
    }

    /**
     * Works out the count-weighted mean as the sum of cost times count over the total count, then
     * rounds it to two decimals by formatting and re-parsing. For {5:50, 10:49, 200:1} this gives
     * 940 / 100 = 9.4.
     */
    protected double getMeanValue(TreeMap<Integer, Long> sortKeyMap) {
        Long totalCount = 0L;
        Long totalValue = 0L;
        for (Map.Entry<Integer, Long> entry : sortKeyMap.entrySet()) {
            totalCount += entry.getValue();
            totalValue += entry.getKey() * entry.getValue();
        }
        // A fixed locale keeps the decimal point a point, which parseDouble below reads.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        Double result = totalValue * 1.0 / totalCount * 1.0;
        return Double.parseDouble(df.format(result));
    }

    /**
     * 获取百分位值
     *
     * @param total
     * @param sortKeyMap
     * @param percent
     * @return
     */
    protected int getPercentValue(Long total, Map<Integer, Long> sortKeyMap, double percent) {
        // The target position is total times percent over 100, truncated toward zero. The method
        // returns the first cost whose cumulative count exceeds that target, which requires the
        // map to iterate in ascending key order.
        Long targetLocation = (long) ((total * percent) / 100);

        Long count = 0L;
        Integer key = 0;
        for(Map.Entry<Integer,Long> entry : sortKeyMap.entrySet()){
            key = entry.getKey();
            count += entry.getValue();
            if(count > targetLocation){
                break;
            }
        }

        // An empty map leaves the key at its initial value, so the result is 0.
        return key;
    }


    /**
     * 获取上一分钟的各个命令延时统计
     *
     * @param currentMinute
     * @return
     */
    protected Map<Key, AtomicLongMap<Integer>> getLastMinuteStatistics(String currentMinute) {
        // Scans every stored key and keeps those whose minute string equals the argument exactly;
        // the values put into the result are the live counter maps, not copies.
        Map<Key, AtomicLongMap<Integer>> result = Maps.newHashMap();
        for (Map.Entry<Key, AtomicLongMap<Integer>> entry : statistics.entrySet()) {
            Key key = entry.getKey();
            //判断分钟
            if (key != null && key.getCurrentMinute() != null && key.getCurrentMinute().equals(currentMinute)) {
                result.put(key, entry.getValue());
            }

        }
        return result;
    }

    /**
     * Adds each count in source to the count for the same key in dest, creating the entry when it
     * is absent, and changes dest in place. If either map is null nothing happens and null is
     * returned.
     */
    protected Map<Integer, Long> merge(Map<Integer, Long> dest, Map<Integer, Long> source) {
        if (dest == null || source == null) {
            return null;
        }
        for (Map.Entry<Integer, Long> entry : source.entrySet()) {
            Integer key = entry.getKey();
            if (dest.get(key) != null) {
                dest.put(key, dest.get(key) + entry.getValue());
            } else {
                dest.put(key, entry.getValue());
            }
        }
        return dest;
    }

    /**
     * 获取上一分钟各个区间的分布
     *
     * @param currentMinute
     * @return
     */
    protected Map<LatencyDistribute, Long> getLastMinuteDistribute(String currentMinute) {
        AtomicLongMap<LatencyDistribute> value = distribute.get(currentMinute);
        if (value == null) {
            // A minute with no samples yields an empty map, which getReportData treats as "no
            // distribution row".
            return Collections.emptyMap();
        }
        return value.asMap();
    }
}
