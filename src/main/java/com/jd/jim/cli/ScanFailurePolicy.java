package com.jd.jim.cli;

/**
 * What a concurrent scan does when a page still fails after its retries.
 */
public enum ScanFailurePolicy {
    /**
     * The error is dropped and the same page is tried again, for as long as it keeps failing.
     */
    skip,
    /**
     * Stop: the scan's future fails with the error.
     */
    over
}
