package com.jd.jim.cli;

import java.util.List;

/**
 * Receives the keys of each non-empty scan page. It is called from the scan threads, several at a
 * time when the scan runs concurrently.
 */
public interface ScanCallback<T> {

    /**
     * Must tolerate concurrent calls when the scan runs on several threads.
     */
    void process(List<T> keys);
}
