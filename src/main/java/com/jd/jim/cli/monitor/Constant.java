/*
 * Holds the shared minute-bucket date format, the map keys used in report rows, and the enum that
 * tags the data kind of each row. The format writes the minute followed by a literal 00 in place
 * of seconds, giving fixed-length 14-digit strings. Because of that, bucket keys parse as longs,
 * and a later minute is always a numerically larger key. ExceptionGenerator's cleanup relies on
 * that ordering.
 */
package com.jd.jim.cli.monitor;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 相关常量
 */
class Constant {
    /**
     * 分钟格式; thread-safe, since collector, report and cleanup threads format with it at once
     */
    public static final FastDateFormat minuteFormat = FastDateFormat.getInstance("yyyyMMddHHmm00");

    /**
     * 客户端version
     */
    public static final String CLIENT_VERSION = "client_version";
    /**
     * 数据
     */
    public static final String CLIENT_DATA = "client_data";
    /**
     * 数据类型
     */
    public static final String CLIENT_DATA_TYPE = "client_data_type";
    /**
     * 数据子类型
     */
    public static final String CLIENT_DATA_SUB_TYPE = "client_data_sub_type";
    /**
     * 所有命令类型
     */
    public static final String ALL_COMMAND = "all_command";
    /**
     * 延迟tp99
     */
    public static final String LATENCY_TP99 = "latency_tp99";
    /**
     * 延迟tp999
     */
    public static final String LATENCY_TP999 = "latency_tp999";
    /**
     * 最大延迟
     */
    public static final String LATENCY_MAX = "latency_max";
    /**
     * 平均延迟
     */
    public static final String LATENCY_MEAN = "latency_mean";
    /**
     * 中位数延迟
     */
    public static final String LATENCY_MEDIAN = "latency_median";
    /**
     * 数据总大小
     */
    public static final String DATA_SIZE_TOTAL = "data_size_total";
    /**
     * 命令总数
     */
    public static final String COMMAND_NUMBER_TOTAL = "command_number_total";
    /**
     * 命令成功数
     */
    public static final String COMMAND_NUMBER_SUCCESS = "command_number_success";
    /**
     * 命令失败数
     */
    public static final String COMMAND_NUMBER_FAILED = "command_number_failed";
    /**
     * 命令超时数
     */
    public static final String COMMAND_NUMBER_TIMEOUT = "command_number_timeout";

    /**
     * 异常类
     */
    public static final String EXCEPTION_CLASS = "exception_class";
    /**
     * 异常信息
     */
    public static final String EXCEPTION_MSG = "exception_msg";
    /**
     * 异常发生时间
     */
    public static final String EXCEPTION_HAPPEN_TIME = "exception_happen_time";
    /**
     * 异常服务端
     */
    public static final String EXCEPTION_HOST_PORT = "exception_host_port";
    /**
     * 异常发生次数
     */
    public static final String EXCEPTION_COUNT = "exception_count";

    /**
     * 异常类型
     */
    public static final String EXCEPTION_TYPE = "exception_type";


    /**
     * Values stored under CLIENT_DATA_TYPE in a report row; for instance, ExceptionGenerator tags
     * every row EXCEPTION_TYPE. Fastjson writes enum values by name by default, so renaming a
     * constant changes the text that reaches the database.
     */
    enum ReportDataType {
        /**
         * 延迟相关
         */
        LATENCY_STATISTICS,
        /**
         * Distribution counterpart of LATENCY_STATISTICS; the same STATISTICS/DISTRIBUTE pairing
         * repeats for data size and command count.
         */
        LATENCY_DISTRIBUTE,
        /**
         * 数据量相关
         */
        DATA_SIZE_STATISTICS,
        DATA_SIZE_DISTRIBUTE,
        /**
         * 次数相关
         */
        COMMAND_NUMBER_STATISTICS,
        COMMAND_NUMBER__DISTRIBUTE,
        /**
         * 异常相关
         */
        EXCEPTION_TYPE;
    }

}
