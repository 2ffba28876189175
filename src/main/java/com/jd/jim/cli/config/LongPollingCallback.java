/*
 * Receives changed metadata; returning true accepts its versions.
 */
package com.jd.jim.cli.config;

public interface LongPollingCallback {
    /**
     * 元数据变化后的回调
     */
    boolean onMetadataChanged(CfsDataDto cfsData) throws InterruptedException;
}
