package com.jd.jim.cli;

/**
 * What a concurrent scan does when a page still fails after its retries.
 */
public enum ScanFailurePolicy {
    /**
     * The error is dropped and the failing bucket is skipped; the scan goes on at the next one.
     */
    skip,
    /**
     * Stop: the scan's future fails with the error.
     */
    over
}
