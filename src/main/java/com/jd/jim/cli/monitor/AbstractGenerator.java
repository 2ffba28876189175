package com.jd.jim.cli.monitor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for per-minute statistics. Subclasses store data under the minute string from
 * currentMinute(), and the same string is later used to read and clear that data.
 */
abstract class AbstractGenerator<Source> {
    /**
     * the logger
     */
    protected final Logger logger = LoggerFactory.getLogger(AbstractGenerator.class);

    /**
     * 转义并保存
     *
     * @param source 原始数据
     */
    public abstract void convertAndSave(Source source);

    /**
     * 获取上1分钟的统计数据
     *
     * @param lastMinute 上一分钟
     * @return 统计数据
     */
    public abstract List<Map<String, Object>> getReportData(String lastMinute);

    /**
     * 清除之前的数据
     *
     * @param targetMinute 指定分钟
     */
    public abstract void clearBefore(String targetMinute);

    /**
     * 获取当前的时间，精确到分
     *
     * @return 时间
     */
    protected String currentMinute() {
        // Seconds are always written as "00", so every instant within one minute gives the same
        // 14-digit key. Keys of equal width also compare correctly when parsed as long.
        return Constant.minuteFormat.format(new Date());
    }
}
