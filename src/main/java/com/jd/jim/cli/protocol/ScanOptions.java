/*
 * Holds the optional settings of a scan and writes part of them into a command's argument list.
 * Instances come only from ScanOptionsBuilder, whose setters clamp concurrency and retry into
 * fixed ranges and turn a missing failure policy into skip. build(CommandArgs) emits only COUNT
 * and MATCH. Concurrency, retry and failure policy stay on the object for callers to read through
 * the getters.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.ScanFailurePolicy;

/****** 扫描选项，表示JIMSCAN命令的可选项**/
public class ScanOptions {

    /**
     * 默认选项
     */
    public static ScanOptions NONE = new ScanOptions();

    /**
     * Null means no COUNT argument is sent.
     */
    private Long count;

    private String pattern;

    private Integer concurrent = 1;

    private Integer retry = 0;

    private ScanFailurePolicy failurePolicy = ScanFailurePolicy.skip;

    private ScanOptions() {

    }

    /**
     * 静态工厂方法
     */
    public static ScanOptionsBuilder scanOptions() {
        return new ScanOptionsBuilder();
    }

    public Long getCount() {
        return count;
    }

    public String getPattern() {
        return pattern;
    }

    public Integer getConcurrent() {
        return concurrent;
    }

    public Integer getRetry() {
        return retry;
    }

    public ScanFailurePolicy getFailurePolicy() {
        return failurePolicy;
    }

    /**
     * build returns the same instance the builder has been filling, not a copy, so setter calls
     * made after build still change it.
     */
    public static class ScanOptionsBuilder {

        ScanOptions options = new ScanOptions();

        public ScanOptionsBuilder count(long count) {
            options.count = count;
            return this;
        }

        public ScanOptionsBuilder match(String pattern) {
            options.pattern = pattern;
            return this;
        }

        /**
         * Clamps into 1..80: null or 0 becomes 1, and 100 becomes 80.
         */
        public ScanOptionsBuilder concurrent(Integer concurrent) {
            if(concurrent == null || concurrent < 1) {
                concurrent = 1;
            }
            if(concurrent > 80) {
                concurrent = 80;
            }
            options.concurrent = concurrent;
            return this;
        }

        /**
         * Clamps into 0..2: null or -1 becomes 0, and 5 becomes 2.
         */
        public ScanOptionsBuilder retry(Integer retry) {
            if(retry == null || retry < 0) {
                retry = 0;
            }
            if(retry > 2) {
                retry = 2;
            }
            options.retry = retry;
            return this;
        }

        public ScanOptionsBuilder failurePolicy(ScanFailurePolicy failurePolicy) {
            if(failurePolicy == null) {
                failurePolicy = ScanFailurePolicy.skip;
            }
            options.failurePolicy = failurePolicy;
            return this;
        }

        public ScanOptions build() {
            return options;
        }
    }

    /**
     * With count 100 and pattern a*, appends COUNT 100 MATCH a*, in that order; unset fields add
     * nothing.
     */
    public <K, V> void build(CommandArgs<K, V> args) {
        if (count != null) {
            args.add(CommandKeyword.COUNT);
            args.add(count.longValue());
        }
        if (pattern != null) {
            args.add(CommandKeyword.MATCH);
            args.add(pattern);
        }
    }

}
