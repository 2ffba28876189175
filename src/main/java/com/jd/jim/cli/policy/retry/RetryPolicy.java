/*
 * Abstract retry policy: subclasses compute a retry time, either with no input or from a start
 * time and a retry count. The base holds a settable interval defaulting to 6000 and a cap constant
 * of 300000 ms.
 */
package com.jd.jim.cli.policy.retry;

/**
 * 控制命令重试策略
 */
public abstract class RetryPolicy {
    public abstract long getRetryTime();

    public abstract long getRetryTime(long startTime, int retryCount);

    protected long intervalTime = 6000L;

    //最大间隔时间,5min
    protected static long MAX_INTERVAL_TIME = 5 * 60 * 1000;
    
    public long getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }
}
