/*
 * Holds one page of a key scan: a cursor string, the items found, and whether the scan has
 * finished.
 */
package com.jd.jim.cli.protocol;

import com.google.common.collect.Lists;

import java.util.List;

public class KeyScanResult<T> {
    private String cursor;
    private boolean finished;
    /**
     * The no-argument constructor keeps this empty list. The other constructors and setResults
     * replace it with the list given.
     */
    private List<T> results = Lists.newArrayList();

    public KeyScanResult(){
    }

    public KeyScanResult(String cursor, List<T> results){
        // The two-argument form always marks the scan as unfinished.
        this(cursor, results, false);
    }

    public KeyScanResult(String cursor, List<T> results, boolean finished){
        this.finished = finished;
        this.cursor = cursor;
        this.results = results;
    }

    public String getCursor(){
        return cursor;
    }

    public List<T> getResult(){
        return results;
    }

    public boolean isFinished(){
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }
}
