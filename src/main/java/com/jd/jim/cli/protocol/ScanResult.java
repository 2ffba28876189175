package com.jd.jim.cli.protocol;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * One page of SSCAN, HSCAN or ZSCAN: the cursor for the next call and the elements read. The scan
 * is finished when the server returns cursor 0.
 */
public class ScanResult<T> {
    /**
     * Null until setCursor is called.
     */
    private Long cursor;
    /**
     * Set separately from the cursor; nothing here derives it from cursor 0.
     */
    private boolean finished;
    /**
     * Never null; getResult returns this list itself, not a copy.
     */
    private List<T> results = Lists.newArrayList();

    public ScanResult() {
    }

    public Long getCursor() {
        return cursor;
    }

    public List<T> getResult() {
        return results;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setCursor(Long cursor) {
        this.cursor = cursor;
    }
}
